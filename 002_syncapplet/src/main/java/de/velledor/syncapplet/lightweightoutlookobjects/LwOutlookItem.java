package de.velledor.syncapplet.lightweightoutlookobjects;

import com.moyosoft.connector.ms.outlook.item.OutlookItemID;

import java.util.Date;

/**
 *  Holds lightweight Outlook-Objects (Contacts, Notes etc.)
 */
public abstract class LwOutlookItem {

    /**
     * outlook item ID - this identifies the item inside Outlook
     * (see OUTLOOK API)
     */
    protected OutlookItemID outlookItemID = null;

    /**
     * Last Modification-Time of Outlook Item
     */
    protected Date lastModificationTime = null;

    /**
     * returns the last modification time
     */
    public Date getLastModificationTime() {
        // The time recorded when this wrapper was built; it is not refreshed when Outlook changes
        // the item.
        return lastModificationTime;
    }

    /**
     * returns the item id
     */
    public OutlookItemID getItemId() {
        return outlookItemID;
    }
}
