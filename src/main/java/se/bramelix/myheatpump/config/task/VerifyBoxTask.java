/*
 * Confirms that setup worked in two stages. It first scans Wi-Fi: if the box's own hotspot SSID is
 * still visible, the task fails at once without retry. Otherwise it asks the remote API whether
 * the box with the stored serial is connected. A "true" answer succeeds; "false", an unparseable
 * answer or a request error fails and is retried every 3 s without a count limit. Each retry scans
 * again, and only the 120 s timeout, an abort or the fatal hotspot case ends the task
 * unsuccessfully.
 */
package se.bramelix.myheatpump.config.task;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.util.Pair;

import java.util.List;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.network.AsyncHttpRequest;
import se.bramelix.myheatpump.network.WifiNetworkScanner;

public class VerifyBoxTask
        extends AbstractApplyTask
        implements AsyncHttpRequest.Listener, WifiNetworkScanner.Listener {

    private static String TAG = "VerifyBoxTask";

    private final Context context;
    private AsyncHttpRequest currentRequest;
    private WifiNetworkScanner networkScanner;

    public VerifyBoxTask(Context context) {
        this.context = context;
        networkScanner = new WifiNetworkScanner(context);
        networkScanner.setListener(this);
        // -1 means unlimited retries, so the timeout is what ends repeated "false" answers.
        setRetries(-1, 3000);
        setTimeout(120 * 1000);
        setMinTime(2000);
    }

    @Override
    public String getMessage() {
        return context.getString(R.string.config_apply_status_wait_response);
    }

    @Override
    public void run() {
        // Check that the box hotspot is down before asking the server
        networkScanner.startScanning();
    }

    @Override
    public void onSuccess(String result) {
        Log.i(TAG, "Network request response: " + result);
        // Matching ignores case, so "TRUE" succeeds, but surrounding whitespace is not trimmed, so
        // " true" falls to the default branch.
        switch (result.toLowerCase()) {
            case "true":
                success();
                break;
            case "false":
                failure(new TaskException(41, "Box not verified", context.getString(R.string.config_apply_error_box_not_verified)));
                break;
            default:
                failure(new TaskException(42, "Could not parse request response", context.getString(R.string.config_apply_error_box_not_verified)));
                break;
        }
    }

    @Override
    public void onError(int status, Exception e) {
        Log.i(TAG, "Network request error: " + e.getMessage());
        failure(new TaskException(43, "Network request error: " + e.getMessage(), context.getString(R.string.config_apply_error_communication_server)));
    }

    @Override
    public void onScan(List<ScanResult> results) {
        // Only one scan result set is handled per attempt; the next attempt starts a new scan.
        networkScanner.stopScanning();

        boolean boxConnected = findSSID(getSettings().getBoxNetworkSSID(), results);

        if (boxConnected) {
            // Box SSID found
            Log.i(TAG, "Box hotspot is up");
            // The fatal flag skips retrying despite the unlimited retry count.
            failure(new TaskException(44, "Box hotstpot is online", context.getString(R.string.config_apply_error_box_hotspot_back)), true);
        }
        else {
            Log.i(TAG, "Box hotspot is down");
            verifyBoxConnection();
        }
    }

    private boolean findSSID(String ssid, List<ScanResult> networks) {
        for (ScanResult network : networks) {
            // Matching ignores case. A null box SSID matches nothing, so it counts as the hotspot
            // being down.
            if (network.SSID.equalsIgnoreCase(ssid)) {
                return true;
            }
        }

        return false;
    }

    private void verifyBoxConnection() {
        final String box = getSettings().getBoxID();

        final String url = "https://platform.acme.example/api/v1/IsBoxConnected";
        final AsyncHttpRequest request = new AsyncHttpRequest(url, AsyncHttpRequest.Method.GET);
        currentRequest = request;
        request.setListener(this);
        // Unlike the setup-host requests, this one is not wrapped in a NetworkBinder. The serial
        // is sent as the "serial" parameter.
        request.execute(new Pair<>("serial", box));
    }

    @Override
    public void abort() {
        super.abort();
        // Stops the scanner and the request, whichever stage is active, after setting the flag
        // that blocks further retries.
        networkScanner.stopScanning();
        if (currentRequest != null) {
            currentRequest.cancel(true);
        }
    }
}
