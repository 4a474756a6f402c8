/*
 * Reports connectivity changes to a listener by receiving the system connectivity broadcast while
 * started. startWatching and stopWatching register and unregister this receiver with the given
 * context, guarded by a flag so that repeated calls do nothing. onReceive asks ConnectivityManager
 * for the active network instead of reading the intent.
 */
package se.bramelix.myheatpump.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionWatcher extends BroadcastReceiver {
  private static String TAG = ConnectionWatcher.class.getSimpleName();
  private ConnectivityManager connection;
  private boolean isRegistered = false;
  private Context context;
  private Listener listener;

  public interface Listener {
    void onConnected(int type);
    void onDisconnected();
  }

  public ConnectionWatcher(Context context) {
    this.context = context;
    // The service comes from the application context, while registration uses the context passed
    // in.
    connection = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public ConnectionWatcher setListener(Listener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final NetworkInfo info = connection.getActiveNetworkInfo();

    // No active network means disconnected. An active network that is not yet connected reports
    // nothing.
    if(info == null) {
      listener.onDisconnected();
      return;
    }

    if(info.isConnected()) {
      final int type = info.getType();
      // type is a ConnectivityManager type constant such as TYPE_WIFI.
      listener.onConnected(type);
    }
  }

  public void startWatching() {
    if(!isRegistered())
      register();
  }

  public void stopWatching() {
    if(isRegistered())
      unregister();
  }

  public boolean isWatching() {
    return isRegistered();
  }

  private void register() {
    // This flag keeps start and stop from registering twice or unregistering a receiver that was
    // never registered.
    isRegistered = true;
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(this, filter);
  }
  private void unregister() {
    isRegistered = false;
    context.unregisterReceiver(this);
  }

  private boolean isRegistered() {
    return isRegistered;
  }

}
