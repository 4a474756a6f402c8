/*
 * Runs Wi-Fi scans and delivers their results to a single listener. startScanning registers this
 * receiver for scan-result broadcasts if needed, then asks WifiManager to scan; each broadcast
 * reads the latest results and passes them to the listener. The isRegistered flag is the only
 * state shared by start, stop and isScanning. A listener must be set before any broadcast arrives.
 */
package se.bramelix.myheatpump.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiNetworkScanner extends BroadcastReceiver {
    private Listener listener; // Listener to callback on network scan events.
    private WifiManager wifi;
    private Context context;
    private boolean isRegistered = false;

    public interface Listener {
        void onScan(List<ScanResult> scanResults);
    }

    public WifiNetworkScanner(Context context) {
        this.context = context;
        wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiNetworkScanner setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ScanResult> scanResults = wifi.getScanResults();
        // Results come from WifiManager rather than the intent, so they are the system's most
        // recent cached scan.
        listener.onScan(scanResults);
    }

    public void startScanning() {
        // The guard prevents double registration across repeated starts, while each start still
        // requests a fresh scan.
        if (!isRegistered())
            register();
        wifi.startScan();
    }

    public void stopScanning() {
        if (isRegistered())
            unregister();
    }

    public boolean isScanning() {
        return isRegistered();
    }

    private void register() {
        isRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    private void unregister() {
        isRegistered = false;
        // Unregisters from the same context used in register, so it must only run after register.
        context.unregisterReceiver(this);
    }

    private boolean isRegistered() {
        return isRegistered;
    }
}
