/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): a session with Outlook, here with the directory store of OutlookStore. No
 * native code is loaded; the library path is only recorded.
 */
package com.moyosoft.connector.ms.outlook;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.FoldersCollection;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolderID;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.item.OutlookItemID;

import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class Outlook {
    private static String libraryPath;

    public static void setLibraryPath(String path) {
        libraryPath = path;
    }

    /** Opens the store, setting it up if it is missing or empty. */
    public Outlook() {
        OutlookStore.open();
    }

    /** The profile arguments have no meaning for the stand-in's single store. */
    public Outlook(String profile, String password, boolean showDialog, boolean newSession) {
        this();
    }

    /** Nothing is held open. */
    public void dispose() {
    }

    /** Lets the user choose any folder of the store; null on Cancel. */
    public OutlookFolder pickFolder() {
        List<File> folders = OutlookStore.allFolders();
        String[] paths = new String[folders.size()];
        int rootLength = OutlookStore.dir().getPath().length() + 1;
        for (int i = 0; i < paths.length; i++) {
            paths[i] = folders.get(i).getPath().substring(rootLength).replace(File.separatorChar, '/');
        }
        JComboBox<String> choice = new JComboBox<String>(paths);
        int answer = JOptionPane.showConfirmDialog(null, choice, "Select Folder",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION || choice.getSelectedIndex() < 0) {
            return null;
        }
        return new OutlookFolder(folders.get(choice.getSelectedIndex()));
    }

    public OutlookFolder getFolder(OutlookFolderID id) {
        if (OutlookStore.storeId().equals(id.getStoreId())) {
            for (File dir : OutlookStore.allFolders()) {
                OutlookFolder folder = new OutlookFolder(dir);
                if (folder.getFolderId().getEntryId().equals(id.getEntryId())) {
                    return folder;
                }
            }
        }
        throw new ComponentObjectModelException("The folder " + id + " was not found",
                OutlookStore.NOT_FOUND, null);
    }

    /** The top-level folders. */
    public FoldersCollection getFolders() {
        return new FoldersCollection(OutlookStore.children(OutlookStore.dir()));
    }

    public OutlookItem getItem(OutlookItemID id) {
        File file = OutlookStore.findItem(String.valueOf(id));
        OutlookItem item = file == null ? null : OutlookStore.readItem(file);
        if (item == null) {
            throw new ComponentObjectModelException("The item " + id + " was not found",
                    OutlookStore.NOT_FOUND, null);
        }
        return item;
    }

    public OutlookFolder getDefaultFolder(FolderType type) {
        File dir = OutlookStore.defaultFolder(type);
        if (dir == null) {
            throw new ComponentObjectModelException("There is no folder of type " + type,
                    OutlookStore.NOT_FOUND, null);
        }
        return new OutlookFolder(dir);
    }
}
