/*
 * Holds version file names to delete and versions to download, each copied from the constructor's
 * lists. The getters return these internal lists themselves.
 */
package de.velledor.briefcase.sync;

import java.util.ArrayList;

public class VersionInfo {

    private ArrayList filenamesToDelete = new ArrayList();
    private ArrayList versionsToDownload;

    public VersionInfo(ArrayList filenames, ArrayList versions) {
        filenamesToDelete.addAll(filenames);
        this.versionsToDownload = new ArrayList();
        versionsToDownload.addAll(versions);
    }

    public ArrayList getVersionsToDownload() {
        return versionsToDownload;
    }

    public ArrayList getFilenamesToDelete() {
        return filenamesToDelete;
    }


    
    
}
