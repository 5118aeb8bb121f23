/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the kinds of folder the applet creates or asks for.
 */
package com.moyosoft.connector.ms.outlook.folder;

public enum FolderType {
    CONTACTS, CALENDAR, DELETED_ITEMS
}
