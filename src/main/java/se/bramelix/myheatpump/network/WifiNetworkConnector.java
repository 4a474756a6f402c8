/*
 * Saves a network, asks Wi-Fi to connect to it and reports the result to the listener. connect
 * stores the credentials through WifiHelper and looks up the id. register then starts a timeout
 * and listens for supplicant state broadcasts before enableNetwork is called, so no early state
 * change is missed. onReceive reports success when the supplicant completes on the target SSID. An
 * authentication error, a failed enable or the timeout reports an error instead, and each of these
 * paths unregisters and cancels the timer.
 */
package se.bramelix.myheatpump.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class WifiNetworkConnector extends BroadcastReceiver {
  private static String TAG = WifiNetworkConnector.class.getSimpleName();
  private WifiHelper wifiHelper;
  private WifiManager wifi;
  private Listener listener;
  private Context context;
  private boolean isRegistered = false;
  private String ssid;
  private String pass;
  private int id;
  private boolean associated = false;
  private int timeLimitSecs;

  Timer timerHandler = new Timer();
  /**
   * Runs on the Timer's own thread, so an error from the timeout reaches the listener off the main
   * thread.
   */
  private TimerTask timer = new TimerTask() {
    @Override
    public void run() {
      Log.d(TAG, "Max time limit hit, stop trying");
      unregister();
      listener.onError(new Exception("Failed to connect to network"));
    }
  };

  public interface Listener {
    void onSuccess(int id, String ssid);
    void onError(Exception exception);
  }

  public WifiNetworkConnector(Context context, int timeLimitSecs) {
    this.context = context;
    this.timeLimitSecs = timeLimitSecs;
    wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiHelper = new WifiHelper(context);
  }

  public WifiNetworkConnector setListener(Listener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final SupplicantState supState = wifi.getConnectionInfo().getSupplicantState();

    // The error extra is checked before the state, so an authentication failure ends the attempt
    // whatever state comes with it.
    if(intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
      listener.onError(new Exception("Authentication failed"));
      unregister();
      return;
    }

    switch(supState) {
      case FOUR_WAY_HANDSHAKE:
      // associated is only recorded here. Completion is decided by COMPLETED below.
      case ASSOCIATED:
        associated = true;
        break;
      case COMPLETED:
        final String newSsid = wifi.getConnectionInfo().getSSID();
        Log.d(TAG, "Connected to network: " + newSsid);
        // getSSID returns the name in quotes, so the stored SSID is quoted to compare. A COMPLETED
        // state for another network is ignored and waiting continues.
        if(newSsid.equalsIgnoreCase("\"" + ssid + "\"")) {
          unregister();
          listener.onSuccess(id, ssid);
        }
        break;
    }
  }

  public void connect(String ssid, String pass) {
    this.ssid = ssid;
    this.pass = pass;

    wifiHelper.saveNetwork(ssid, pass);
    id = wifiHelper.getNetworkId(ssid);

    // Nothing is registered and no timer is scheduled on this path, so the timer's thread ends here.
    if(id == -1) {
      timerHandler.cancel();
      listener.onError(new Exception("Failed to save network"));
      return;
    }

    if(!isRegistered())
      register();

    // Passing true also disables the other saved networks, so the device tries this one.
    boolean result = wifi.enableNetwork(id, true);

    if (!result) {
      listener.onError(new Exception("Failed to enable network"));
      unregister();
    }
  }

  private void register() {
    isRegistered = true;

    // The limit is given in seconds and converted to milliseconds, e.g. 20 becomes 20000.
    timerHandler.schedule(timer, timeLimitSecs * 1000);

    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    context.registerReceiver(this, filter);
  }
  private void unregister() {
    isRegistered = false;
    context.unregisterReceiver(this);
    // A cancelled Timer accepts no new tasks, so one connector instance serves a single connect
    // attempt.
    timerHandler.cancel();
  }

  private boolean isRegistered() {
    return isRegistered;
  }
}
