package de.velledor.briefcase;

import de.velledor.briefcase.sync.Change;

/**
 * LogEntry can contain a Change/Status pair, or a plain info message with
 * priority.
 */
public class LogEntry {
    private Change change = null;
    private Status status = null;
    private String message = null;
    private int priority = -1;

    //-----------------------------------------------------------------------------------
    public LogEntry(Change change, Status status) {
        this.change = change;
        this.status = status;
    }

    //-----------------------------------------------------------------------------------
    public LogEntry(String message,int priority) {
        this.message = message;
        this.setPriority(priority);
    }

    //-----------------------------------------------------------------------------------

    /**
     *  returns file to link to or null, when not link to be created
     */
    public String getPath() {
        if (change==null) return null;
        if (!this.change.showLinkInResultPage()) {
            return null;
        }
        // Concatenating with "" turns a null file into the string "null" instead of returning
        // null.
        return change.getFileToLinkToInResultPage()+"";
    }

    //-----------------------------------------------------------------------------------
    public Status getStatus() {
        return status;
    }

    /**
     * returns the explicit priority if set, otherwise the priority of the change
     */
    public int getChangePriority() {
        if (this.priority>=0) return priority;
        if(change!=null) return this.change.getChangePriority();
        else return this.priority;
    }

    //-------------------------------------------------------------------------
    public String getChangeHint() {
        String msgkey = "changetype.info";
        // Priority numbers map to hint keys; any other value, including -1, falls back to
        // "changetype.info".
        switch (this.getChangePriority()) {
            case 1:     { msgkey = "changetype.local";    break; }
            case 3:     { msgkey = "changetype.remote";   break; }
            case 0:     { msgkey = "changetype.case";     break; }
            case 2:     { msgkey = "changetype.conflict"; break; }
            case 4:     { msgkey = "changetype.nochange";  break; }
        }
        return Messages.getString(msgkey);
    }

    public Change getChange() {
        return this.change;
    }

    //-------------------------------------------------------------------------
    public boolean isSeparator() {
        // A message entry with priority 0 and no change is drawn as a separator.
        return this.change==null && getPriority()==0;
    }

    //-------------------------------------------------------------------------
    /**
     * Returns the message, i.e. the status-message and optional the detailed error-message.
     *
     */
    public String getResultMessage() {
        if (this.status!=null) {
            if (status instanceof StatusError) {
                // for StatusError we return the detailed exception-string
                // thus the user can see e.g. "java.net.UnknownHostException " + hostname
                return this.status.getMessageDetail();
            }
            else {
                return this.status.getMessage();
            }
        }
        else return this.message;
    }

    //-------------------------------------------------------------------------
    /**
     * Returns the localized message, i.e. the informational infos like server unreachable.
     */
    public String getInfoMessage() {
        return getResultMessage();
    }

    //-------------------------------------------------------------------------
    /**
     * we need this when no change-status pair is defined, e.g. with "client" messages
     * like synchronize all files
     */
    public int getPriority() {
        return priority;
    }

    //-------------------------------------------------------------------------
    /**
     * we need this when no change-status pair is defined, e.g. with "client" messages
     * like synchronize all files
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    //-------------------------------------------------------------------------
    /**
     * toString of LogEntry
     */
    public String toString() {
        // Entries with a change but no status are also printed in message form.
        if(change==null || status==null)
            return "LogEntry: prio="+this.priority+ " msg="+this.message;
        return "LogEntry: change="+change.getClass().getName() + " status=" + status.getClass().getName();
    }

}
