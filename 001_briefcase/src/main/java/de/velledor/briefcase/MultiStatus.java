/*
 * Combines several Status objects into one. It counts as an error or as interrupted if any
 * substatus is one, and its severity is the highest found among them. The constructor computes
 * these values, and the message methods join the substatus texts in array order. Status.merge
 * builds these objects and flattens nested ones.
 */
package de.velledor.briefcase;

public class MultiStatus extends Status {
    private Status[] substati = null;
    private int maxSeverity = -1;

    /**
     * Constructor with substati
     */
    MultiStatus(Status[] substati) {
        // Error and interrupted flags are computed before the fields are set, because super must
        // come first.
        super(calcErrorForStati(substati), calcInterruptedForStati(substati),"multiple messages");
        this.substati = substati;
        // The severity starts at -1, so an empty array leaves getSeverity returning -1.
        for (int i = 0; i < substati.length; i++) {
            Status s = substati[i];
            if(s.getSeverity()>this.maxSeverity) this.maxSeverity = s.getSeverity();
        }
    }


    //----------------------------------------------------------------------------
    private static boolean calcInterruptedForStati(Status[] stati) {
        for (int i = 0; i < stati.length; i++) {
            if(stati[i].getInterrupted()) return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------
    private static boolean calcErrorForStati(Status[] stati) {
        for (int i = 0; i < stati.length; i++) {
            if(stati[i].getError()) return true;
        }
        return false;
    }



    /**
     * Returns the sub-status objects
     */
    public Status[] getStati() {
        return this.substati;
    }

    //-------------------------------------------------------------------------
    /**
     * returns the maximum severity of all substati
     */
    public int getSeverity() {
        return this.maxSeverity;
    }

    //-------------------------------------------------------------------------
    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < substati.length; i++) {
            Status s = substati[i];
            // Example: substatus messages "a" and "b" give "a; b". A null message is appended as
            // the text "null".
            if (sb.length()>0) sb.append("; ");
            sb.append(s.getMessage());
        }
        return sb.toString();
    }
    //-------------------------------------------------------------------------
    public String getMessageDetail() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < substati.length; i++) {
            Status s = substati[i];
            if (sb.length()>0) sb.append("; ");
            sb.append(s.getMessageDetail());
        }
        return sb.toString();
    }

}
