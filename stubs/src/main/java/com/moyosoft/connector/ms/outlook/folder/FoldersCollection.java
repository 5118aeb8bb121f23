/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): the folders inside a folder or at the top of the store.
 */
package com.moyosoft.connector.ms.outlook.folder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FoldersCollection {
    private final List<OutlookFolder> folders = new ArrayList<OutlookFolder>();

    public FoldersCollection(List<File> dirs) {
        for (File dir : dirs) {
            folders.add(new OutlookFolder(dir));
        }
    }

    public int size() {
        return folders.size();
    }

    /** Iterates over OutlookFolder objects; not generic, as the applet expects. */
    @SuppressWarnings("rawtypes")
    public Iterator iterator() {
        return folders.iterator();
    }
}
