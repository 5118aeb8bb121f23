/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): an item of a folder, here one properties file of the store of OutlookStore.
 * Changes are kept in memory until save().
 */
package com.moyosoft.connector.ms.outlook.item;

import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.ms.outlook.OutlookStore;
import com.moyosoft.connector.ms.outlook.folder.FolderType;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public abstract class OutlookItem {
    protected File folder;
    /** null until the first save() */
    private File file;
    private long modified;
    protected final Properties values;

    protected OutlookItem(File folder, File file, Properties values, String itemClass) {
        this.folder = folder;
        this.file = file;
        this.values = values;
        values.setProperty("class", itemClass);
        modified = file == null ? System.currentTimeMillis() : file.lastModified();
    }

    /** null until the first save() */
    public OutlookItemID getItemId() {
        return file == null ? null : new OutlookItemID(file.getName().replace(".properties", ""));
    }

    public Date getLastModificationTime() {
        return new Date(modified);
    }

    /**
     * This stub gives a new, empty Dispatch on every call, unlike the connector, whose Dispatch
     * wraps the item's own Outlook COM object.
     */
    public Dispatch getDispatch() {
        return new Dispatch();
    }

    /** Writes the item; its modification time becomes later than any it had before. */
    public void save() {
        long before = modified;
        if (file == null) {
            file = new File(folder, OutlookStore.newId() + ".properties");
        } else {
            before = Math.max(before, file.lastModified());
        }
        OutlookStore.save(values, file);
        file.setLastModified(Math.max(System.currentTimeMillis(), before + 1));
        modified = file.lastModified();
    }

    /** Moves the item into Deleted Items; there, or without such a folder, removes it. */
    public void delete() {
        if (file == null) {
            return;
        }
        File picture = picture();
        File bin = OutlookStore.defaultFolder(FolderType.DELETED_ITEMS);
        if (bin == null || bin.equals(folder)) {
            file.delete();
            picture.delete();
            return;
        }
        File moved = new File(bin, file.getName());
        if (!file.renameTo(moved)) {
            throw OutlookStore.failure("Cannot move " + file + " to " + bin, null);
        }
        picture.renameTo(new File(bin, picture.getName()));
        folder = bin;
        file = moved;
    }

    /** Where a contact's picture is kept, beside the item file (once it has an id). */
    protected File picture() {
        return new File(folder, getItemId() + ".picture");
    }

    protected String get(String key) {
        return OutlookStore.get(values, key);
    }

    protected Date getDate(String key) {
        return OutlookStore.getDate(values, key);
    }

    protected void set(String key, Object value) {
        OutlookStore.set(values, key, value);
    }
}
