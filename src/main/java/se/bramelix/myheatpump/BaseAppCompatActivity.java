/*
 * Base for the app's activities that sends the user back to StartActivity once the app has stayed
 * in the background too long. Static counters are shared by every subclass. onStart raises
 * sessionDepth and onStop lowers it, so the depth is zero only while no activity of the app is
 * started, and the moment it reaches zero is stamped. The next onStart compares that stamp with
 * the current time.
 */
package se.bramelix.myheatpump;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public abstract class BaseAppCompatActivity extends AppCompatActivity {
    private static final String TAG = "BaseAppCompatActivity";
    /**
     * Holds the System.nanoTime value from when sessionDepth last fell to zero; 0 means this has
     * never happened.
     */
    private static long wentToBackgroundTimeStamp = 0;
    private static int sessionDepth = 0;
    private static final int backgroundTimeoutSeconds = 300; // if app has been in background for 5 minutes then log in again


    public Boolean wasInBackground(int backgroundTimeoutSeconds) {
        if (wentToBackgroundTimeStamp == 0)
            return false; //first time
        if (sessionDepth == 0) //we're still in background
        {
            long now = System.nanoTime();

            Log.d(TAG, "Went to background at " + wentToBackgroundTimeStamp + " came back now at " + now);

            // Converts nanoseconds to whole seconds, truncating. An absence of 300.9 s gives 300,
            // which is not above the 300 s default, so no login is forced.
            long sec = (now - wentToBackgroundTimeStamp) / 1000 / 1000 / 1000;

            if (sec > backgroundTimeoutSeconds) {
                Log.d(TAG, "Was away for " + sec + " seconds = longer than timeout (" + backgroundTimeoutSeconds + ")");
                return true;
            } else {
                Log.d(TAG, "Was away for " + sec + " seconds = shorter than timeout (" + backgroundTimeoutSeconds + ")");
                return false;
            }
        }


        return false;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Checked before the increment, because the depth is zero only while every activity is
        // stopped.
        if (wasInBackground(backgroundTimeoutSeconds)) {
            Log.d(TAG, "Was in background, sending to Login screen");
            Intent mainActivity = new Intent(this, StartActivity.class);
            startActivity(mainActivity);
            finish();
        }

        sessionDepth++;
        Log.d(TAG, "SessionDepth++: " + sessionDepth);
    }


    @Override
    protected void onStop() {
        super.onStop(); // Always call the superclass method first

        if (sessionDepth > 0)
            sessionDepth--;
        if (sessionDepth == 0) {
            wentToBackgroundTimeStamp = System.nanoTime();
            Log.d(TAG, "Went to background at " + wentToBackgroundTimeStamp);
        }

        Log.d(TAG, "SessionDepth--: " + sessionDepth);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
