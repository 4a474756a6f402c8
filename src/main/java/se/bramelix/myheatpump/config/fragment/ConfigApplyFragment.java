/*
 * Runs the steps that push the collected configuration to the box, one task at a time. In order,
 * the steps send the data, wait for the box to disconnect, wait for internet connectivity and then
 * verify the box. onViewCreated queues the tasks and starts the first one, and each task reports
 * back to this fragment through onDone or onError. onDone starts the next queued task, or finishes
 * the settings once the queue is empty. onError stores a user message with an error code in the
 * settings and finishes. onDestroy aborts the running task, and both callbacks then return without
 * doing anything.
 */
package se.bramelix.myheatpump.config.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.config.ConfigSettings;
import se.bramelix.myheatpump.config.activity.ConfigActivity;
import se.bramelix.myheatpump.config.task.ApplyTask;
import se.bramelix.myheatpump.config.task.SendDataTask;
import se.bramelix.myheatpump.config.task.TaskException;
import se.bramelix.myheatpump.config.task.VerifyBoxTask;
import se.bramelix.myheatpump.config.task.WaitForBoxToDisconnectTask;
import se.bramelix.myheatpump.config.task.WaitForInternetConnectivityTask;

/**
 * Submit config data
 */
public class ConfigApplyFragment extends Fragment implements ApplyTask.Listener {
    private static String TAG = "ConfigApply";
    /**
     * Tasks still waiting to run, in run order; the running task has already been polled out of
     * this queue.
     */
    private Queue<ApplyTask> tasks;
    /**
     * Task most recently started; its aborted flag decides whether its callbacks may still act.
     */
    private ApplyTask currentTask;

    public ConfigApplyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_apply_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ConfigActivity activity = (ConfigActivity) getActivity();

        // Back navigation is switched off for this screen; nothing shown here turns it back on.
        activity.setBackEnabled(false);

        TextView headerText = view.findViewById(R.id.header_text);
        headerText.setText(R.string.config_apply_header);

        this.tasks = new LinkedList<>();
        this.tasks.add(new SendDataTask(activity));
        this.tasks.add(new WaitForBoxToDisconnectTask(activity));
        this.tasks.add(new WaitForInternetConnectivityTask(activity));
        this.tasks.add(new VerifyBoxTask(activity));

        // Only the first task is started here; each later task is started from onDone after its
        // predecessor succeeds.
        runTask(this.tasks.poll());
    }

    private void runTask(ApplyTask task) {
        // Adds one because the task being started was already polled, so the first call logs 4
        // while 3 remain queued.
        Log.i(TAG, "Tasks left: " + (this.tasks.size() + 1));
        this.currentTask = task;
        ConfigSettings settings = ((ConfigActivity) getActivity()).getSettings();
        ((TextView) getView().findViewById(R.id.config_apply_status_message)).setText(task.getMessage());
        task.setListener(this);
        task.apply(settings);
    }

    @Override
    public void onDone() {
        ConfigActivity activity = (ConfigActivity) getActivity();
        // A null result means the task that just finished was the last one.
        ApplyTask nextTask = this.tasks.poll();
        Log.i(TAG, "Task success");
        Log.i(TAG, "Next task: " + (nextTask == null ? "none, finishing..." : nextTask.getMessage()));

        // An aborted task, stopped in onDestroy, finishes nothing and runs no more tasks
        if (this.currentTask.isAborted()) {
            return;
        }

        // Finish only when the queue is empty
        if (nextTask == null) {
            activity.getSettings()
                    .finish();
        } else {
            runTask(nextTask);
        }
    }

    @Override
    public void onError(TaskException ex) {
        ConfigActivity activity = (ConfigActivity) getActivity();
        Log.i(TAG, "Task failed: " + ex.getMessage());

        // Abort!
        if (this.currentTask.isAborted()) {
            return;
        }

        // The stored error reads as user message, error-code label, colon, code; the remaining
        // queued tasks are never run.
        activity.getSettings()
                .setError(ex.getUserMessage() + " "
                        + getString(R.string.config_apply_error_code)
                        + ": " + ex.getErrorCode())
                .finish();
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "Aborting tasks");
        // Null only if the fragment is destroyed before onViewCreated started a task.
        if (this.currentTask != null) {
            this.currentTask.abort();
        }
        super.onDestroy();
    }
}
