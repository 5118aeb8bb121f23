package de.velledor.briefcase;

/**
 * A failure of an internal assertion of the Briefcase program.
 */
public class BriefcaseAssertionFailure extends RuntimeException {

    /**
     * Creates an object of this class for the given case of failure. Failure
     * cases are classified using a single string (representing a class name)
     * and a single object (representing an object). Optionally further
     * parameters about the failure case are given.
     * 
     * @param failureCase the class to which the failure case belongs according to failure case classification
     * @param o the object for which the assertion was violated
     * @param further a detailed description about the failure
     */
    public BriefcaseAssertionFailure(String failureCase, String o, String[] further) {
        this(failureCase + " " + o + " " + java.util.Arrays.asList(further));
    }

    public BriefcaseAssertionFailure(String failureCase, Object o) {
        this(failureCase + " " + o);
    }

    public BriefcaseAssertionFailure(String failureCase) {
        super(failureCase);
    }
}
