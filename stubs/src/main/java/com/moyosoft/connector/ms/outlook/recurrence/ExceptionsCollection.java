/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the occurrences of a recurring appointment that were moved or deleted.
 */
package com.moyosoft.connector.ms.outlook.recurrence;

public class ExceptionsCollection {
    private final int count;

    public ExceptionsCollection(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
