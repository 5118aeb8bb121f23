/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the error of a native library that could not be loaded. The stand-in loads
 * no native code, so nothing throws it.
 */
package com.moyosoft.connector.exception;

public class LibraryNotFoundException extends RuntimeException {
}
