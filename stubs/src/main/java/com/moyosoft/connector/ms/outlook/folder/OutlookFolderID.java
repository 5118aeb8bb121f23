/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the id of a folder, made of the folder's own id and its store's id.
 */
package com.moyosoft.connector.ms.outlook.folder;

public class OutlookFolderID {
    private final String entryId;
    private final String storeId;

    public OutlookFolderID(String entryId, String storeId) {
        this.entryId = entryId;
        this.storeId = storeId;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getStoreId() {
        return storeId;
    }

    @Override
    public String toString() {
        return entryId + "@" + storeId;
    }
}
