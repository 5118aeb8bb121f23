/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the handle of an Outlook object. The stand-in's items hold nothing open, so
 * there is nothing to release.
 */
package com.moyosoft.connector.com;

public class Dispatch {

    public void dispose() {
    }
}
