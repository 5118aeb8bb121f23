/*
 * A non-error, non-interrupted status with severity 1, for informational messages.
 */
package de.velledor.briefcase;

public class StatusInfo extends Status {

    public StatusInfo(String message) {
        super(false,false,message);
    }

    //-------------------------------------------------------------------------
    public int getSeverity() {
        return 1;
    }

}
