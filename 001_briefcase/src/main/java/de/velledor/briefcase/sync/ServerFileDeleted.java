/*
 * Removes the client copies of a file that is gone on the server and records in the new state
 * whatever could not be removed. If the file was not changed locally, every known path and its
 * .lnk shortcut go to the trash, and any that remain are registered again with an error so they
 * can be recreated. If it was changed locally, only existing shortcuts are trashed, and paths
 * without a shortcut are registered with an error marker. Versions are removed separately in
 * handleVersionsIfApplicable, and ServerFileMoved reuses this class with isMoved set.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.UtcTimeStamp;

import java.io.File;
import java.util.ArrayList;

public class ServerFileDeleted extends ChangeOnServer {

    /**
     * Chooses the moved variants of the info and error messages.
     */
    private boolean moved;

    private BscwId id;

    private File clientFile;

    /**
     * Every client path known for the id; each may also have a sibling shortcut named path plus
     * .lnk.
     */
    private String[] paths;

    /**
     * Selects between trashing the files and keeping them as a conflict with a warning.
     */
    private boolean wasNotChangedLocally;

    public ServerFileDeleted(File clientFile, BscwId id, String[] paths,
            boolean wasNotChangedLocally, boolean isMoved) {
        // The server artifact no longer exists, so the base gets null and the id is kept in its
        // own field.
        super(null);
        this.clientFile = clientFile;
        this.fileToLinkTo = this.clientFile;
        this.id = id;
        this.paths = paths;
        this.wasNotChangedLocally = wasNotChangedLocally;
        this.moved = isMoved;

        logToJavaConsole("> file " + this.clientFile.getName()
                + " removed on server");
    }

    public File getFileOrNull() {
        return clientFile;
    }

    protected Status doHandle(Briefcase briefcase, BaseState oldState,
            NewBaseState newState, ProgressIndicator progressIndicator) {
        String informationMessage = Messages
                .getString("success.localfiledeleted")
                + "\n"
                + Messages.getString("success.fileintrash");

        if (moved) {
            informationMessage = Messages
                    .getString("success.localfiledeletedbecauseofmoving");
        }

        Status status;

        if (wasNotChangedLocally) {
            status = Status.OK();
            try {

                // we first move all files.. then we take a note in the newState
                // so that if the process fails and there are therefore
                // not moved (but e.g. deleted(?)) we can recreate them

                for (int i = 0; i < paths.length; i++) {
                    moveFileIntoTrash(paths[i], briefcase);
                    moveFileIntoTrash(paths[i] + ".lnk",
                            briefcase);
                }

                // now check for files and links that could not be moved..

                for (int i = 0; i < paths.length; i++) {
                    // add note how to recreate file..
                    File f1 = new File(paths[i]);
                    // A file still present could not be trashed; it is reported and registered
                    // with the old server timestamp, so the state keeps matching it.
                    if (f1.exists()) {

                        status = Status
                                .merge(
                                        status,
                                        new StatusError(
                                                moved ? Messages
                                                        .getString(
                                                                "error.localfiledeletedbecauseofmoving",
                                                                new String[] { f1
                                                                        .toString() })
                                                        : Messages
                                                                .getString(
                                                                        "error.localfiledeleted",
                                                                        new String[] { f1
                                                                                .toString() }),
                                                null));

                        UtcTimeStamp modified = oldState
                                .getServerTimeStampForId(id);

                        status = Status.merge(status, newState.registerFile(id,
                                f1, f1.getName(), f1.getName(), modified, false));
                    }

                    File f2 = new File(paths[i] + ".lnk");

                    if (f2.exists()) {
                        // add note how to recreate a link
                        status = Status
                                .merge(
                                        status,
                                        new StatusError(
                                                moved ? Messages
                                                        .getString(
                                                                "error.localfiledeletedbecauseofmoving",
                                                                new String[] { f2
                                                                        .toString() })
                                                        : Messages
                                                                .getString(
                                                                        "error.localfiledeleted",
                                                                        new String[] { f2
                                                                                .toString() }),
                                                null));
                        oldState.getServerTimeStampForId(id);
                        // A shortcut that could not be trashed is registered as a link to
                        // clientFile under the same id.
                        status = Status.merge(status, newState.registerLink(f2,
                                clientFile, id));
                    }
                }
            } catch (Exception io) {
                // Any exception adds an error and registers clientFile with an empty name, the
                // current time and the error marker set.
                status = Status
                        .merge(
                                new StatusError(
                                        moved ? Messages
                                                .getString("error.localfiledeletedbecauseofmoving")
                                                : Messages
                                                        .getString("error.localfiledeleted"),
                                        io), status);
                // register the file with an error marker
                status = Status.merge(status, newState.registerFile(id,
                        clientFile, "", clientFile.getName(), UtcTimeStamp
                                .now(), true));
            }
            // The info message replaces the status only when it is still identical to Status.OK(),
            // that is, when nothing was merged into it.
            if (status == Status.OK())
                status = new StatusInfo(informationMessage);
        } else {
            // Locally changed content is not trashed; the sync reports a warning instead.
            status = new StatusWarning(Messages
                    .getString("warning.localfilechangedbutserverfiledeleted"));
            // move to trash all the linked files.
            for (int i = 0; i < paths.length; i++) {
                File linkedFile = new File(paths[i] + ".lnk");
                // An existing shortcut is trashed; where there is none, the path is registered
                // with an error marker and the current time, so the local file stays in the state.
                if (linkedFile.exists()) {
                    moveFileIntoTrash(paths[i] + ".lnk", briefcase);
                } else {
                    status = Status.merge(status, newState.registerFile(id,
                            new File(paths[i]), "", clientFile.getName(),
                            UtcTimeStamp.now(), true));
                }
            }
        }
        // The whole stage is reported as done, whichever branch ran.
        progressIndicator.progress(progressIndicator.getStageSize());
        return status;
    }

    protected Status handleVersionsIfApplicable(Briefcase briefcase,
            ProgressIndicator progressIndicator) {
        // Completes the current stage, then sets the same stage size again before every version of
        // clientFile is deleted.
        float fullStageSize = progressIndicator.getStageSize();

        progressIndicator.progress(fullStageSize);
        progressIndicator.setStageSize(fullStageSize);
        return deleteAllVersions(clientFile, briefcase);
    }

    public void handleVirtual(BaseState old, NewBaseState newState) {
        // keep the virtual resource registered with its previous state
        newState.registerFile(this.id, this.clientFile, this.clientFile
                .getName(), this.clientFile.getName(), old
                .getServerTimeStampForId(this.id), old
                .getErrorMarkerForId(this.id));
    }

    /**
     * Only deletions produce a list; with versionDownload true this returns null.
     */
    public ArrayList getVersionsToDeleteOrToDownload(boolean versionDownload) {
        if (versionDownload)
            return null;
        else
            return getVersionsToDeleteOrToDownload(null, clientFile,
                    versionDownload);
    }

	@Override
	public boolean vrnChanged() {
		return false;
	}
}
