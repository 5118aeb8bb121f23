package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * This class represents the case that a folder was removed on the server side.
 * It can be deleted locally on the client side, but if the folder is not empty
 * then it is kept and a warning is reported.
 */
public class ServerFolderRemoved extends ChangeOnServer implements
		FolderLaterChange {
	/**
	 * The <b>old</b> local (client-side) file corresponding to this object on
	 * the server (the file representing the removed folder).
	 */
	private File clientFile;

	/**
	 * Constructor.
	 * 
	 * @param inOldFile
	 *            the local file of the removed folder
	 */
	public ServerFolderRemoved(File inOldFile) {
		super(null);
		clientFile = inOldFile;
		// used for remove messages
		fileToLinkTo = clientFile;
		logToJavaConsole("> folder  " + clientFile.getName()
				+ " removed on server.");
	}

	/**
	 * Returns the local file corresponding to this briefcase object.
	 * 
	 * @return the file which corresponds to this briefcase object or null if it
	 *         currently doesn't exist.
	 */
	public File getFileOrNull() {
		return clientFile;
	}

	public boolean isFolderChange() {
		return true;
	}

	/**
	 * This method makes the corresponding change on the file system to preserve
	 * the consistency with the server. A folder that exists at the server no
	 * longer exists there and hence should be deleted locally.
	 * 
	 * @param briefcase
	 *            The target briefcase for updating
	 * @param indicator
	 *            The progress indicator for the user interface
	 * @return The status of this operation.
	 */
	protected Status doHandle(Briefcase briefcase, BaseState currentState,
			NewBaseState newState, ProgressIndicator indicator) {
		/* Local variables: */
		Status status = Status.OK();

		// A missing folder counts as success, since the local state already matches the server.
		if (clientFile.exists()) {
			if (clientFile.isDirectory()) {
				// Only empty folders are deleted; a non-empty folder is kept and only a warning is
				// reported, so local content is never lost.
				if (Synchronizer.isEmptyFolder(clientFile)) {
					if (clientFile.delete()) {
						status = new StatusInfo(Messages
								.getString("success.deletelocalfolder"));
					} else
						status = new StatusError(Messages
								.getString("error.deletelocalfolder"), null);
				} else {
					status = new StatusWarning(Messages
							.getString("warning.deletelocalnonemptyfolder"));
				}
			} else
				status = new StatusError(Messages
						.getString("error.deletelocalfolder"), null);
		} else {
			status = new StatusInfo(Messages
					.getString("success.deletelocalfolder.notexists"));
		}
		// If the folder stays, it must stay registered in the new state under its old id, or it
		// would be seen as a new local folder.
		if (!status.succeeded()) {
			BscwId id = currentState
					.getFolderIdForPath(clientFile.toString());
			// An existing registration for this path is kept rather than overwritten.
			if (newState.getRegisteredFolderIdOrNull(clientFile.toString()) == null) {
				newState.registerFolder(clientFile.toString(), id, false);
			} // otherwise this is perfectly valid
		}
		indicator.progress(indicator.getStageSize());
		return status;
	}

	/**
	 * Returns the number of folders in the path of this change object. NOT
	 * including the destination folder.
	 * 
	 * @return the depth of this object in the directory structure
	 */
	public int getPathDepth(de.velledor.briefcase.Briefcase briefcase) {
		String primaryPath = clientFile.getPath();
		int[] indices = StringUtil.getAllIndeces(primaryPath,
				File.separator);
		return indices.length;
	}

	/**
	 * Handles the versions if applicable. To be overriden by each subclass
	 * handling a particular change.
	 * 
	 * @param indicator
	 *            the progresss indicator.
	 * @param briefcase
	 *            The briefcase object which itself defines the configuration.
	 */
	protected Status handleVersionsIfApplicable(Briefcase briefcase,
			ProgressIndicator indicator) {
		float oldStageSize = indicator.getStageSize();
		Status status = Status.OK();
		indicator.progress(oldStageSize);
		indicator.setStageSize(oldStageSize);
		return status;

	}

	/**
	 * This doesn't really register it. It just removes the register for it if
	 * this is registered
	 */
	public void handleVirtual(BaseState currentState, NewBaseState newState) { /*
																				 * TODO:
																				 * Virtual
																				 */
		BscwId id = currentState.getFolderIdForPath(clientFile.toString());
		// Registers the id again at the path the current state holds for it, rather than at
		// clientFile, with the last flag set to true.
		newState.registerFolder(currentState.getFolderPathForIdOrNull(id), id,
				true);
	}

	@Override
	/* (non-Javadoc)
	 * @see de.velledor.briefcase.sync.ChangeOnServer#getVersionsToDeleteOrToDownload(boolean)
	 */
	public ArrayList getVersionsToDeleteOrToDownload(boolean download) {
		return null;
	}

	@Override
	/* (non-Javadoc)
	 * @see de.velledor.briefcase.sync.ChangeOnServer#vrnChanged()
	 */
	public boolean vrnChanged() {
		return false;
	}
}
