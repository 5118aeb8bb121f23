/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the kinds of item the applet handles.
 */
package com.moyosoft.connector.ms.outlook.item;

public enum ItemType {
    CONTACT, APPOINTMENT
}
