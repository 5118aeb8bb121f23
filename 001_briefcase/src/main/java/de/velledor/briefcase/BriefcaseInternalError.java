/*
 * Runtime error whose message is a description, optionally followed by the wrapped exception's
 * message; that exception contributes only its message text.
 */
package de.velledor.briefcase;

import java.applet.Applet;

/*
 * Error to communicate an internal error to the user.
 */
public class BriefcaseInternalError extends RuntimeException {

    private static int numErrors = 0;

    public BriefcaseInternalError(String description) {
        super(description);
    }

    public BriefcaseInternalError(String description, Exception exception, Applet applet) {
        this(description, exception);
    }

    public BriefcaseInternalError(String description, Exception exception) {
        super(description + " " + exception.getMessage());
    }

    /**
     * Without a description, the message is the exception's message twice, separated by a space.
     */
    public BriefcaseInternalError(Exception exception) {
        this(exception.getMessage(), exception);
    }

    public static String header() {
        return "Internal error:";
    }
}
