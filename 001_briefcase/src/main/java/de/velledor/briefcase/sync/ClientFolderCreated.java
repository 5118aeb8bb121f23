/*
 * Creates on the server a folder that appeared in the local briefcase and records the server's new
 * folder ID in the new base state. doHandle first asks the briefcase for an existing ID, and
 * createFolder runs only when none is found. createFolder refuses folders directly in the client
 * root and creates a missing parent first through a fresh ClientFolderCreated. It then checks that
 * the parent allows "addfolder" and posts a case.syncfol request. The ID parsed from the reply is
 * registered in newBaseState, and doHandle then looks the ID up again to confirm it.
 */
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
import de.velledor.briefcase.util.Pair;
import de.velledor.briefcase.util.StringUtil;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A change like "a folder was added on the client".
 *
 */
public class ClientFolderCreated extends ChangeOnClient
                                 implements FolderChange {
	public ClientFolderCreated (File uncanonicalClientFile) {
		super (uncanonicalClientFile);
		// clientFile is set to the argument as passed, so the parent, name and registration path
		// used later all come from the caller's uncanonical form.
		clientFile = uncanonicalClientFile;
        logToJavaConsole
            ("> folder on client created: " + clientFile.getPath());
	}

    public boolean isFolderChange() { return true; }

	protected Status doHandle
    (Briefcase briefcase, BaseState baseState, NewBaseState newBaseState,
     ProgressIndicator progressIndicator)
    {
		Status result = Status.OK ();

		BscwId folderId = null;
        try {
			folderId = briefcase.getFolderId
                (baseState, newBaseState, clientFile);
        } catch (IOException ioe) {
			// An IOException is only printed: folderId stays null, so the folder counts as missing
			// and creation is attempted.
			ioe.printStackTrace ();
		} 

		boolean existsOnServer = (folderId != null);

		// An existing folder returns OK without registering anything in newBaseState.
		if (existsOnServer) {
        	// Nothing to do here, since the folder exists on the server
			return result;
		}

		result = createFolder
            (briefcase, baseState, newBaseState, progressIndicator);
		if (result.succeeded ()) {
			// check if its ID is there at the moment:
	        try {
				// createFolder registers the new ID in newBaseState, so the lookup is repeated to
				// check that registration took effect. A null here turns a successful post into an
				// error.
				folderId = briefcase.getFolderId
                (baseState, newBaseState, clientFile);
				if (folderId == null) {
					Status s2 = new StatusError
						(Messages.getString ("error.internal.syncfolnotsuccessful",
										new String [] {"ID not registered"}), null);
					result = Status.merge (result, s2);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace ();
				result = Status.merge (result, new StatusError
										(Messages.getString ("error.communication"),
										 ioe));
			} catch (Exception ioe) {
				ioe.printStackTrace ();
				result = Status.merge (result, new StatusError
									(Messages.getString("error.internal")
											+ ": " + ioe.getMessage(), ioe));
			}
			if (result.succeeded ()) {
				Status sNew = new StatusInfo
									(Messages.getString
										("success.sendlocalfoldertoserver"));
				result = Status.merge (result, sNew);
			}
		} // createFolder succeeded
		return result;
	} // doHandle

	private  Status createFolder
                        (Briefcase briefcase, BaseState baseState,
                         NewBaseState newBaseState,
						 ProgressIndicator progressIndicator)
	{
    	File uncanonicalParent = new File (clientFile.getParent());
		try {
			// Canonical forms are compared so that different spellings of the root path still
			// match. A folder directly under the root is rejected before any request is sent.
			if (uncanonicalParent.getCanonicalFile ().equals
					(briefcase.getUser().getPathOnClient().getCanonicalFile ())) {
				return new StatusError (Messages.getString
					("error.createfoldersinroot",
					 new String[]{clientFile.getName ()}), null);
			}
		} catch (IOException ioe) {
			throw new BriefcaseInternalError
					("Could not canonicalize path", ioe);
		}
		Status result = Status.OK ();

		BscwId folderId = null;
        try {
			folderId = briefcase.getFolderId
							(baseState, newBaseState,
						   	 uncanonicalParent);
    	    // A parent without an ID is created first by a nested handler, which may recurse
    	    // further up. Its ID is then read back from newBaseState under this folder's parent
    	    // path. For example, for root/a/b/c with only root/a known, c's handler creates b and
    	    // then reads b's ID.
    	    if (folderId == null) {
    	        Status s = new ClientFolderCreated
                    (uncanonicalParent).doHandle
						(briefcase, baseState, newBaseState,
						progressIndicator);
				result = Status.merge (result, s);
    	        folderId = newBaseState.getRegisteredFolderIdOrNull
    	                                    (clientFile.getParent ());

    	        if (folderId == null) {
					Status s4 = new StatusError
						(Messages.getString
							("error.createfolderfornewfileonthefly",
								new String[] {clientFile.getName ()}), null);
					return Status.merge (result, s4);
				}
        	}
        } catch (Exception ioe) {
		    ioe.printStackTrace ();
	    	return Status.merge (result, new StatusError
	                                (Messages.getString("error.internal")
	                                      + ": " + ioe.getMessage(), ioe));
		}

		Artifact parentFolder = briefcase
								.getArtifactsTable ().get (folderId);
		// A parent missing from the artifacts table passes this check and the request is still
		// sent. Only a known parent lacking "addfolder" stops creation, with a warning.
		if (parentFolder != null
			&& !parentFolder.containsAction ("addfolder"))
		{
			Status s5 = new StatusWarning
				(Messages.getString ("warning.readonlyparentfolderwhencreatedfolder"));
			return Status.merge (s5, result);
		}

		java.util.List params = new ArrayList ();
		URL url = null;
		try {
			url = new URL(getBaseUrl(briefcase,
										folderId.toString ()) + "?op=_case.syncfol"
							+ "&case=1");
		} catch (MalformedURLException mue) {
			mue.printStackTrace (System.out);
			Status s6 = new StatusError
				(Messages.getString ("error.internal") + ": " + mue.getMessage(), mue);
			return Status.merge (result, s6);
		}
		params.add(new Pair("op", "case.syncfol"));
		params.add(new Pair("name", clientFile.getName ()));
		params.add(new Pair("description", Messages.getString
									("uploadparam.created",
									 new String[]
                                     { new UtcTimeStamp(clientFile.lastModified())
										.toLocalString()})));
		BscwPoster poster = new BscwPoster(url);
		String resultStr = "";
		String[] response = new String[1];
		Status s = poster.post(params, response, progressIndicator);
		result = Status.merge (result, s);
		if (result.succeeded ()) {
			// response[0] is read only when every merged status so far succeeded, including a
			// parent created on the fly.
			resultStr = response[0];
			String str = "OK synchronization succeeded";
			if (resultStr.startsWith(str)) {
				// For example, "OK synchronization succeeded   ID=4711" becomes "ID=4711" after
				// the prefix and leading whitespace are removed, and 4711 is then parsed.
				String resultStr2 = resultStr.substring (str.length ());
				while (resultStr2.length ()>0
						&& Character.isWhitespace (resultStr2.charAt (0)))
				{
					resultStr2 = resultStr2.substring (1);
				}
				str = "ID=";
				int newId = 0;
				if (resultStr2.startsWith (str)) {
					String ID = resultStr2.substring (str.length()).trim ();
					try {
				        newId = Integer.parseInt (ID);
					} catch (NumberFormatException nfe) {
						System.err.println("invalid server response: " + resultStr2);
					}
				}
				// newId stays 0 when "ID=" is missing or the rest is not a number. Zero is
				// reported as an unexpected result, not registered.
				if (newId != 0) {
					BscwId newId2 = new BscwId (newId);
					result = Status.merge (result, newBaseState.registerFolder
					                       (clientFile.getPath(), newId2,
                                            false));
				} else {
					Status s0 = new StatusError (Messages.getString
							("error.internal.syncfolunexpectedresult",
							 new String[] {resultStr2}), null);
					result = Status.merge (s0, result);
				}
			} else {
				// A reply without the success prefix is an error carrying the full response text.
				// It is merged ahead of the earlier status.
				StatusError s2 = new StatusError (Messages.getString
					("error.internal.syncfolnotsuccessful",
					 new String[] {resultStr}), null);
				result = Status.merge (s2, result);
			}
		}
		return result;
	} // createFolder

    /**
     * The depth is the number of separator positions in the path; with "/" as separator,
     * "/home/u/a" has depth 3.
     */
    public int getPathDepth(Briefcase briefcase) {
		// Counts separators to order folder changes by depth.
		return StringUtil.getAllIndeces
            (clientFile.getPath(), File.separator).length;
    }

	protected Status handleVersionsIfApplicable(Briefcase briefcase,
		ProgressIndicator progressIndicator) {
		// Folders have no versions, so the whole stage is reported done at once and the stage size
		// is restored for the next step.
		float stageSize = progressIndicator.getStageSize();
		progressIndicator.progress(stageSize);
		progressIndicator.setStageSize(stageSize);
		return Status.OK();
	}

    public void handleVirtual(BaseState baseState, NewBaseState newBaseState) {
		// nothing is done here - no new state is put into newBaseState
    }

	/**
	 * Returns null, not an empty list, because a folder has no versions to delete or download.
	 */
	public ArrayList getVersionsToDeleteOrToDownload(boolean download) {
		return null;
	}

    public boolean vrnChanged() { return false; }
} // class ClientFolderCreated
