/*
 * Severity 2, with the error flag set, so a warning makes succeeded() return false.
 */
package de.velledor.briefcase;

public class StatusWarning extends Status {

    public StatusWarning(String message) {
        super(true,false,message);
    }

    //-------------------------------------------------------------------------
    public int getSeverity() {
        return 2;
    }

}
