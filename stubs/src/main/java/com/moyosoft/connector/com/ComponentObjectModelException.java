/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the unchecked error of a call into Outlook that failed, with its COM result.
 */
package com.moyosoft.connector.com;

public class ComponentObjectModelException extends RuntimeException {
    private final int hResult;

    public ComponentObjectModelException(String message, int hResult, Throwable cause) {
        super(message, cause);
        this.hResult = hResult;
    }

    public int getHResult() {
        return hResult;
    }
}
