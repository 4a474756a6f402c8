package se.bramelix.myheatpump.config.task;

/** A failed apply task: an error code, a message for the log and a message for the user. */
public class TaskException extends Exception {

    private final int errorCode;
    private final String userMessage;

    public TaskException(int errorCode, String message, String userMessage) {
        super(message);
        this.errorCode = errorCode;
        this.userMessage = userMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
