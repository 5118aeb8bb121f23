/*
 * Handles a file the server moved by treating it as a deletion at the old place and a creation at
 * the new one. An unchanged client file is trashed through ServerFileDeleted with the moved flag
 * and downloaded again through ServerFileCreated. A locally changed file is handed to
 * ClientFileCreated, and the server copy is downloaded beside it. The created handler's
 * fileToLinkTo replaces this one, so handleVersionsIfApplicable downloads versions for the new
 * location after dropping those of the old.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

public class ServerFileMoved extends ChangeOnServer implements BothFilesExist {

    private File clientFile;

    private boolean wasNotChangedLocally;

    public ServerFileMoved(File clientFile, Artifact serverFile,
            boolean wasNotChangedLocally) {
        super(serverFile);
        this.clientFile = clientFile;
        this.wasNotChangedLocally = wasNotChangedLocally;
        this.fileToLinkTo = this.clientFile;
    }

    public File getFileOrNull() {
        return clientFile;
    }

    protected Status doHandle(Briefcase bc, BaseState oldState,
            NewBaseState newState, ProgressIndicator progressIndicator) {
        Status status;
        if (wasNotChangedLocally) {
            // just delete the old file.
            Status deletedSuccess = new ServerFileDeleted(clientFile, serverFile
                    .getId(), oldState.getAllPathsForId(serverFile.getId()),
                    true, true).doHandle(bc, oldState, newState,
                    progressIndicator);

            // and create a new one
            ServerFileCreated handler = new ServerFileCreated(serverFile);
            Status createdSuccess = handler.doHandle(bc, oldState, newState,
                    progressIndicator);
            // Both statuses are merged, so a failed deletion shows even when the download
            // succeeded.
            status = Status.merge(createdSuccess, deletedSuccess);

            if (status.succeeded())
                status = new StatusInfo(Messages
                        .getString("success.recreatemovedfile"));

            // From here on, links and versions refer to the downloaded file, not to clientFile.
            this.fileToLinkTo = handler.fileToLinkTo;
        } else {
            // keep the locally changed file as a new client file.
            Status deletedSuccess = new ClientFileCreated(clientFile).doHandle(
                    bc, oldState, newState, progressIndicator);

            // and create a new one
            ServerFileCreated handler = new ServerFileCreated(serverFile, true);
            Status createdSuccess = handler.doHandle(bc, oldState, newState,
                    progressIndicator);

            status = Status.merge(createdSuccess, deletedSuccess);
            this.fileToLinkTo = handler.fileToLinkTo;
        }

        return status;
    }

    public Artifact getArtifact() {
        return serverFile;
    }

    public File getClientFile() {
        return clientFile;
    }

    public Status ensureLinksExist(Briefcase bc, BaseState oldState,
            NewBaseState newState) {
        return NoChange.ensureLinksExist(bc, oldState, newState, serverFile,
                clientFile);
    }

    protected Status handleVersionsIfApplicable(Briefcase bc,
            ProgressIndicator progressIndicator) {
        // This relies on doHandle having run, since fileToLinkTo must already point to the new
        // file.
        Status statusClientDel = deleteAllVersions(clientFile, bc);
        Status statusServerDown = handleVersions(bc, serverFile, fileToLinkTo,
                progressIndicator);
        return Status.merge(statusClientDel, statusServerDown);
    }

    public void handleVirtual(BaseState old, NewBaseState newState) {
        BscwId id = serverFile.getId();

        // register moved virtual resource..
        newState.registerFile(id, clientFile, clientFile.getName(), clientFile
                .getName(), old.getServerTimeStampForId(id), old.getErrorMarkerForId(id));
    }

    public ArrayList getVersionsToDeleteOrToDownload(boolean versionDownload) {
        return getVersionsToDeleteOrToDownload(serverFile, clientFile,
                versionDownload);
    }

	@Override
	public boolean vrnChanged() {
		return false;
	}
}
