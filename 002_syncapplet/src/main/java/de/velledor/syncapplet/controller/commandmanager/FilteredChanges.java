package de.velledor.syncapplet.controller.commandmanager;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.Synchronizer;
import de.velledor.syncapplet.controller.commands.Command;
import de.velledor.syncapplet.controller.commands.CommandConflict;
import de.velledor.syncapplet.controller.commands.CommandConflictRecurrence;
import de.velledor.syncapplet.controller.commands.CommandCreateBSObject;
import de.velledor.syncapplet.controller.commands.CommandCreateOLObject;
import de.velledor.syncapplet.controller.commands.CommandDeleteBSObject;
import de.velledor.syncapplet.controller.commands.CommandDeleteOLObject;
import de.velledor.syncapplet.controller.commands.CommandNoAction;
import de.velledor.syncapplet.controller.commands.CommandUpdateBSObject;
import de.velledor.syncapplet.controller.commands.CommandUpdateOLObject;
import de.velledor.syncapplet.resource.Messages;

import java.util.Iterator;
import java.util.PriorityQueue;

import javax.swing.JProgressBar;

/**
 * Holds every change and a second queue with only those that pass the four type filters. The
 * filtered queue and its sorted array are rebuilt whenever a change or filter is added or
 * switched.
 */
public class FilteredChanges {

	/**
	 * This Object works like a priority Queue and in addition to that provides
	 * us with filtering mechanisms for the changes.
	 */

	private boolean addOrUpdateBSCW = true;
	private boolean addOrUpdateOutlook = true;
	private boolean deleteOnOutlook = true;
	private boolean deleteOnBSCW = true;
	private PriorityQueue<Change> pq_changes;
	private PriorityQueue<Change> pq_filteredchanges;
	private int currentExecutedChange;

	// cached result of getSortedFilteredChangeArray
	private Change[] localComputedSortedChangeArray = null;

	public FilteredChanges() {
		this.pq_changes = new PriorityQueue<Change>();
		createFilteredQueue();

	}

	public void add(Change c) {
		add(c, true);
	}

	/**
	 * Passing false lets a caller add many changes and rebuild the filtered queue once at the end
	 * with createFilteredQueue().
	 */
	public void add(Change c, boolean renewFilters) {
		this.pq_changes.add(c);
		if (renewFilters)
			createFilteredQueue();
	}

	/**
	 * @param addOrUpdateBSCW
	 *            the addOrUpdateBSCW to set
	 */
	public void setAddOrUpdateBSCW(boolean addOrUpdateBSCW) {
		this.addOrUpdateBSCW = addOrUpdateBSCW;
		createFilteredQueue();
	}

	/**
	 * @param addOrUpdateOutlook
	 *            the addOrUpdateOutlook to set
	 */
	public void setAddOrUpdateOutlook(boolean addOrUpdateOutlook) {
		this.addOrUpdateOutlook = addOrUpdateOutlook;
		createFilteredQueue();
	}

	/**
	 * @param deleteOnBSCW
	 *            the deleteOnBSCW to set
	 */
	public void setDeleteOnBSCW(boolean deleteOnBSCW) {
		this.deleteOnBSCW = deleteOnBSCW;
		createFilteredQueue();
	}

	/**
	 * @param deleteOnOutlook
	 *            the deleteOnOutlook to set
	 */
	public void setDeleteOnOutlook(boolean deleteOnOutlook) {
		this.deleteOnOutlook = deleteOnOutlook;
		createFilteredQueue();
	}

	/**
	 * Rebuilding also drops the cached sorted array. Otherwise index lookups would return changes
	 * from an earlier filter.
	 */
	public void createFilteredQueue() {

		// invalidate the cached sorted array
		this.localComputedSortedChangeArray = null;

		this.pq_filteredchanges = new PriorityQueue<Change>();
		for (Change c : this.pq_changes) {

			// first check if the default actions for the queue filtering are
			// changed in any way,
			// because then it has to be displayed in any case
			if (c.commandChanged()) {
				// A change the user reselected is always kept, so that a filter never hides a
				// manual decision.
				this.pq_filteredchanges.add(c);
			} else {
				if (c.getSelectedCommand() instanceof CommandConflict
						|| c.getSelectedCommand() instanceof CommandConflictRecurrence) // if
																						// conflict
				{
					// conflicts must always be in the queue because otherwise
					// there is no way back
					// seems to be logic that everything which needs no action
					// is not displayed.
					this.pq_filteredchanges.add(c);
				} else if (this.addOrUpdateBSCW && !(c.getSelectedCommand() instanceof CommandDeleteBSObject)
						&& (c.getSelectedCommand() instanceof CommandCreateBSObject || c
								.getSelectedCommand() instanceof CommandUpdateBSObject)) { // add
																							// or
																							// update
																							// on
																							// BSCW
					this.pq_filteredchanges.add(c);
				} else if (this.addOrUpdateOutlook
						&& (c.getSelectedCommand() instanceof CommandCreateOLObject || c
								.getSelectedCommand() instanceof CommandUpdateOLObject)) { // add
																							// or
																							// update
																							// on
																							// Outlook
					this.pq_filteredchanges.add(c);
				} else if (this.deleteOnBSCW
						&& c.getSelectedCommand() instanceof CommandDeleteBSObject) { // delete
																						// on
																						// BSCW
					this.pq_filteredchanges.add(c);
				} else if (this.deleteOnOutlook
						&& c.getSelectedCommand() instanceof CommandDeleteOLObject) { // delete
																						// on
																						// Outlook
					this.pq_filteredchanges.add(c);
				}
			}
		}
	}

	/**
	 * Shows the number of changes needing action next to the number passing the filters. The two
	 * can differ, because filters hide some changes and conflicts always stay.
	 */
	public String getInfo() {
		return Messages.getString("FilteredChanges.infoString1") //$NON-NLS-1$
				+ sizeWithoutNoActionChanges()
				+ Messages.getString("FilteredChanges.infoString2") //$NON-NLS-1$
				+ this.pq_filteredchanges.size()
				+ Messages.getString("FilteredChanges.infoString3"); //$NON-NLS-1$
	}

	/**
	 * Counts every change in the full queue except those still on their default NoAction.
	 */
	public int sizeWithoutNoActionChanges() {
		int size = 0;

		Log.log(this, "Computing size without the NoAction-changes");
		for (Change c : this.pq_changes) {
			if ((c.getSelectedCommand() instanceof CommandNoAction)
					&& !c.commandChanged()) {
				// no size if the CommandNoAction is still selected, but not,
				// if not.
			} else {
				size++;
			}
		}
		return size;
	}

	public void executeActive() {
		executeActive(null);
	}

	/**
	 * The progress maximum is the filtered size, and the value is set before each change. The bar
	 * therefore never reaches the maximum inside this loop.
	 */
	public void executeActive(JProgressBar progress) {
		if (progress != null) {
			progress.setIndeterminate(false);
			progress.setMaximum(this.pq_filteredchanges.size());
		}

		Change[] sorted_changes = getSortedFilteredChangeArray();
		for (int i = 0; i < sorted_changes.length; i++) {
			// After a stop request the remaining iterations run but do nothing, so
			// currentExecutedChange keeps the index of the last executed change.
			if (Synchronizer.requestToStop == false) {
				if (OutlookSyncApplet.isShuttingDown() == false) {

					Change c = sorted_changes[i];

					if (progress != null) {
						progress.setValue(i);
					}

					this.currentExecutedChange = i;

					c.executeCurrentSelection();

				} else {
					Log
							.log(this,
									"Not excecuting current sheduled command because"
											+ " application is shutting down.");
				}
			} else {
				continue;
			}
		}
	}

	public Change getChangeAtIndex(int i) {
		return getSortedFilteredChangeArray()[i];
	}

	/**
	 * A PriorityQueue iterator does not give priority order, so the array is sorted here with the
	 * same stable insertion sort as in Change. It is cached until the next rebuild, so that
	 * indices stay stable between calls.
	 */
	private Change[] getSortedFilteredChangeArray() {

		if (this.localComputedSortedChangeArray != null) {
			return this.localComputedSortedChangeArray;
		}

		Log.log(this, "computing sorted filtered change array");

		Change[] sortedlist = new Change[this.pq_filteredchanges.size()];

		for (int i = 0; i < sortedlist.length; i++) {
			sortedlist[i] = null;
		}

		for (Change c : this.pq_filteredchanges) {
			int pos = 0;

			while ((sortedlist[pos] != null)
					&& (sortedlist[pos].getPriority() < c.getPriority()))
				pos++;

			for (int j = sortedlist.length - 2; j >= pos; j--) {
				sortedlist[j + 1] = sortedlist[j];
			}
			sortedlist[pos] = c;
		}
		this.localComputedSortedChangeArray = sortedlist;

		return sortedlist;
	}

	public int sizeFiltered() {
		return this.pq_filteredchanges.size();
	}

	/**
	 * Do not use this method except you want to do a lot of debugging...
	 * Elements are not in the expected order...
	 */

	@SuppressWarnings("unchecked")
	public void printDebugString() {

		Iterator it = this.pq_filteredchanges.iterator();
		while (it.hasNext()) {
			Change c = (Change) it.next();
			Log.log(this, c.toString());

			if (it.hasNext()) {
				Log
						.log(this,
								"\nooooooooooooooooooo Next Change ooooooooooooooooooooooooooooooooooooooooooooooooooooooo"
										+ "\n\n");
			}
		}
	}

	public int getCurrentExecutedChange() {
		return this.currentExecutedChange;
	}

	/*
	 * Counts the changes whose command has been executed successfully.
	 */
	public int getSuccessfullyExecutedCommands() {
		int ctr = 0;

		Change[] currentChangesArray = getSortedFilteredChangeArray();
		for (int i = 0; i < currentChangesArray.length; i++) {
			// SUCCESSFULL counts as success here, and FAILED or WILL_FAIL as failure below. Any
			// other result is counted in neither.
			if (currentChangesArray[i].getCommandResult() == Command.SUCCESSFULL) {
				ctr++;
			}
		}
		return ctr;
	}

	/*
	 * Counts the changes whose command could not be executed successfully.
	 */
	public int getFailedCommands() {
		int ctr = 0;

		Change[] currentChangesArray = getSortedFilteredChangeArray();
		for (int i = 0; i < currentChangesArray.length; i++) {
			if (currentChangesArray[i].getCommandResult() == Command.WILL_FAIL
					|| currentChangesArray[i].getCommandResult() == Command.FAILED) {
				ctr++;
			}
		}
		return ctr;
	}

}
