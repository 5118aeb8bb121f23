package de.velledor.briefcase.gui;

import de.velledor.briefcase.Messages;
import de.velledor.briefcase.sync.Change;
import de.velledor.briefcase.sync.ClientFileCreated;
import de.velledor.briefcase.sync.ClientFileModified;
import de.velledor.briefcase.sync.ClientFileRemoved;
import de.velledor.briefcase.sync.ClientFolderCreated;
import de.velledor.briefcase.sync.ClientFolderRemoved;
import de.velledor.briefcase.sync.Conflict;
import de.velledor.briefcase.sync.NoChange;
import de.velledor.briefcase.sync.ServerFileCreated;
import de.velledor.briefcase.sync.ServerFileDeleted;
import de.velledor.briefcase.sync.ServerFileModified;
import de.velledor.briefcase.sync.ServerFileMoved;
import de.velledor.briefcase.sync.ServerFolderCreated;
import de.velledor.briefcase.sync.ServerFolderMoved;
import de.velledor.briefcase.sync.ServerFolderRemoved;
import de.velledor.briefcase.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains information about the changes in one <b>top level folder (TLF).</b> On
 * the GUI this is one line of information.
 */
public class TLFChanges {

	File directory;

	Change[] changes;

	/** After the user has choosen an Command then we save the selected changes here. */
	private ArrayList<Change> selectedChanges = null;
	
	/** After the user has choosen an Command then we save the unselected changes here. */
	private ArrayList<Change> unSelectedChanges = null;

	/** The result of the changes preview, before any change will be done */
	String[] text = null;

	protected boolean newFolderOnTopLevel = false;

	protected boolean virtualResourceNameChanged = false;

	protected boolean anyConflict = false;

	private boolean localChanges = false;

	private boolean remoteChanges = false;

	protected boolean allowLocalChanges = true;

	protected boolean allowRemoteChanges = true;

	protected Command selectedCommand = null;
	
	/**
	 * User can uncheck "Synchronize server changes" or "Synchronize client changes"
	 * @return Return <code>true</code> when any of the synchronisation parts is not selected.
	 */
	public boolean syncRestrictionChanged() {
		if (!allowLocalChanges || !allowRemoteChanges) {
			// at least one restriction is done
			return true;
		}
		else 
			return false;
	}

	public boolean hasConflicts() {
		return anyConflict;
	}

	public boolean hasLocalChanges() {
		return localChanges;
	}

	protected void setLocalChanges(boolean b) {
		localChanges = b;
	}

	public boolean hasRemoteChanges() {
		return remoteChanges;
	}

	protected void setRemoteChanges(boolean b) {
		remoteChanges = b;
	}

	public String getPath() {
		return this.directory.getPath();
	}

	/**
	 * Builds the row state for one top level folder. The flags for new top level folders and
	 * changed virtual resource names are set here; local, remote and conflict flags are only set
	 * as a side effect of getChangesText, so they stay false when a new top level folder
	 * suppresses the preview.
	 */
	TLFChanges(File dir, Change[] changes, File rootDir) {
		this.directory = dir;
		this.changes = changes;
		Log.log("TLFChanges: #changes=" + changes.length + " for "
				+ dir.getName());
		for (int i = 0; i < changes.length; i++) {
			Change c = changes[i];
			// The class is matched by exact name, so a subclass of ClientFolderCreated is not
			// treated as a new folder here.
			if (c.getClass().getName().equals(
					ClientFolderCreated.class.getName())) {
				// determine if new folder is top-level or not
				if (((ClientFolderCreated) c).getFileOrNull().getParentFile()
						.equals(rootDir)) {
					newFolderOnTopLevel = true;
				}
			}
			if (c.vrnChanged()) {
				virtualResourceNameChanged = true;
			}
		}
		// A new folder directly under the root replaces the whole preview with an error message
		// split into one entry per line.
		if (newFolderOnTopLevel) {
			this.text = splitToMultipleLines(Messages.getString(
					"error.createfoldersinroot", new String[] { dir.getPath() }));
		} else {
			updatePreviewInformation(changes);
		}
	}

	/** When the changes (that will be synchronized) change then we update the description. */
	private void updatePreviewInformation(Change[] changesSelected) {
		// getChangesText also sets the local, remote and conflict flags, so this call must run
		// before getPossibleCommands is asked.
		this.text = getChangesText(changesSelected);
		// If all elements of text[] are null, there are no changes, show this
		// message in the table instead of just an empty row
		boolean allEmpty = true;
		for (int i = 0; i < text.length; i++) {
			if (text[i] != null) {
				allEmpty = false;
				break;
			}
		}
		// getChangesText always returns eight entries, all null when nothing counts, so an empty
		// array never reaches this check.
		if (allEmpty){
			this.text = new String[] { Messages
					.getString("previewandresultrow.nochanges") };
		}
	}

	public void setSelectedCommand(Command theCommand) {
		setSelectedCommand(theCommand, true);
	}
	
	/** Set the synchronisation direction. */
	public void setSelectedCommand(Command theCommand, boolean withUpdatePreviewInformation) {
		this.selectedCommand = theCommand;

		// Both flags are reset first so that ALL and INFO, which fall to the default branch, allow
		// both directions.
		allowLocalChanges = true;
		allowRemoteChanges = true;

		switch (theCommand) {
		case SKIP:
			allowLocalChanges = false;
			allowRemoteChanges = false;
			break;
		case LOCAL:
			allowLocalChanges = true;
			allowRemoteChanges = false;
			break;
		case REMOTE:
			allowLocalChanges = false;
			allowRemoteChanges = true;
			break;
		default:
			break;
		}
		
		// recompute the selected changes and refresh the preview text
		if (withUpdatePreviewInformation) {
			Change[] changesSelected;
			computeSelectedChanges();
			// A null selection means SKIP, which previews as "no changes".
			if (this.selectedChanges == null) {
				changesSelected = new Change[0];
			} else {
				changesSelected = new Change[this.selectedChanges.size()];
				this.selectedChanges.toArray(changesSelected);
			}
			updatePreviewInformation(changesSelected);
		}
	}

	/**
	 * Get the selected Command.
	 * @return the selected Command. If null then ALL is selected or if ALL is not allowed 
	 * then the first allowed Command.
	 * @see Command
	 */
	public Command getSelectedCommand() {
		// Falls back to ALL when offered, otherwise the first possible command, which is INFO or
		// LOCAL/REMOTE; the list is never empty.
		if (selectedCommand != null)
			return selectedCommand;
		// return the first entry of possible commands
		List<Command> possibleCommands = getPossibleCommands();
		if (possibleCommands.contains(Command.ALL)) {
			return Command.ALL;
		} else {
			return possibleCommands.get(0);
		}
	}

	/**
	 * Get the possible Commands.
	 * 
	 * @return the possible selections for the user depending on whether any conflict exists and on
	 * allowance of Local / Remote / All changes.
	 * @see Command
	 */
	public List<Command> getPossibleCommands() {
		ArrayList<Command> possibleCommands = new ArrayList<Command>();
		boolean all = false;
		if (this.newFolderOnTopLevel) {
			// create new folder on top-level
			// show info instead of combo-box
			possibleCommands.add(Command.INFO);
			return possibleCommands;
		}
		// Without conflicts, LOCAL and REMOTE are only offered for the directions that actually
		// have changes.
		if (!hasConflicts()) {
			// check whether there are any changes
			if ((!hasLocalChanges() && !hasRemoteChanges())) {
				// no activity, only show info
				possibleCommands.add(Command.INFO);
				return possibleCommands;
			}
			// user must synchronize either local or remote changes
			if (hasLocalChanges()) {
				possibleCommands.add(Command.LOCAL);
			}
			if (hasRemoteChanges()) {
				possibleCommands.add(Command.REMOTE);
			}
		} else {
			// there is at least one conflict
			all = true;
		}
		// Both directions present, so ALL is offered as a combined choice.
		if (possibleCommands.size() == 2) {
			// allow all changes because both local and remote changes
			all = true;
		}
		if (all) {
			// allow all changes
			possibleCommands.add(0, Command.ALL);
		}
		// SKIP is offered whenever a real choice exists, but not with INFO, which returns early
		// above.
		possibleCommands.add(Command.SKIP);
		return possibleCommands;
	}

	public boolean hasOptions() {
		return hasConflicts() || hasLocalChanges() || hasRemoteChanges();
	}

	private String[] splitToMultipleLines(String folderNameCreationOnRootDir) {
		return folderNameCreationOnRootDir.split("\n");
	}

	/**
	 * The result of the preview and the results- column in the table.
	 */
	private String[] getChangesText(Change[] ch) {

		String[] text;
		int localDocDeletions = 0;
		int localFolderDeletions = 0;
		int localDocUploads = 0;
		int localDocDownloads = 0;
		int remoteFolderCreations = 0;
		int localFolderCreations = 0;
		int conflicts = 0;
		int notChanged = 0;
		int unhandled = 0;

		StringBuffer unhandledClasses = new StringBuffer();

		// Each change is counted in exactly one category; unknown types are listed by class name
		// rather than dropped.
		for (int i = 0; i < ch.length; i++) {
			Change c = ch[i];

			if (c instanceof NoChange) {
				notChanged++;
			}

			else if (c instanceof ServerFileDeleted) {
				localDocDeletions++;
				setLocalChanges(true);
			} else if (c instanceof ServerFolderRemoved) {
				localFolderDeletions++;
				setLocalChanges(true);
			} else if (c instanceof ServerFileCreated
					|| c instanceof ServerFileModified
					|| c instanceof ServerFileMoved
					|| c instanceof ClientFileRemoved) {
				// A removed client file is restored by downloading it again, so it counts as a
				// local change.
				localDocDownloads++;
				setLocalChanges(true);
			} else if (c instanceof ServerFolderCreated
					|| c instanceof ServerFolderMoved
					|| c instanceof ClientFolderRemoved) {
				localFolderCreations++;
				setLocalChanges(true);
			} else if (c instanceof Conflict) {
				conflicts++;
				setLocalChanges(true);
				setRemoteChanges(true);
				anyConflict = true;
			}

			else if (c instanceof ClientFileCreated
					|| c instanceof ClientFileModified) {

				localDocUploads++;
				setRemoteChanges(true);
			} else if (c instanceof ClientFolderCreated) {
				remoteFolderCreations++;
				setRemoteChanges(true);
			} else {
				if (unhandledClasses.length() > 0)
					unhandledClasses.append(", ");
				unhandledClasses.append(c.getClass().getName());
				unhandled++;
			}

			// Versions to download or delete are added on top of the per-change counts, so one
			// change can add more than one to these totals.
			ArrayList<?> toDownload = c.getVersionsToDeleteOrToDownload(true);
			if (toDownload != null)
				localDocDownloads = localDocDownloads + toDownload.size();
			ArrayList<?> toDelete = c.getVersionsToDeleteOrToDownload(false);
			if (toDelete != null)
				localDocDeletions = localDocDeletions + toDelete.size();

		}

		// Version counts can make these totals positive for changes that did not set the local
		// flag above.
		if (localDocDeletions > 0 || localFolderDeletions > 0
				|| localDocDownloads > 0) {
			setLocalChanges(true);
		}

		// The order of entries fixes the order of lines in the preview; null entries are skipped
		// by getInfo.
		text = new String[] {
				localDocDeletions > 0 ? Messages.getString(
						"previewandresultrow.localdocdeletion", new String[] { localDocDeletions + "" }) : null,
				localFolderDeletions > 0 ? Messages.getString(
						"previewandresultrow.localfolderdeletion", new String[] { localFolderDeletions + "" })
						: null,
				localDocUploads > 0 ? Messages.getString(
						"previewandresultrow.putdoctoserver", new String[] { localDocUploads + "" })
						: null,
						localDocDownloads > 0 ? Messages.getString(
								"previewandresultrow.downloaddocsfromserver",
								new String[] { localDocDownloads + "" })
						: null,
				remoteFolderCreations > 0 ? Messages.getString(
						"previewandresultrow.createfolderonserver", new String[] { remoteFolderCreations + "" })
						: null,
				localFolderCreations > 0 ? Messages.getString(
						"previewandresultrow.createlocalfolder", new String[] { localFolderCreations + "" }) : null,
				conflicts > 0 ? Messages.getString(
						"previewandresultrow.conflicts", new String[] { conflicts + "" }) : null,
						unhandled > 0 ? unhandled + " "	+ Messages.getString(
								"previewandresultrow.unhandled") + " " + unhandledClasses.toString() : null };
		return text;
	}

	public String toString() {
		return "TLFChanges on dir=" + this.directory.getName() + " localChanges=" + hasLocalChanges() 
		+ " remoteChanges=" + hasRemoteChanges() + " isNewFolderOnTopLevel:" + newFolderOnTopLevel;
	}

	public String getInfo() {
		// A single entry is returned as is, which covers the "no changes" message and a one-line
		// error.
		if (this.text.length == 1) {
			return this.text[0];
		} else {
			StringBuilder sb = new StringBuilder();
			String nl = "";
			for (int i = 0; i < this.text.length; i++) {
				if (this.text[i] != null) {
					sb.append(nl).append(this.text[i]);
					nl = "\n";
				}
			}
			return sb.toString();
		}
	}

	public ArrayList<Change> getSelectedChanges() {
		return selectedChanges;
	}

	public ArrayList<Change> getUnSelectedChanges() {
		return unSelectedChanges;
	}
	
	/**
	 * For the synchronisation we need the list of Changes, the depend on the chosen synchronisationCommand.
	 */
	public void computeSelectedChanges() {
		Log.log("getSelectedChanges() for path '" + getPath() + " => selectedCommand=" + this.selectedCommand);
		Command theCommand = getSelectedCommand();
		// Calls setSelectedCommand without a preview update, because that update calls back into
		// this method.
		assert theCommand != null : "The Command cannot be NULL";
		setSelectedCommand(theCommand, false);
		
		Log.log("getSelectedChanges() theCommand=" + theCommand + " => allowLocalChanges="
				+ allowLocalChanges + " allowRemoteChanges="
				+ allowRemoteChanges);
		if (theCommand.equals(Command.SKIP)) {
			Log.log("getSelectedChanges() for path '" + getPath() + " => Skipp All.");
			// Callers must treat a null selected list as "skip all" and a null unselected list as
			// "take all".
			selectedChanges = null; // NULL stands on "Skip all"
			unSelectedChanges = new ArrayList<Change>(Arrays.asList(changes));
			return;
		}
		if (theCommand.equals(Command.ALL)) {
			Log.log("getSelectedChanges() for path '" + getPath() + " => Take All.");
			selectedChanges = new ArrayList<Change>(Arrays.asList(changes));
			unSelectedChanges = null; // NULL stands on "Take All"
			return;
		}
		unSelectedChanges = new ArrayList<Change>();
		selectedChanges = new ArrayList<Change>();
		for (int i = 0; i < changes.length; i++) {
			Change change = changes[i];
			// NoChange and Conflict entries stay selected for LOCAL and REMOTE alike.
			if (change instanceof NoChange || change instanceof Conflict) {
				// add always NoChanges and Conflicts
				selectedChanges.add(change);
			}
			else if (change instanceof ServerFileCreated
					|| change instanceof ServerFileModified
					|| change instanceof ServerFileMoved
					|| change instanceof ClientFileRemoved
					|| change instanceof ClientFolderRemoved
					|| change instanceof ServerFileDeleted
					|| change instanceof ServerFolderCreated
					|| change instanceof ServerFolderMoved
					|| change instanceof ServerFolderRemoved) {
				if (allowLocalChanges) {
					selectedChanges.add(change);
				} else {
					// it would not be synchronized
					unSelectedChanges.add(change);
				}
			} else if (change instanceof ClientFileCreated
					|| change instanceof ClientFileModified
					|| change instanceof ClientFolderCreated) { 
				if (allowRemoteChanges) {
					selectedChanges.add(change);
				} else {
					// it would not be synchronized
					unSelectedChanges.add(change);
				}
			} else {
				// Change types not listed above are always selected, whatever the direction.
				selectedChanges.add(change);
			}
		}
	}

}
