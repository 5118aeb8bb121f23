/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): a walk over the items of a folder.
 */
package com.moyosoft.connector.ms.outlook.item;

import java.util.Iterator;

public class ItemsIterator {
    private final Iterator<OutlookItem> items;

    public ItemsIterator(Iterator<OutlookItem> items) {
        this.items = items;
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public OutlookItem nextItem() {
        return items.next();
    }
}
