package de.velledor.syncapplet.converters;

/**
 * Offers an special Exception, this will be thrown, when a Conversion cannot
 * be done.
 */
public class CantConvertException extends Exception {

    /**
     * Kept apart from getMessage(), so callers read the text through getReason(); it may be null.
     */
    String reason;

    /**
     * Creates a new instance of CantConvertException
     * @param reason reason for error
     */
    public CantConvertException(String reason) {
        this.reason = reason;
    }

    /**
     * returns reason for error
     * @return error
     */
    public String getReason() {
        return reason;
    }
}
