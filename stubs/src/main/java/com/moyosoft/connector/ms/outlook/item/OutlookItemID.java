/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the id of an item, compared by its text. A null id reads as "null", as the
 * applet's sync file writes it.
 */
package com.moyosoft.connector.ms.outlook.item;

public class OutlookItemID {
    private final String id;

    public OutlookItemID(String id) {
        this.id = String.valueOf(id);
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OutlookItemID && id.equals(((OutlookItemID) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
