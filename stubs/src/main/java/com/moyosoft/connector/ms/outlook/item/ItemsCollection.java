/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the contacts and appointments of a folder, read from its item files.
 */
package com.moyosoft.connector.ms.outlook.item;

import com.moyosoft.connector.ms.outlook.OutlookStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemsCollection {
    private final File dir;

    public ItemsCollection(File dir) {
        this.dir = dir;
    }

    /** Reads the folder's items; an item file added without an id as its name gets one here. */
    public ItemsIterator iterator() {
        List<OutlookItem> items = new ArrayList<OutlookItem>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (!file.isFile() || name.startsWith(".") || !name.endsWith(".properties")) {
                    continue;
                }
                if (!OutlookStore.isItemFileName(name)) {
                    File named = new File(dir, OutlookStore.newId() + ".properties");
                    if (!file.renameTo(named)) {
                        throw OutlookStore.failure("Cannot rename " + file + " to " + named, null);
                    }
                    file = named;
                }
                OutlookItem item = OutlookStore.readItem(file);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return new ItemsIterator(items.iterator());
    }

    /** The item with the given id in this folder, or null. */
    public OutlookItem getItemById(OutlookItemID id) {
        File file = new File(dir, id + ".properties");
        if (!OutlookStore.isItemFileName(file.getName()) || !file.isFile()) {
            return null;
        }
        return OutlookStore.readItem(file);
    }
}
