/*
 * Applies a content change made on the server, and possibly a rename made there, to the client
 * file. doHandle first renames the client file when vrnfileOnClientOrNull is set and drops its
 * versions and old links. It then calls downloadOverwriteOldFile, which downloads through
 * ServerFileCreated.downloadFile into a temp sibling and swaps it in. Whenever the local file
 * cannot be renamed or replaced, handleVirtual re-registers the entry with its old timestamp and
 * error marker, so the change is detected again on the next sync.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BriefcaseInternalError;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.FileUtil;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

public class ServerFileModified extends ChangeOnServer implements BothFilesExist {

    private File clientFile;

    /**
     * The new client location after a rename on the server, or null when only the content changed.
     */
    private File vrnfileOnClientOrNull;

	/**
	 * Stays true after doHandle clears vrnfileOnClientOrNull, so vrnChanged still reports the
	 * rename.
	 */
	private boolean vrnChanged;

    public ServerFileModified(File fileOnClient,
            File vrnfileOnClientOrNull, Artifact serverFile) {
        super(serverFile);
        this.clientFile = fileOnClient;
        this.vrnfileOnClientOrNull = vrnfileOnClientOrNull;
        if (vrnfileOnClientOrNull != null)
        	vrnChanged = true;
        this.fileToLinkTo = this.clientFile;

        logToJavaConsole("> file " + this.clientFile.getName()
                + " changed on server."
                + (vrnfileOnClientOrNull != null ? ". Vrn Changed." : ""));
    }

    public File getFileOrNull() {
        return clientFile;
    }

    protected Status doHandle(Briefcase bc, BaseState oldState,
            NewBaseState newState, ProgressIndicator progressIndicator) {

        if (vrnfileOnClientOrNull != null) {
            // the name changed on the server.. rename the file on
            // the client.. A failed rename keeps the old state, so the next sync tries again.
            if (!clientFile.renameTo(vrnfileOnClientOrNull)) {
                handleVirtual(oldState, newState);
                return new StatusError(Messages.getString("error.renamelocalfile",
                        new String[] { clientFile.getPath(), vrnfileOnClientOrNull.getPath() }), null);
            }
            // Versions and links still carry the old name, so they are removed before clientFile
            // switches to the new one.
            deleteAllVersions(clientFile, bc);
            // delete all links for that resource
            deleteAllLinks(oldState.getAllPathsForId(serverFile.getId()), bc);

            clientFile = vrnfileOnClientOrNull;
            vrnfileOnClientOrNull = null;
        }

        Status status = downloadOverwriteOldFile(bc, oldState, newState,
                progressIndicator);
        // An interrupted download is reported as an error here, unlike ServerFileCreated, which
        // passes the interrupted status on; any other status that neither succeeded nor holds an
        // error falls into the missing-case error.
        if (status.succeeded())
            status = new StatusInfo(Messages
                    .getString("success.downloadedmodifiedfile"));
        else if (status.getInterrupted())
            status = new StatusError(Messages
                    .getString("error.downloadedmodifiedfile.interrupted"),
                    null);
        else if (status.getError())
            status = Status.merge(new StatusError(Messages
                    .getString("error.downloadedmodifiedfile.interrupted"),
                    null), status);
        else
            status = new StatusError(Messages
                    .getString("error.internal.missingcase"), null);

        return status;
    }

    /**
     * Downloads into a temp sibling, then swaps: old file to a second temp name, new file into
     * place, old temp deleted. A failed download or swap leaves the original in place.
     */
    public Status downloadOverwriteOldFile(Briefcase bc,
            BaseState oldState, NewBaseState newState,
            ProgressIndicator progressIndicator) {

        // The ServerFileCreated instance only lends downloadFile; logMsg false keeps it off the
        // console.
        File tempFileName = getUniqueTempFile(clientFile);
        Status status = new ServerFileCreated(serverFile, false)
                .downloadFile(bc, serverFile, null, tempFileName,
                        progressIndicator);

        if (status.succeeded()) {
            // Called after the download, so the first temp name is already taken. Example: the
            // download went to a.txt_0, so the old file moves to a.txt_1.
            File oldTempFileName = getUniqueTempFile(clientFile);

            // oldFileName -> oldTempFileName, tempFileName -> oldFileName
            if (clientFile.renameTo(oldTempFileName) && tempFileName.renameTo(clientFile)) {
                // delete oldFile
                oldTempFileName.delete();
            } else {
                // the original goes back to its name if it was moved; the download is dropped and
                // the old state kept, so the next sync downloads again
                oldTempFileName.renameTo(clientFile);
                tempFileName.delete();
                handleVirtual(oldState, newState);
                status = new StatusError(Messages.getString("error.replacelocalfile",
                        new String[] { clientFile.getPath() }), null);
            }

        } else {
            tempFileName.delete();
        }

        if (status.succeeded()) {
            // writeLastModified replaces the download status instead of being merged with it.
            status = FileUtil.writeLastModified(
                    clientFile, serverFile);

            status = Status.merge(status, newState.registerFile(serverFile
                    .getId(), clientFile, serverFile.getName(), serverFile
                    .getVirtualResourceName(), Synchronizer
                    .getLastModified(serverFile), false));

            status = Status.merge(status, ensureLinksExist(bc, oldState,
                    newState));
            return status;
        } else {

            return status;
        }
    }

    /**
     * Tries name_0 up to name_99 next to clientFile and returns the first name that does not
     * exist; if all hundred exist, it throws BriefcaseInternalError.
     */
    private File getUniqueTempFile(File clientFile) {
        int tempfileSuffixNumber = 0;
        File tempFileName = new File(clientFile.getParent(), clientFile
                .getName()
                + "_" + tempfileSuffixNumber);
        while (tempFileName.exists() && tempfileSuffixNumber < 100) {
            tempfileSuffixNumber++;
            tempFileName = new File(clientFile.getParent(), clientFile
                    .getName()
                    + "_" + tempfileSuffixNumber);
        }

        if (tempfileSuffixNumber >= 100) {
            throw new BriefcaseInternalError("no unique file name found !");
        }
        return tempFileName;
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
        return handleVersions(bc, serverFile, clientFile, progressIndicator);
    }

    /**
     * Registers the entry under the current name with the old timestamp and error marker, so the
     * new state looks as it did before this change.
     */
    public void handleVirtual(BaseState old, NewBaseState newState) {
        BscwId serverId = serverFile.getId();

        // register modified virtual..
        newState.registerFile(serverId, clientFile, clientFile.getName(),
                clientFile.getName(),
                old.getServerTimeStampForId(serverId),
                old.getErrorMarkerForId(serverId));
    }

    public ArrayList getVersionsToDeleteOrToDownload(boolean versionDownload) {
        return getVersionsToDeleteOrToDownload(serverFile, clientFile,
                versionDownload);
    }

	@Override
	public boolean vrnChanged() {
		return vrnChanged;
	}
}
