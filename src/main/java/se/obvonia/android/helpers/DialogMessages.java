package se.obvonia.android.helpers;

public class DialogMessages {
    /**
     * The text shown for an error: its message, else the name of its kind.
     */
    public static String getErrorMessage(Exception exception) {
        String message = exception.getMessage();
        return (message != null && !message.isEmpty()) ? message : exception.getClass().getSimpleName();
    }
}
