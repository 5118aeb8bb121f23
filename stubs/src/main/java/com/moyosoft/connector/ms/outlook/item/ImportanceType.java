/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the importance of an appointment.
 */
package com.moyosoft.connector.ms.outlook.item;

public enum ImportanceType {
    LOW, NORMAL, HIGH;

    public boolean isHigh() {
        return this == HIGH;
    }

    public boolean isLow() {
        return this == LOW;
    }

    public boolean isNormal() {
        return this == NORMAL;
    }
}
