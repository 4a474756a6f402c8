/*
 * Waits until the box's hotspot SSID no longer appears in Wi-Fi scan results. Each run scans once:
 * if the SSID is visible the attempt fails without the fatal flag and is retried after 3 s; if it
 * is absent the task succeeds. There is no retry limit, so the 60 s timeout or an abort is the
 * only way it ends with an error.
 */
package se.bramelix.myheatpump.config.task;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.List;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.network.WifiNetworkScanner;

public class WaitForBoxToDisconnectTask
        extends AbstractApplyTask
        implements WifiNetworkScanner.Listener {

    private final static String TAG = "WaitForBoxToDisconnect";

    private final Context context;
    private WifiNetworkScanner networkScanner;

    public WaitForBoxToDisconnectTask(Context context) {
        this.context = context;
        networkScanner = new WifiNetworkScanner(context);
        networkScanner.setListener(this);
        // Unlimited retries, 3000 ms apart. The 60 s timeout caps the wait.
        setRetries(-1, 3000);
        setTimeout(60 * 1000);
        setMinTime(2000);
    }

    @Override
    public String getMessage() {
        return context.getString(R.string.config_apply_status_disconnect_box);
    }

    @Override
    public void run() {
        // Wait for box to disconnect from Phone
        networkScanner.startScanning();
    }

    @Override
    public void onScan(List<ScanResult> results) {
        networkScanner.stopScanning();
        boolean boxConnected = findSSID(getSettings().getBoxNetworkSSID(), results);

        if (boxConnected) {
            // Box SSID found
            Log.i(TAG, "Box not disconnected");
            // Non-fatal, so this schedules another scan unless the task timed out or was aborted.
            failure(new TaskException(21, "Box not disconnected", context.getString(R.string.config_apply_error_disconnect_box)));
        }
        else {
            Log.i(TAG, "Box has disconnected");
            success();
        }
    }

    /**
     * Same case-insensitive match as in VerifyBoxTask, so a null SSID counts as absent and leads
     * to success.
     */
    private boolean findSSID(String ssid, List<ScanResult> networks) {
        for (ScanResult network : networks) {
            if (network.SSID.equalsIgnoreCase(ssid)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void abort() {
        super.abort();
        networkScanner.stopScanning();
    }
}
