/*
 * Base for one configuration step that runs on a Handler with retries, an overall timeout and a
 * minimum visible duration. apply stores the settings, records the start time, arms the timeout
 * and posts run() on the handler. The subclass's run() starts the work and must end each attempt
 * with exactly one success() or failure(). failure() re-posts run() after retryDelayMs while
 * attempts remain and the task is not aborted, timed out or fatal; otherwise it reports onError.
 * The Handler is created in the constructor, so the task must be built on a thread with a Looper,
 * and all attempts run there.
 */
package se.bramelix.myheatpump.config.task;

import android.os.Handler;
import android.util.Log;

import se.bramelix.myheatpump.config.ConfigSettings;

public abstract class AbstractApplyTask implements ApplyTask, Runnable {

    private static String TAG = "AbstractApplyTask";

    protected Handler handler;
    private Listener listener;
    private ConfigSettings settings;
    private long startTime;
    private boolean done;
    private boolean aborted;
    private boolean timeouted;
    private int tries;
    private int maxRetries;
    private int retryDelayMs;
    private int timeoutMs;
    private int minTime;
    private Runnable timeoutFunc;

    public AbstractApplyTask() {
        handler = new Handler();
        done = false;
        aborted = false;
        timeouted = false;
        tries = 0;
        // With the default of 1, the first failure makes tries 1, which is not below 1, so there
        // is a single attempt and no retry.
        maxRetries = 1;
        retryDelayMs = 0;
        minTime = 0;
        timeoutMs = 0;
        // The timeout only sets a flag. The attempt already running continues, and its next
        // failure() reports the error instead of retrying.
        timeoutFunc = () -> {
            Log.i(TAG, "Timeout after " + timeoutMs / 1000 + "seconds. No more retries.");
            timeouted = true;
        };
    }

    @Override
    public ApplyTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void apply(ConfigSettings settings) {
        this.settings = settings;

        startTime = System.currentTimeMillis();
        if (timeoutMs > 0) {
            // The timeout is counted once from apply, across all retries, not per attempt.
            handler.postDelayed(timeoutFunc, timeoutMs);
        }
        handler.post(this);
    }

    @Override
    public void abort() {
        aborted = true;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    protected void setTimeout(int ms) {
        timeoutMs = ms;
    }

    protected void setMinTime(int ms) {
        minTime = ms;
    }

    protected void setRetries(int retries) {
        setRetries(retries, 0);
    }

    protected void setRetries(int retries, int delayMs) {
        maxRetries = retries;
        retryDelayMs = delayMs;
    }

    protected ConfigSettings getSettings() {
        return settings;
    }

    protected int getRuntime() {
        // Milliseconds since apply, including all retries and delays.
        return (int) (System.currentTimeMillis() - startTime);
    }

    protected void success() {
        // Remove timeout callback
        handler.removeCallbacks(timeoutFunc);

        // Guarantees the listener gets at most one outcome. The timeout callback is removed first,
        // even on this throwing path.
        if (done) {
            throw new RuntimeException("Task ran success again after completion");
        }

        done = true;

        // With minTime 2000: success after 500 ms posts onDone 1500 ms later; after 3000 ms,
        // max(0, -1000) gives 0, so onDone is still posted, only without delay.
        if (minTime > 0) {
            final int timeLeft = minTime - getRuntime();
            handler.postDelayed(() -> listener.onDone(), Math.max(0, timeLeft));
        } else {
            listener.onDone();
        }
    }

    protected void failure(TaskException ex) {
        failure(ex, false);
    }

    protected void failure(TaskException ex, boolean fatal) {
        // The attempt is counted before the completion check, so it also counts a call that then
        // throws.
        tries++;

        if (done) {
            throw new RuntimeException("Task ran failure again after completion");
        }

        // A negative retry count means unlimited retries
        if ((maxRetries < 0 || tries < maxRetries) && !aborted && !timeouted && !fatal) {
            Log.i(TAG, "Retrying...");
            handler.postDelayed(this, retryDelayMs);
            return;
        }

        done = true;
        handler.removeCallbacks(timeoutFunc);

        listener.onError(ex);
    }
}
