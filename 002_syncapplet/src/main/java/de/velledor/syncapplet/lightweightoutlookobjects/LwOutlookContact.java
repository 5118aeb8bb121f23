/*
 * Caches an Outlook contact's id, modification time and name fields so the contact can be kept in
 * memory without holding its COM object open. getItem fetches the full contact again by id through
 * the applet's shared Outlook connection.
 */
package de.velledor.syncapplet.lightweightoutlookobjects;

import com.moyosoft.connector.ms.outlook.contact.OutlookContact;

import de.velledor.syncapplet.OutlookSyncApplet;

/**
 * Holds lightweight contact objects
 */
public class LwOutlookContact extends LwOutlookItem {

    private String title;
    private String firstName;
    private String middleName;
    private String lastName;
    private String fullName;


    public LwOutlookContact(OutlookContact contact) {
        outlookItemID=contact.getItemId();
        lastModificationTime = contact.getLastModificationTime();
        title = contact.getTitle();
        firstName = contact.getFirstName();
        middleName = contact.getMiddleName();
        lastName = contact.getLastName();
        fullName = contact.getFullName();
        // Releases the passed COM object, so the fields above must be read before this, and the
        // caller must not use that contact afterwards.
        contact.getDispatch().dispose();
    }

    /**
     * @return Outlook contact
     */
    public OutlookContact getItem() {
        // Each call asks Outlook for a new item object, which the caller must dispose, as
        // ContactConverter does after copying fields.
        return (OutlookContact) OutlookSyncApplet.getOutlookconnection().
                getOutlook().getItem(outlookItemID);
    }

    /**
     * @return firstname
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @return lastname
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @return middlename
     */
    public String getMiddleName() {
        return middleName;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return fullname
     */
    public String getFullName() {
        return fullName;
    }
}
