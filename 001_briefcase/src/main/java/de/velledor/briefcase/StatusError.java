package de.velledor.briefcase;

public class StatusError extends Status {

    private String exceptionStringOrNull;

    public StatusError(String message, Exception exceptionOrNull) {
        // The exception is stored only as its toString text; the stack trace is not kept.
        super(true,false,message);
        this.exceptionStringOrNull = exceptionOrNull == null ? null : exceptionOrNull.toString();
    }

    //----------------------------------------------------------------------------
    public int getSeverity() {
        // Errors have the highest severity, 3.
        return 3;
    }

    //-------------------------------------------------------------------------
    /**
     * Returns the exception if provided otherwise the regular message.
     * Thus the user can see e.g. "java.net.UnknownHostException: thehost"
     */
    public String getMessageDetail() {
        return this.exceptionStringOrNull == null ? getMessage() : this.exceptionStringOrNull;
    }

}
