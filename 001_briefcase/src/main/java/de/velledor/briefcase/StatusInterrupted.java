/*
 * A warning with the interrupted flag also set, so succeeded() returns false.
 */
package de.velledor.briefcase;

public class StatusInterrupted extends StatusWarning {

    public StatusInterrupted(String message) {
        super(message);
        this.interrupted = true;
    }

}
