/*
 * Base for the results of actions that are shown to the user. Each one carries an error flag, an
 * interrupted flag, a message and a severity supplied by a subclass. OK() returns one shared
 * success object with severity 0. merge combines two results while keeping a flat list of
 * substatuses.
 */
package de.velledor.briefcase;

/**
 * To report the status of an action onto GUI.  The status of an action can be
 * <ul>
 * <li>{@link #OK()} singleton</li>
 * <li>{@link MultiStatus}</li>
 * <ul>
 * <li>{@link StatusInfo}</li>
 * <li>{@link StatusError}</li>
 * <li>{@link StatusWarning}</li>
 * <li>{@link StatusInterrupted}</li>
 * </ul></ul>
 */
public abstract class Status {

    private String message;
    protected boolean interrupted;
    private boolean error;

    /**
     * Subclasses choose the flags: StatusWarning and StatusError set error to true, and
     * StatusInterrupted also sets interrupted.
     */
    public Status(boolean isError, boolean isInterrupted, String message) {
        this.error = isError;
        this.interrupted = isInterrupted;
        this.message = message;
    }

    //-------------------------------------------------------------------------
    private static Status OK = null;
    /**
     * Created on first call and then reused, so merge can recognize it by reference. Its message
     * is null.
     */
    public static Status OK() {
        if (OK==null) {
            OK = new Status(false,false,null) {
                public int getSeverity() {
                    return 0;
                }
            };
        }
        return OK;
    }

    //-------------------------------------------------------------------------
    public boolean getError() {
        return this.error;
    }

    //-------------------------------------------------------------------------
    public boolean getInterrupted() {
        return this.interrupted;
    }

    //-------------------------------------------------------------------------
    public boolean succeeded() {
        // A StatusWarning has its error flag set, so warnings also count as not succeeded.
        return !this.error && !this.interrupted;
    }

    //-------------------------------------------------------------------------
    public abstract int getSeverity();

    //-------------------------------------------------------------------------
    /**
     * Returns error or status, but without stacktrace
     */
    public String getMessage() {
        return this.message;
    }

    //-------------------------------------------------------------------------
    /**
     * Returns detailed error or status, exception happened e.g. an datailed
     * error message will be returned. For error Objects a message without
     * stack trace is returned here.
     */
    public String getMessageDetail() {
        return "";
    }

    //-----------------------------------------------------------------------------------
    public static Status merge(Status s1, Status s2) {
        // OK is compared by identity. merge(OK(), OK()) returns OK, and merging with OK returns
        // the other status unchanged.
        if (s1==OK()) return s2;
        if (s2==OK()) return s1;
        else {
            // Order is kept and the result is never nested. Example: merging [a, b] with c gives
            // [a, b, c], and merging c with [a, b] gives [c, a, b].
            if (s1 instanceof MultiStatus && s2 instanceof MultiStatus) {
                Status[] stati1 = ((MultiStatus)s1).getStati();
                Status[] stati2 = ((MultiStatus)s2).getStati();
                Status[] newStati = new Status[stati1.length+stati2.length];
                System.arraycopy(stati1,0,newStati,0, stati1.length);
                System.arraycopy(stati2,0,newStati,stati1.length, stati2.length);
                return new MultiStatus(newStati);
            }
            else if (s1 instanceof MultiStatus) {
                Status[] stati1 = ((MultiStatus)s1).getStati();
                Status[] newStati = new Status[stati1.length+1];
                System.arraycopy(stati1,0,newStati,0, stati1.length);
                newStati[stati1.length] = s2;
                return new MultiStatus(newStati);
            }
            else if (s2 instanceof MultiStatus) {
                Status[] stati2 = ((MultiStatus)s2).getStati();
                Status[] newStati = new Status[stati2.length+1];
                System.arraycopy(stati2,0,newStati,1, stati2.length);
                newStati[0] = s1;
                return new MultiStatus(newStati);
            }
        }
        // Two plain statuses become a new two-element MultiStatus.
        return new MultiStatus(new Status[]{s1,s2});
    }

}
