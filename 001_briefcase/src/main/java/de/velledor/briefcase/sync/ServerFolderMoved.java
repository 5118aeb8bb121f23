package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.StringUtil;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

/**
 * This class represents the case that a folder was moved (or renamed) on the
 * server side.
 * 
 */
public class ServerFolderMoved extends ChangeOnServer implements
		FolderLaterChange {
	/**
	 * This field contains the information on the <b>old</b> client path of this
	 * folder.
	 */
	private File clientFile;

	/**
	 * Constructor.
	 * 
	 * @param inOldClientFile
	 *            the File of the <b>old</b> position of this file on the client
	 *            side.
	 * @param inArtifact
	 *            the Artifact representing the object on the server
	 */
	public ServerFolderMoved(File inOldClientFile, Artifact inArtifact) {
		super(inArtifact);
		clientFile = inOldClientFile;
		// takes the old folder for linking since the new folder may not be
		// registered
		// yet and therefore not known by user!
		fileToLinkTo = inOldClientFile;
	}

	/**
	 * Returns the old local file corresponding to this briefcase object being
	 * <b>moved</b> on the server.
	 * 
	 * @return the file which corresponds to this briefcase object or null if it
	 *         currently doesn't exist.
	 */
	public File getFileOrNull() {
		return clientFile;
	}

	/**
	 * This method makes the corresponding change on the file system to preserve
	 * the consistency with the server. Since moving the greater part of the
	 * work should be done later, the only thing done here is deleting the old
	 * file on the client side.
	 * 
	 * @param briefcase
	 *            The target briefcase for updating
	 * @param indicator
	 *            The progress indicator for the user interface
	 * @return The status of this operation.
	 */
	protected Status doHandle(Briefcase briefcase, BaseState currentState,
			NewBaseState newState, ProgressIndicator indicator) {
		// A move is first handled as a removal of the old local folder; the new location is
		// created by a later change.
		Status status = (new ServerFolderRemoved(clientFile)).doHandle(
				briefcase, currentState, newState, indicator);
		// The info note comes first, so the removal status is merged onto it.
		return Status.merge(new StatusInfo(Messages
				.getString("info.deletemovedfolder")), status);
	}

	/**
	 * Returns the number of folders in the primaryPath of this change object.
	 * NOT including the destination folder.
	 * 
	 * @return the depth of the <b>old</b> primaryPath of this object in the directory
	 *         structure.
	 */
	public int getPathDepth(de.velledor.briefcase.Briefcase briefcase) {
		// Depth comes from the old client path, so folders are ordered by where they were, not
		// where they move to.
		String primaryPath = clientFile.getPath();
		// For example "a/b/c" on a system using '/' gives two separators and depth 2.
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

	public void handleVirtual(BaseState currentState, NewBaseState newState) { /*
																				 * TODO:
																				 * Virtual
																				 */
		BscwId id = serverFile.getId();
		// Re-registers the server id at the path the current state already holds for it. The path
		// lookup may return null.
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
