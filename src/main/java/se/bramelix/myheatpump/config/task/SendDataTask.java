/*
 * Sends the chosen SSID and password to the setup host and then asks it to remove its result file,
 * reporting success only after both requests succeed. Both requests are bound to Wi-Fi through
 * NetworkBinder. A failure of either one goes through failure(), and the retry calls run() again,
 * so the credentials are resent from the start. currentRequest always holds the latest request, so
 * abort can cancel whichever one is in flight.
 */
package se.bramelix.myheatpump.config.task;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.concurrent.ExecutionException;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.config.ConfigSettings;
import se.bramelix.myheatpump.network.AsyncHttpRequest;
import se.bramelix.myheatpump.network.NetworkBinder;

public class SendDataTask
        extends AbstractApplyTask
        implements AsyncHttpRequest.Listener {

    private static String TAG = "SendDataTask";

    private Context context;
    private AsyncHttpRequest currentRequest;

    public SendDataTask(Context context) {
        this.context = context;
        // Five attempts in total, because tries is counted from 1, with 3000 ms between them. All
        // attempts fall within the 60 s timeout, and success is shown for at least 2 s.
        setRetries(5, 3000);
        setTimeout(60 * 1000);
        setMinTime(2000);
    }

    @Override
    public String getMessage() {
        return context.getString(R.string.config_apply_status_send_data_box);
    }

    @Override
    public void run() {
        final ConfigSettings settings = getSettings();

        final String url = "http://setup.acme.example/cgi-bin/save_ssid_pass.sh";
        final AsyncHttpRequest request = new AsyncHttpRequest(url, AsyncHttpRequest.Method.GET);
        // Stored so that abort() can cancel this request until the cleanup request replaces it.
        currentRequest = request;
        request.setListener(this);

        final NetworkBinder binder = new NetworkBinder(context, NetworkBinder.WIFI);
        binder.execute(() -> {
            // The credentials go as the "ssid" and "pass" parameter pairs of the GET request.
            request.execute(
                    new Pair<>("ssid", settings.getNetworkSSID()),
                    new Pair<>("pass", settings.getNetworkPassword()));
            try {
                // Waits inside the binder callback for the request to finish. Errors are only
                // printed, because the outcome arrives through onSuccess or onError.
                request.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The first request's body is only logged and not checked. Any success response moves on to
     * the cleanup request.
     */
    @Override
    public void onSuccess(String result) {
        Log.i(TAG, "Network info sent to Acme box " + result);

        final String url = "http://setup.acme.example/cgi-bin/rm_result_file.sh";
        final AsyncHttpRequest request = new AsyncHttpRequest(url, AsyncHttpRequest.Method.GET);
        currentRequest = request;
        request.setListener(new AsyncHttpRequest.Listener() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "rm_result_file success: " + result);
                SendDataTask.this.success();
            }

            @Override
            public void onError(int status, Exception e) {
                Log.i(TAG, "rm_result_file failed: " + e.getMessage());
                // Code 11 marks a cleanup failure and code 12 a send failure. Both use the same
                // user-facing message.
                SendDataTask.this.failure(new TaskException(11, "Failed to remove rm_result_file: " + e.getMessage(), context.getString(R.string.config_apply_error_communication_box)));
            }
        });

        final NetworkBinder binder = new NetworkBinder(context, NetworkBinder.WIFI);
        binder.execute(() -> {
            request.execute();
            try {
                request.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onError(int status, Exception e) {
        Log.i(TAG, "Failed sending network info to Acme box: " + status + " " + e.getMessage());
        failure(new TaskException(12, "Failed sending network info to Acme box: " + e.getMessage(), context.getString(R.string.config_apply_error_communication_box)));
    }

    @Override
    public void abort() {
        // The aborted flag is set before cancelling, so a failure() caused by the cancel does not
        // schedule a retry.
        super.abort();
        if (currentRequest != null) {
            currentRequest.cancel(true);
        }
    }
}
