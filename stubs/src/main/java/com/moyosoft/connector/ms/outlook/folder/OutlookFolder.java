/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): a folder of Outlook's store, here a directory of the store of OutlookStore.
 */
package com.moyosoft.connector.ms.outlook.folder;

import com.moyosoft.connector.ms.outlook.OutlookStore;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.ItemsCollection;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;

import java.io.File;
import java.util.Properties;

public class OutlookFolder {
    private final File dir;

    public OutlookFolder(File dir) {
        this.dir = dir;
    }

    public String getName() {
        return dir.getName();
    }

    /** The folder's id; a folder made by hand gets one on first asking. */
    public OutlookFolderID getFolderId() {
        File file = new File(dir, ".folder");
        Properties values = OutlookStore.load(file);
        if (values.getProperty("id", "").trim().length() == 0) {
            values.setProperty("id", OutlookStore.newId());
            OutlookStore.save(values, file);
        }
        return new OutlookFolderID(values.getProperty("id").trim(), OutlookStore.storeId());
    }

    /** The kind of item the folder is for; null for none. */
    public ItemType getDefaultItemType() {
        String type = OutlookStore.load(new File(dir, ".folder")).getProperty("type", "").trim();
        if (type.equals(FolderType.CONTACTS.name())) {
            return ItemType.CONTACT;
        }
        return type.equals(FolderType.CALENDAR.name()) ? ItemType.APPOINTMENT : null;
    }

    public boolean hasChildren() {
        return !OutlookStore.children(dir).isEmpty();
    }

    public FoldersCollection getFolders() {
        return new FoldersCollection(OutlookStore.children(dir));
    }

    public OutlookFolder createFolder(String name, FolderType type) {
        File child = new File(dir, name);
        if (child.exists() || !child.mkdir()) {
            throw OutlookStore.failure("Cannot create the folder " + child, null);
        }
        Properties values = new Properties();
        values.setProperty("type", type.name());
        values.setProperty("id", OutlookStore.newId());
        OutlookStore.save(values, new File(child, ".folder"));
        return new OutlookFolder(child);
    }

    public ItemsCollection getItems() {
        return new ItemsCollection(dir);
    }

    /** A new item of the folder, stored at its first save(). */
    public OutlookItem createItem(ItemType type) {
        if (type == ItemType.CONTACT) {
            return new OutlookContact(dir, null, new Properties());
        }
        return new OutlookAppointment(dir, null, new Properties());
    }
}
