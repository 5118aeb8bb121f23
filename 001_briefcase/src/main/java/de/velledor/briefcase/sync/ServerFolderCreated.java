package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.StringUtil;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

/**
 * This class represents the case that a folder was created at the server.
 */
public class ServerFolderCreated extends ChangeOnServer implements
        FolderChange {
    /**
     * This field shall save the depth to find the directory structure of the
     * file system.
     */
    private int depth;

    /**
     * Constructor.
     *
     * @param inArtifact
     *          the Artifact representing the object on the server
     */
    public ServerFolderCreated(Artifact inArtifact) {
        super(inArtifact);
        logToJavaConsole("> folder " + serverFile.getName()
                + " created on server.");
    }

    /**
     * Returns the information that this object represents a folder change.
     *
     * @return true
     */
    public boolean isFolderChange() {
        return true;
    }

    /**
     * Returns the local file corresponding to this briefcase object.
     *
     * @return the file which corresponds to this briefcase object or null if it
     *         currently doesn't exist.
     */
    public File getFileOrNull() {
        return null;
    }

    /**
     * This method makes the corresponding change on the file system to preserve
     * the consistency with the server. The file system must be modified <b>at
     * all</b> locations where the changed folder shall appear.
     *
     * @param briefcase
     *          The target briefcase for updating
     * @param indicator
     *          The progress indicator for the user interface
     * @return The status of this operation.
     */
    protected Status doHandle(Briefcase briefcase, BaseState currentState,
                              NewBaseState newState, ProgressIndicator indicator) {
        /* Local variables: */
        Status tempStatus;
        // The server-side name is checked first, before any local path; if it is not OK nothing is
        // created and no folder is registered.
        Status status = ServerFileCreated.checkPathLegalAndWarn(serverFile.getVirtualResourceName(),
                null, false);
        if (status != Status.OK())
            return status;
        String[] tempPaths = Synchronizer.getTargetPaths(briefcase,
                serverFile.getId());
        for (int i = 0; i < tempPaths.length; i++) {
            File tempFile = new File(tempPaths[i]);
            // Each local target is checked on its own; the first one that is not OK ends the whole
            // method, so targets earlier in the list may already be created and registered.
            tempStatus = ServerFileCreated.checkPathLegalAndWarn(tempFile.getAbsolutePath(), null,
                    true);
            if (tempStatus != Status.OK())
                return tempStatus;
            // The result of mkdirs is ignored because it is false both on failure and when the
            // folder already exists; exists() below is the real test.
            tempFile.mkdirs();
            if (tempFile.exists()) {
                tempStatus = newState.registerFolder(tempPaths[i], serverFile.getId(), false);
                status = Status.merge(status, tempStatus);
            } else {
                // A failure replaces the merged status instead of merging into it, and later
                // targets may overwrite it again.
                status = new StatusError(Messages.getString("error.localfoldercreate",
                        new String[]{tempPaths[i]}), null);
            }
        }
        // Assumes at least one target path; with an empty array this throws
        // ArrayIndexOutOfBoundsException.
        fileToLinkTo = new File(tempPaths[0]);
        indicator.progress(indicator.getStageSize());
        // Any succeeded status, even a merged one with notes from registerFolder, is replaced by
        // the single success message.
        if (status.succeeded()) {
            status = new StatusInfo(Messages
                    .getString("success.localfoldercreate"));
        }
        return status;

    }

    /**
     * Returns the number of folders in the path of this change object. NOT
     * including the destination folder.
     *
     * @return the depth of this object in the directory structure
     */
    public int getPathDepth(de.velledor.briefcase.Briefcase briefcase) {
        String primaryPath = serverFile.getPrimaryPath(briefcase);
        int[] indices = StringUtil.getAllIndeces(primaryPath,
                File.separator);
        return indices.length;
    }

    /**
     * Handles the versions if applicable. To be overriden by each subclass
     * handling a particular change.
     *
     * @param indicator
     *          the progresss indicator.
     * @param briefcase
     *          The briefcase object which itself defines the configuration.
     */
    protected Status handleVersionsIfApplicable(Briefcase briefcase,
                                                ProgressIndicator indicator) {
        // The whole stage is advanced at once and the stage size is restored, since a folder has
        // no versions.
        float oldStageSize = indicator.getStageSize();
        Status status = Status.OK();
        indicator.progress(oldStageSize);
        indicator.setStageSize(oldStageSize);
        return status;

    }


    public void handleVirtual(BaseState currentState, NewBaseState newState) { /* TODO: Virtual */
    }

    @Override
    public ArrayList getVersionsToDeleteOrToDownload(boolean download) {
        return null;
    }

    @Override
    public boolean vrnChanged() {
        return false;
    }
}
