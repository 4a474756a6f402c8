/*
 * Waits for the device to get network connectivity and then confirms internet access by pinging
 * the remote API. Each run creates a ConnectionWatcher. The first callback decides the attempt:
 * onConnected stops watching and pings, and onDisconnected stops watching and fails. Failures
 * retry every 3 s without a count limit until the 60 s timeout. An HTTP 503 from the ping maps to
 * the maintenance message (code 31), and other ping errors to the communication message (code 32).
 */
package se.bramelix.myheatpump.config.task;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.network.AsyncHttpRequest;
import se.bramelix.myheatpump.network.ConnectionWatcher;

public class WaitForInternetConnectivityTask
        extends AbstractApplyTask
        implements ConnectionWatcher.Listener, AsyncHttpRequest.Listener {

    private static final String TAG = "WaitForInternet";

    private Context context;
    private ConnectionWatcher watcher;
    private AsyncHttpRequest currentRequest;

    public WaitForInternetConnectivityTask(Context context) {
        this.context = context;
        // -1 means retry until timeout or abort; each retry calls run() and creates a new watcher.
        setRetries(-1, 3000);
        setTimeout(60 * 1000);
        setMinTime(2000);
    }

    @Override
    public String getMessage() {
        return context.getString(R.string.config_apply_status_wait_internet);
    }

    @Override
    public void run() {
        // Start listening for connection changes
        watcher = new ConnectionWatcher(context);
        watcher.setListener(this);
        watcher.startWatching();
    }

    @Override
    public void onSuccess(String result) {
        Log.i(TAG, "Successfully pinged acme server");
        success();
    }

    @Override
    public void onError(int status, Exception e) {
        Log.i(TAG, "Failed to ping acme server: " + e.getMessage());
        // HTTP_UNAVAILABLE is 503, which gets its own user message and code 31.
        if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
            failure(new TaskException(31, "Failed to ping acme server: " + e.getMessage(), context.getString(R.string.config_apply_error_server_maintenance)));
        } else {
            failure(new TaskException(32, "Failed to ping acme server: " + e.getMessage(), context.getString(R.string.config_apply_error_communication_server)));
        }
    }

    @Override
    public void onConnected(int type) {
        Log.i(TAG, "Connection established (" + type + ")");
        watcher.stopWatching();
        pingServer();
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "Device is disconnected");
        watcher.stopWatching();
        failure(new TaskException(33, "Device has no internet connectivity", context.getString(R.string.config_apply_error_no_internet)));
    }

    private void pingServer() {
        String url = "https://platform.acme.example/api/v1/ping";

        final AsyncHttpRequest request = new AsyncHttpRequest(url, AsyncHttpRequest.Method.GET);
        currentRequest = request;
        request.setListener(this);
        // The ping is not wrapped in a NetworkBinder, so it uses whatever network the system gives
        // the request.
        request.execute();
    }

    @Override
    public void abort() {
        super.abort();
        // The watcher is null if abort comes before the first run(), which is posted rather than
        // called directly by apply().
        if (watcher != null) {
            watcher.stopWatching();
        }
        if (currentRequest != null) {
            currentRequest.cancel(true);
        }
    }
}
