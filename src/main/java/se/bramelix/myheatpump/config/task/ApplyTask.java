/*
 * Contract for one configuration step: set a listener, start with apply, finish through onDone or
 * onError, expose a status message, and support abort.
 */
package se.bramelix.myheatpump.config.task;

import se.bramelix.myheatpump.config.ConfigSettings;

public interface ApplyTask {

    interface Listener {
        void onDone();
        void onError(TaskException ex);
    }

    ApplyTask setListener(Listener listener);
    void apply(ConfigSettings settings);
    String getMessage();
    void abort();
    boolean isAborted();
}
