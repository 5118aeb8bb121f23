package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BriefcaseInternalError;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.BscwPoster;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.MangleUtil;
import de.velledor.briefcase.util.Pair;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A change like "a file was added on the client". Handles the case where
 * the file also needs to be removed on the server (if the upload is
 * interrupted).
 *
 */
public class ClientFileCreated extends ChangeOnClient {

	/**
	 * Logs the path as given; the file is not canonicalized here, so the path may be relative or
	 * uncanonical.
	 */
	public ClientFileCreated (File uncanonicalClientFile) {
		super (uncanonicalClientFile);
        logToJavaConsole("> file was created on client: "
            + clientFile.getPath());
	}

	/**
	 * Resolves or creates the parent folder on the server, checks that files may be added there,
	 * then uploads. If the upload is interrupted, a partial server copy may be deleted.
	 */
	protected Status doHandle
	(Briefcase briefcase,
		BaseState	baseState,
		NewBaseState	newBaseState,
		ProgressIndicator progressIndicator)
	{
		Status result = Status.OK ();
		BscwId folderId = null;
		Artifact parentFolder = null;

        try {
			// The parent counts as missing when no ID is found, or when the ID is in neither the
			// artifacts table nor this run's new base state.
			folderId = briefcase.getFolderId
                (baseState, newBaseState, new File(clientFile.getParent()));
			if (folderId == null
				|| (!briefcase.getArtifactsTable().containsKey(folderId)
					&& newBaseState.getRegisteredFolderIdOrNull
						(clientFile.getParent ())==null))
			{
			// problem: folder does not exist on server.
			// solution: create it then, but get the folder ID immediately
				Status trouble = new ClientFolderCreated
					(new File(clientFile.getParent()))
						.doHandle(briefcase, baseState,
									newBaseState, progressIndicator);
				// Warnings from creating the folder are kept, but only a missing registered ID
				// stops the upload below.
				result = Status.merge (result, trouble);
				// The folder ID is read back from newBaseState because ClientFolderCreated
				// registers the ID it gets from the server there.
				folderId = newBaseState.getRegisteredFolderIdOrNull
					(clientFile.getParent ());
				if (folderId == null) {
					return new StatusError
						(Messages.getString
							("error.createfolderfornewfileonthefly",
								new String[] {clientFile.getName ()}), null);
				}
			}
		} catch (IOException ioe) {
			// An IOException while resolving the parent is reported as a failed file creation
			// rather than an internal error.
			ioe.printStackTrace ();
			return new StatusError
				(Messages.getString ("error.createfileonserver",
						new String[]{clientFile.getName ()}), null);
		} catch (Exception ioe) {
			ioe.printStackTrace ();
			return new StatusError(Messages.getString("error.internal")
									+ ": " + ioe.getMessage(), ioe);
		}

		// parentFolder can be null for a folder created during this run, since it is only
		// registered in newBaseState; in that case the permission check is skipped.
		parentFolder = briefcase
							.getArtifactsTable ().get (folderId);
		if (parentFolder != null
			&& !parentFolder.containsAction ("adddocument"))
		{
			Status trouble = new StatusWarning
				(Messages.getString ("warning.readonlyparentfolderwhencreatedfile"));
			// Without the "adddocument" action the upload is skipped, and the result is only a
			// warning, not an error.
			return Status.merge (trouble, result);
		}

		Status s = uploadNewOrModifiedFile
            // false: don't try to version the file, but just
            // upload it as any other file
			(briefcase, newBaseState, clientFile, folderId,
			 null, null, // a new file has no timestamp yet,
						// and no mime type either
			 progressIndicator, false);

		// Only the interrupted case tries to remove a partial server copy; an error result is
		// reported as is.
		if (s.succeeded()) {
			result = Status.merge (result, new StatusInfo
									(Messages.getString ("success.sendlocalfiletoserver")));
		} else if (s.getError()) {
			result = Status.merge (new StatusError
				(Messages.getString ("error.createfileonserver",
									new String[] {clientFile.getName ()}), null),
				Status.merge (s, result));
		} else if (s.getInterrupted()) {
			// maybeDeleteServerFile returns true when the deletion failed, so that branch reports
			// an error. A successful cleanup only gives a warning.
			if (maybeDeleteServerFile(briefcase, baseState, newBaseState,
					clientFile, progressIndicator)) {
				result = Status.merge (result, new StatusError
					(Messages.getString ("error.createfileonserverinterrupted",
									new String[] {clientFile.getName ()}), null));
			} else {
				result = Status.merge (result, new StatusWarning
					(Messages.getString ("warning.createfileonserverinterrupted")));
			}
		} else {
			result = Status.merge (result, new StatusError
									(Messages.getString
										("error.internal.missingcase"), null)
			);
		}
		return result;
	} // doHandle

    /**
     * Deletes an existing object from the server
     * and returns true if there was an error.
	 *
	 * @param briefcase
     * @param baseState  the old, global instance of BaseState, which
     * may be used for read access only
	 * @param newBaseState  a private instance of BaseState that is used
	 *  to store changes to the base state that applied during the handling
	 *  of this client file
	 * @param aClientFile  the local file to use
	 * @param progressIndicator	progress of this process is reported to this.
	 * @return true if an error occurred
	 */
    public static boolean maybeDeleteServerFile
			(Briefcase briefcase, BaseState baseState,
			 NewBaseState newBaseState,	File aClientFile,
			 ProgressIndicator progressIndicator)
	{
		// problem: maybe the file is already there
		// (uploading may have failed at a later stage)?
		BscwId newBscwId = null;

		// Any exception while looking up the ID makes this return true, so the caller treats it as
		// a failed deletion.
		boolean result = false;
        try {
			newBscwId = briefcase.getFolderId (baseState, newBaseState,
													aClientFile);
        } catch (IOException ioe) {
			ioe.printStackTrace ();
			result = true;
		} catch (Exception ioe) {
			ioe.printStackTrace ();
			result = true;
		}
		if (result) return true;

		// No ID: the file never reached the server, so there is nothing to delete.
		if (newBscwId == null) return false;
		String id = newBscwId.toString();
		java.util.List /* of Pair */ params = new ArrayList(1);
		params.add(new Pair("op", "deleteObj"));
		URL url = null;
		try {
			url = new URL(getBaseUrl(briefcase, id) + "?op=_deleteObj"
										+ "&case=1");
		} catch (MalformedURLException mue) {
			mue.printStackTrace ();
			throw new BriefcaseInternalError (mue);
		}
		BscwPoster poster = new BscwPoster (url);
		// The server reply is not inspected; only the transport status decides the result.
		Status s = poster.post(params, new String[1], progressIndicator);
		if (s.getError()) {
			result = true;
		}
		return result;
	} // maybeDeleteServerFile

	protected Status handleVersionsIfApplicable(Briefcase briefcase,
		ProgressIndicator progressIndicator) {
		// Files created on the client have no versions, so this stage is marked complete in one
		// step. The stage size is set again after the progress call.
		float stageSize = progressIndicator.getStageSize();
		progressIndicator.progress(stageSize);
		progressIndicator.setStageSize(stageSize);
		return Status.OK();
	}

	/**
	 * Uploads a local file to the server.
	 *
	 * If the last modification time of the server file is given, it is sent
	 * to the server along with the file, so that the upload can be recognized
	 * as a new version of the existing file.
	 *
	 * @param folderId  the ID of the target folder
	 * @param clientFile  the file to upload
	 * @param lastModifiedOnServerUTC the last modification time as given by the server,
	 * 		or null for a file that has never been synchronized
	 * @param mimeType the MIME type of the local file, if any
	 * @param versioned  whether the file is to be handled as a versioned file
	 * 						(if true) or a regular file (if false)
	 */
	public static Status uploadNewOrModifiedFile
			(Briefcase briefcase,
			 NewBaseState newBaseState,
			 File clientFile, BscwId folderId,
		 	 UtcTimeStamp lastModifiedOnServerUTC, String mimeType,
		 	 ProgressIndicator progressIndicator, boolean versioned)
	{
		URL url = null;
		try {
			url = new URL(getBaseUrl(briefcase,
								folderId.toString ()) + "?op=_case.syncdoc"
				+ "&case=1");
		} catch (MalformedURLException mue) {
			mue.printStackTrace ();
			throw new BriefcaseInternalError (mue);
		}
		BscwPoster poster = new BscwPoster(url);
		java.util.List params = new ArrayList ();
		params.add(new Pair("op", "case.syncdoc"));
		params.add(new Pair("files", clientFile));

		// now we need to compute a remote file name that matches the remote
		// file name on the server
		Artifact previousVersion =
			briefcase.getArtifactByPath (clientFile.getPath());
		// Reuses the server-side name of a known artifact at this path, so the upload matches the
		// existing remote name.
		String remote = clientFile.getName ();
		if (previousVersion != null) {
        	remote = previousVersion.getName ();
		}

		params.add (new Pair ("remote", MangleUtil.toUnicodeString (remote)));
		boolean hasNeverBeenSynchronized = (lastModifiedOnServerUTC==null);
		// if hasNeverBeenSynchronized is true and the file is not versioned,
		// the file is new locally, so it cannot be a new version. Otherwise,
		// it is assumed that a new version is to be uploaded
		if (!hasNeverBeenSynchronized || versioned) {
			params.add(new Pair("desc",
								Messages.getString
								("uploadparam.changed",
								 new String[] { new UtcTimeStamp(clientFile
																.lastModified())
													.toLocalString()
								})));
		} else {
			params.add(new Pair("desc",
								Messages.getString
								("uploadparam.created",
								 new String[] { new UtcTimeStamp(clientFile
																.lastModified())
													.toLocalString()
								})));
		}
		// Sending lastmod lets the server see the upload as a new version and detect concurrent
		// changes.
		if (lastModifiedOnServerUTC != null) {
			params.add (new Pair ("lastmod",
									lastModifiedOnServerUTC.toUTCString ()));
		}
		int rating = 0;
		params.add(new Pair("rating", "" + rating));

		if (mimeType != null) {
			params.add (new Pair ("mime-type", mimeType));
		} else {
			// The mime-type parameter is always sent, as an empty string when it is unknown.
			params.add (new Pair ("mime-type", ""));
		}
		params.add (new Pair ("encoding-type", "None"));
		String result = "";
		String[] response = new String[1];
		Status s = poster.post(params, response, progressIndicator);
		if (s.succeeded()) {
			result = response[0];
			// A sync-failed reply becomes a warning, not an error, and nothing is registered.
			if (result.startsWith("ERROR synchronization failed")) {
				// the user did probably touch the document while it was uploading
				s = new StatusWarning
								(Messages.getString
										("warning.modifiedfiletouchedonserverwhilesynchronizing"));
			} else {
				int i=-1;
				String msg = "OK synchronization succeeded";
				if (result.startsWith (msg)) {
					result = result.substring (msg.length ());
					while (result.length ()>0
							&& Character.isWhitespace (result.charAt (0)))
					{
						result = result.substring (1);
					}
					i = result.indexOf (':');
				}
        		// i stays -1 unless the success prefix is found and a colon follows it; any other
        		// reply is reported as an unexpected result.
        		if (i != -1) {
					// The reply after the prefix is expected to look like "<id>: <timestamp>,...".
					// The timestamp starts two characters after the colon and ends at the next
					// comma. A non-numeric ID or a missing comma throws here.
					String ID = result.substring (0, i);
					BscwId newBscwId = new BscwId (Integer.parseInt (ID));
					String s2 = result.substring (i+2, result.indexOf (',', i));
					UtcTimeStamp timeStamp = new UtcTimeStamp (s2, false);
					// Sets the local mtime to the server timestamp so the next run does not see
					// the file as modified again.
					clientFile.setLastModified (timeStamp.getDate().getTime ());
					s = Status.merge (s,
						newBaseState.registerFile
							(newBscwId, clientFile,
							 clientFile.getName (), clientFile.getName (),
							 timeStamp,
							 false));
				} else {
					// unexpected server response
					s = Status.merge (new StatusError
						(Messages.getString ("error.internal.syncdocunexpectedresult",
											new String[] {result}), null), s);
				}
			}
		}
		return s;
	} // uploadNewOrModifiedFile

    public void handleVirtual(BaseState baseState, NewBaseState newBaseState) {
    }

	public ArrayList getVersionsToDeleteOrToDownload(boolean download) {
		return null;
	}

    public boolean vrnChanged() { return false; }
} // class ClientFileCreated
