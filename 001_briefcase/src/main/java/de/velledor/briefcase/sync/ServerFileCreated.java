/*
 * Downloads a file that appeared on the server into the client tree and records it in the new sync
 * state. doHandle runs downloadNewFile, which takes the first target path, creates and registers
 * the parent folders, streams the content through downloadFile, then stamps the modification time,
 * registers the file and ensures its links. downloadFile and the static path checks are public, so
 * other handlers reuse them; ServerFileModified, for example, downloads into a temp file with it.
 * fileToLinkTo is set during downloadNewFile and read later by handleVersionsIfApplicable, so
 * doHandle must run first.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Constants;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.StatusInterrupted;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.FileUtil;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.MangleUtil;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Vector;

public class ServerFileCreated extends ChangeOnServer {

    /**
     * No client file belongs to a change that so far exists only on the server, so this returns
     * null.
     */
    public File getFileOrNull() {
        return null;
    }

    /**
     * logMsg false suppresses the console line, for callers that only borrow downloadFile.
     */
    public ServerFileCreated(Artifact serverFile, boolean logMsg) {
        super(serverFile);
        if (logMsg)
            logToJavaConsole("> file " + this.serverFile.getName()
                    + " created on server.");

    }

    public ServerFileCreated(Artifact serverFile) {
        this(serverFile, true);
    }

    protected Status doHandle(Briefcase bc, BaseState oldState,
            NewBaseState newState, ProgressIndicator progressIndicator) {
        Log.log("start downloading of '" + serverFile.getName() + "'");
        Status status = downloadNewFile(bc, oldState, newState,
                progressIndicator);
        Log.log("downloading of '" + serverFile.getName() + "' completed.");
        // Success becomes a single info message. An interrupted status is passed on unchanged, and
        // an error is kept but preceded by the general receive error.
        if (status.succeeded())
            status = new StatusInfo(Messages.getString("success.filereceived"));
        else if (status.getInterrupted())
            Log.log("download Interrupted!");
        else if (status.getError()) {
            Log.log("download Failed!");
            status = Status.merge(new StatusError(Messages
                    .getString("error.filereceived"), null), status);
        }
        return status;
    }

    /**
     * Streams one file, or one version of it when versionID is non-empty, into targetFile. It
     * returns a warning without touching the disk if the artifact lacks the get action, an error
     * if a path check or the I/O fails, an interrupted status if the user stopped it, and OK
     * otherwise.
     */
    public Status downloadFile(Briefcase bc, Artifact sFile, String versionID,
            File targetFile, ProgressIndicator progressIndicator) {

        Status status = Status.OK();

        if (!sFile.containsAction("get"))
            return Status.merge(new StatusWarning(Messages
                    .getString("warning.downloadforbidden")), status);

        URL url;

        if (versionID == null || "".equals(versionID))
            url = bc.getUrlForFile(sFile);
        else
            url = bc.getUrlForFileAndVersion(sFile, versionID);

        // Three checks run: the target path length, the server's resource name taken as a single
        // name, and every component of the absolute target path. Only an error aborts; warnings,
        // such as those for .lnk paths, let the download go on.
        status = checkPathTooLongAndWarn(targetFile.getPath(), null);
        status = Status.merge(status, checkPathLegalAndWarn(sFile
                .getVirtualResourceName(), null, false));
        status = Status.merge(status, checkPathLegalAndWarn(targetFile
                .getAbsolutePath(), null, true));
        if (status.getError())
            return status;

        // The parent folders must exist before the FileOutputStream below can create the file.
        new File(targetFile.getParent()).mkdirs();

        FileOutputStream fos = null;
        URLConnection urlConnection;
        InputStream in = null;
        int totalBytesRead = 0;
        int bytesRead = 0;
        boolean downloaded = false;

        // The copy buffer holds 10 KB; each chunk is written and flushed before progress is
        // reported.
        byte[] data = new byte[10 * 1024];

        // The progress for this file adds up to stageSize once fileSize bytes have arrived.
        float stageSize = progressIndicator.getStageSize();
        float fileSize = sFile.getSize();
        String fileName = sFile.getName();
        boolean isVersion = false;
        if (versionID != null && !"".equals(versionID)) {
            fileName += "(version" + versionID + ")";
            isVersion = true;
        }

        try {
            progressIndicator.setMessage(Messages.getString(
                    "progress.downloadfile", new String[] { fileName }));
            // The target file is opened before connecting, so it exists even if the connection
            // fails; the finally block removes it again while it stays empty.
            fos = new FileOutputStream(targetFile);
            urlConnection = url.openConnection();
            // Both timeouts are 5000 ms, so a stalled server ends in an exception instead of a
            // hanging sync.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setUseCaches(false);

            Briefcase activeBriefcase = Briefcase.getBriefcase();
            String refererValue = activeBriefcase.getServerUrl().toString();
            Log.log("set HTTP Referer: " + refererValue);
            // The server URL of the active briefcase is sent as Referer, and the briefcase then
            // adds its authentication before connect is called.
            urlConnection.setRequestProperty("Referer", refererValue);
            activeBriefcase.setAuthentication(urlConnection);
            urlConnection.connect();
            int streamSize = urlConnection.getContentLength();

            // A server size of 0 falls back to the HTTP Content-Length; if neither is known the
            // chunks add no progress.
            if (fileSize == 0 && streamSize > 0)
                fileSize = (float) streamSize;

            in = urlConnection.getInputStream();
            // Worked example: fileSize 102400, stageSize 1.0 and full 10240-byte chunks give 0.1
            // progress per chunk, so ten chunks fill the stage.
            while ((bytesRead = in.read(data)) > 0) {
                // The interruption check comes before the write, so the file holds only the chunks
                // accepted before the stop.
                if (progressIndicator.wasInterrupted())
                    break;
                totalBytesRead += bytesRead;
                fos.write(data, 0, bytesRead);
                fos.flush();
                progressIndicator.progress(Messages.getString(
                        "progress.downloadfilebytes", new String[] {
                                fileName, totalBytesRead / 1024 + " k" }),
                        fileSize > 0 ? (float) bytesRead / fileSize * stageSize : 0);
            }
            // downloaded becomes true only when the loop ended without interruption; any exception
            // skips this line and leaves it false.
            downloaded = !progressIndicator.wasInterrupted();
        } catch (FileNotFoundException fnfe) {
            Log.log("FileNotFoundException: " + fnfe.getMessage());

            // A missing version is only a warning, because the file itself may still exist; a
            // missing file is an error. This exception can also come from opening the local
            // FileOutputStream.
            if (isVersion) {
                Log.log("Error while fetching version: " + versionID);
                return Status
                        .merge(
                                new StatusWarning(
                                        Messages
                                                .getString("warning.serverversiondeleted")),
                                status);
            }

            fnfe.printStackTrace();
            return new StatusError(Messages
                    .getString("error.serverfiledeleted"), fnfe);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.log("IOException " + ioe.getMessage());
            return new StatusError(Messages.getString("error.internal") + ": "
                    + ioe.getMessage(), ioe);
        } catch (Exception io) {
            io.printStackTrace();
            Log.log("Exception during File/Net-IO: " + io.getMessage());
            return new StatusError(Messages.getString("error.internal") + ": "
                    + io.getMessage(), io);
        } finally {
            // This also runs after the returns in the catch blocks, so the streams are closed and
            // the message cleared on every path.
            try {
                if (in != null)
                    in.close();
                if (fos != null)
                    fos.close();
                // Removes the empty result of a failed or interrupted download; a downloaded empty
                // server file stays.
                if (!downloaded && targetFile.exists() & targetFile.length() == 0) {
                    // empty files shall be deleted
                    targetFile.delete();
                }
            } catch (IOException ioe) {
                Log.log("Exception while closing IO-streams: " + ioe.getMessage());
            }
            progressIndicator.setMessage("");
        }

        // The loop only breaks on interruption and the try block returns no status, so the
        // interruption is turned into a status here.
        if (progressIndicator.wasInterrupted()) {
            return new StatusInterrupted(Messages
                    .getString("error.downloadinterrupted"));
        }

        return Status.OK();
    }

    /**
     * Paths longer than Constants.MAX_PATH_LENGTH characters fail, except shortcut files ending in
     * .lnk, which only get a warning.
     */
    public static Status checkPathTooLongAndWarn(String path,
            String debugfilename) {
        boolean warn = false;

        if (path.length() > Constants.MAX_PATH_LENGTH)
            warn = true;

        if (warn) {
            if (path.endsWith(".lnk"))
                return new StatusWarning(Messages.getString(
                        "warning.savelnkwithftoolongpath", new String[] {
                                path, debugfilename }));
            else
                return new StatusError(Messages.getString(
                        "error.savewithftoolongpath", new String[] { path }),
                        null);
        }
        return Status.OK();
    }

    private Status downloadNewFile(Briefcase bc, BaseState oldState,
            NewBaseState newState, ProgressIndicator progressIndicator) {
        // Only targetPaths[0] receives the content; the first entry of the paths table gives the
        // ids of the folders to register.
        String[] targetPaths = Synchronizer.getTargetPaths(bc, serverFile
                .getId());

        Vector idPaths = (Vector) bc.getPathsTable().get(
                serverFile.getId());

        File targetFile = new File(targetPaths[0]);
        // Set before the download so that handleVersionsIfApplicable knows the location even if
        // later steps fail.
        fileToLinkTo = targetFile;

        File targetDir = new File(targetFile.getParent());

        // A failed folder registration skips the download, and its status is returned as it is.
        Status status = registerFolderAndCreate(bc, newState,
                (Vector) idPaths.elementAt(0), targetDir);

        if (status.succeeded()) {
            status = downloadFile(bc, serverFile, null, targetFile,
                    progressIndicator);
            // if there was an error or the download was interrupted,
            // delete the new file
            if (!status.succeeded()) {
                Log.log("error. deleting " + targetFile);
                targetFile.delete();
            } else {

                // The server's modification time is written first, then the file is registered
                // with the server timestamp and no error marker, and then its links are ensured.
                status = Status.merge(status, FileUtil.writeLastModified(
                        targetFile, serverFile));

                status = Status.merge(status, newState.registerFile(
                        serverFile.getId(), targetFile, serverFile.getName(),
                        serverFile.getVirtualResourceName(),
                        Synchronizer.getLastModified(serverFile), false));

                status = Status.merge(status, NoChange.ensureLinksExist(bc,
                        oldState, newState, serverFile, targetFile));
            }
        }
        return status;
    }

    /**
     * Creates targetDir and walks up from it, registering each folder with the id at index i of
     * idPath. Index 0 and the last entry are never registered, and the walk stops at the
     * user's client root.
     */
    public static Status registerFolderAndCreate(Briefcase bc,
            NewBaseState newState, Vector idPath, File targetDir) {
        Status status = Status.OK();

        targetDir.mkdirs();

        String targPath = targetDir.getPath();

        String parentPath = targPath;

        // Worked example: an idPath of size 4 registers targetDir with idPath[1] and its parent
        // with idPath[2]; if targetDir is the client root itself, nothing is registered.
        for (int i = 1; i < idPath.size() - 1
                && !targPath.equals(bc.getUser().getPathOnClient()); i++) {
            parentPath = new File(targPath).getParent();
            status = Status.merge(status, newState.registerFolder(targPath,
                    (BscwId) idPath.elementAt(i), false));
            targPath = parentPath;
        }
        return status;
    }

    /**
     * Without goUpParentDirs the whole string is compared with its legal Windows form, and any
     * difference warns. With it, each name from the file up through every parent is checked on its
     * own, so the separators of the full path are not counted as illegal.
     */
    public static Status checkPathLegalAndWarn(String path,
            String debugFilename, boolean goUpParentDirs) {
        File curDir;
        File origPath = new File(path);
        boolean warn = false;
        curDir = origPath;

        if (goUpParentDirs == false) {
            if (!path.equals(MangleUtil.toLegalWindowsFilename(path)))
                warn = true;
        } else {
            // The walk stops at the first illegal name or after the topmost parent.
            while (curDir != null && warn == false) {
                if (checkPathLegalAndWarn(curDir.getName(), debugFilename,
                        false) != Status.OK())
                    warn = true;
                curDir = curDir.getParentFile();
            }
        }
        // .lnk paths get a warning and all others an error; the message lists the forbidden
        // characters.
        if (warn) {
            if (path.endsWith(".lnk"))
                return new StatusWarning(Messages.getString(
                        "warning.savelnkwithforbiddenchars", new String[] {
                                path, debugFilename, "\\*:?/<>|\"" }));
            else
                return new StatusError(Messages.getString(
                        "error.savewithforbiddenchars", new String[] {
                                path, "\\*:?/<>|\"" }), null);
        }

        return Status.OK();
    }

    protected Status handleVersionsIfApplicable(Briefcase bc,
            ProgressIndicator progressIndicator) {
        // fileToLinkTo comes from downloadNewFile, so this is meant to run after doHandle.
        return handleVersions(bc, serverFile, fileToLinkTo, progressIndicator);
    }

    public void handleVirtual(BaseState old, NewBaseState newState) {
        // nothing to do
    }

    /**
     * Only a version download produces a list here; a request for versions to delete returns null.
     */
    public ArrayList getVersionsToDeleteOrToDownload(boolean versionDownload) {
        if (!versionDownload)
            return null;
        else
            return getVersionsToDeleteOrToDownload(serverFile, fileToLinkTo,
                    versionDownload);
    }

	@Override
	public boolean vrnChanged() {
		// For a newly created file this always reports false.
		return false;
	}

}
