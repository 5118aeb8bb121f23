/*
 * Change holds one SyncItem and works out what can be done with it by comparing each side's last
 * modification date with its last sync date. It builds a list of candidate Commands from a factory
 * and records a side code for each system. For appointments, a recurrence dry run can replace the
 * whole list with a single recurrence-conflict command. The command with the smallest priority
 * value becomes both the default and the selected command. A caller may then reselect by instance
 * or by name, and executeCurrentSelection runs the choice. Changes compare by their smallest
 * command priority, so they can be ordered in priority queues.
 */
package de.velledor.syncapplet.controller.commandmanager;

import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;

import de.velledor.client.objects.BSCWAppointment;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.Synchronizer;
import de.velledor.syncapplet.controller.commands.AbstractCommandFactory;
import de.velledor.syncapplet.controller.commands.Command;
import de.velledor.syncapplet.controller.commands.CommandConflictRecurrence;
import de.velledor.syncapplet.controller.commands.CommandNoAction;
import de.velledor.syncapplet.controller.commands.ConcreteContactCommandFactory;
import de.velledor.syncapplet.converters.AppointmentConverter;
import de.velledor.syncapplet.converters.CantConvertException;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookAppointment;
import de.velledor.syncapplet.syncstatemodel.SyncItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class Change implements Comparable<Change> {

	/**
	 * Side codes set in computeCommandsAndAddThemToTheCommandList. When the BSCW artifact is
	 * missing on a first sync, outlookSide becomes CREATED; when it vanished after a sync,
	 * bscwSide becomes DELETED. So a code marks the side whose state differs, not the side the
	 * command writes to.
	 */
	public static final int NOTHING = -2;
	public static final int DELETED = -1;
	public static final int CHANGED = 0;
	public static final int CREATED = 1;

	private int outlookSide = NOTHING;
	private int bscwSide = NOTHING;

	private SyncItem syncItem;
	private LinkedList<Command> commandList;

	private Command selectedCommand;
	private Command defaultCommand;

	/**
	 * If initialize is false, commandList stays null; setupDummyCommandList must run before any
	 * method that reads the list or the selection.
	 */
	public Change(SyncItem syncItem, Boolean initialize) {
		this.syncItem = syncItem;
		if (initialize)
			initializationOfCommandListAndSurroundings();
	}

	public Change(SyncItem syncItem) {
		this.syncItem = syncItem;
		initializationOfCommandListAndSurroundings();

	}

	/**
	 * The order matters. The no-action command is added before the recurrence checks, and those
	 * checks clear the list, so a failed check leaves only the recurrence command. The default is
	 * picked last, from the final list. If both checks fail, the second replaces the first one's
	 * command.
	 */
	private void initializationOfCommandListAndSurroundings() {
		this.commandList = new LinkedList<Command>();
		computeCommandsAndAddThemToTheCommandList();
		addNoActionCommandToTheCommandList();
		checkIfTransferToOutlookIsPossibleForAppointment();
		checkIfTransferToBSCWIsPossibleForAppointment();
		selectDefaultCommandWithHighestPriority();
		setSelectedCommandToDefaultCommand();

	}

	/**
	 * Always uses the contact factory, whatever the global factory is. It marks both sides CHANGED
	 * and skips the recurrence checks.
	 */
	public void setupDummyCommandList() {
		this.commandList = new LinkedList<Command>();
		AbstractCommandFactory factory = new ConcreteContactCommandFactory();
		this.commandList.add(factory.getCommandUpdateBSObject(this.syncItem));
		this.outlookSide = Change.CHANGED;
		this.commandList.add(factory.getCommandUpdateOLObject(this.syncItem));
		this.bscwSide = Change.CHANGED;
		addNoActionCommandToTheCommandList();
		selectDefaultCommandWithHighestPriority();
		setSelectedCommandToDefaultCommand();
	}

	private void computeCommandsAndAddThemToTheCommandList() {

		AbstractCommandFactory concreteFactory = AbstractCommandFactory
				.getConcreteFactory();

		// The four ifs are independent date tests. For example, Outlook modified at 10:05 after a
		// 10:00 sync while the BSCW dates are equal matches only the update-BSCW branch. If a
		// modification date lies before its sync date, no branch matches, and only the no-action
		// command added later remains.
		if (this.syncItem.checkIfBothItemsExist()) {
			// No Action
			if ((this.syncItem.lastBSCWModificationDate
					.equals(this.syncItem.lastBSCWSyncDate))
					&& (this.syncItem.lastOutlookModificationDate
							.equals(this.syncItem.lastOutlookSyncDate))) {
				// no action
				this.commandList.add(concreteFactory
						.getCommandNoAction(this.syncItem));
				this.outlookSide = Change.NOTHING;
				this.bscwSide = Change.NOTHING;
			}

			// Update notwendig Outlook->BSCW
			if ((this.syncItem.lastOutlookModificationDate
					.after(this.syncItem.lastOutlookSyncDate))
					&& (this.syncItem.lastBSCWModificationDate
							.equals(this.syncItem.lastBSCWSyncDate))) {
				this.commandList.add(concreteFactory
						.getCommandUpdateBSObject(this.syncItem));
				this.outlookSide = Change.CHANGED;
			}

			// Update notwendig BSCW->Outlook
			if ((this.syncItem.lastOutlookModificationDate
					.equals(this.syncItem.lastOutlookSyncDate))
					&& (this.syncItem.lastBSCWModificationDate
							.after(this.syncItem.lastBSCWSyncDate))) {
				this.commandList.add(concreteFactory
						.getCommandUpdateOLObject(this.syncItem));
				this.bscwSide = Change.CHANGED;
			}

			// Conflict, beide Seiten wurden geändert
			if ((this.syncItem.lastOutlookModificationDate
					.after(this.syncItem.lastOutlookSyncDate))
					&& (this.syncItem.lastBSCWModificationDate
							.after(this.syncItem.lastBSCWSyncDate))) {
				// mögliche Befehle: UpdateBSObject,UpdateOLObject
				this.commandList.add(concreteFactory
						.getCommandConflict(this.syncItem));
				// Hier kommen im Conflict die weiteren Commands hinein
				this.commandList.add(concreteFactory
						.getCommandUpdateBSObject(this.syncItem));
				this.commandList.add(concreteFactory
						.getCommandUpdateOLObject(this.syncItem));

				this.outlookSide = Change.CHANGED;
				this.bscwSide = Change.CHANGED;
			}

		} else {
			// Both sync dates are null, so the items were never synchronised. Whichever side lacks
			// the item gets a create command.
			if ((this.syncItem.lastBSCWSyncDate == null)
					&& this.syncItem.lastOutlookSyncDate == null) {
				// no synchronisations happened in the past
				// FIRST SYNC Actions
				if (this.syncItem.myBSCWArtifact == null) {
					this.commandList.add(concreteFactory
							.getCommandCreateBSObject(this.syncItem));
					this.outlookSide = Change.CREATED;
				}
				// Item exists on BSCW only, so it has to be created in Outlook
				if (this.syncItem.outlookItem == null) {
					this.commandList.add(concreteFactory
							.getCommandCreateOLObject(this.syncItem));
					this.bscwSide = Change.CREATED;
				}
			} else {
				// The BSCW artifact disappeared after an earlier sync. The user may recreate it on
				// BSCW or delete it in Outlook. A modified Outlook item also adds a conflict
				// command and marks outlookSide CHANGED.
				if ((this.syncItem.myBSCWArtifact == null)
						&& (this.syncItem.lastBSCWSyncDate != null)) {
					// if the Outlook item has not been changed -> offer to
					// delete it in Outlook, otherwise -> conflict command
					if (this.syncItem.lastOutlookSyncDate
							.equals(this.syncItem.lastOutlookModificationDate)) {
						// Outlook item has not been changed
						this.commandList.add(concreteFactory
								.getCommandCreateBSObject(this.syncItem));
						this.commandList.add(concreteFactory
								.getCommandDeleteOLObject(this.syncItem));
						this.bscwSide = Change.DELETED;
					} else {
						// Outlook task got changed. No automagic reaction,
						// special Command:

						this.commandList.add(concreteFactory
								.getCommandConflict(this.syncItem));

						this.commandList.add(concreteFactory
								.getCommandCreateBSObject(this.syncItem));

						this.commandList.add(concreteFactory
								.getCommandDeleteOLObject(this.syncItem));

						this.bscwSide = Change.DELETED;
						this.outlookSide = Change.CHANGED;
					}
				}

				// Mirror of the BSCW case: the Outlook item is gone after a sync, so the options
				// are to recreate it in Outlook or delete it on BSCW.
				if ((this.syncItem.outlookItem == null)
						&& (this.syncItem.lastOutlookSyncDate != null)) {
					// Idea: if it's not been changed -> delete, otherwise ->
					// Update Alert

					if (this.syncItem.lastBSCWSyncDate.equals(this.syncItem.lastBSCWModificationDate)) {
						
						this.commandList.add(concreteFactory
								.getCommandCreateOLObject(this.syncItem));
						this.commandList.add(concreteFactory
								.getCommandDeleteBSObject(this.syncItem));
						
						this.outlookSide = Change.DELETED;
					} else {
						// BSCW item got changed. No automagic reaction,
						// special Command:
						this.commandList.add(concreteFactory
								.getCommandConflict(this.syncItem));

						this.commandList.add(concreteFactory
								.getCommandCreateOLObject(this.syncItem));

						this.commandList.add(concreteFactory
								.getCommandDeleteBSObject(this.syncItem));
						this.outlookSide = Change.DELETED;
						this.bscwSide = Change.CHANGED;
					}

				}

			}
		}

	}

	private void checkIfTransferToOutlookIsPossibleForAppointment() {
		// look if there is an appointment, if not, do nothing
		if (this.syncItem.myBSCWArtifact != null
				&& this.syncItem.myBSCWArtifact instanceof BSCWAppointment) {

			Log.log(this, "Checking for appointment recurrences");
			boolean criticalError = false;
			String error = null;
			BSCWAppointment appointment = (BSCWAppointment) this.syncItem.myBSCWArtifact;
			// The converter is called with a null Outlook target and the flag true. Only whether
			// it throws CantConvertException matters; the exception's reason becomes the error
			// message.
			try {
				// dry run in order to catch the conversion exception
				AppointmentConverter
						.writeOutlookRecurrencesFromBSCWRecurrences(null,
								appointment, true);
			} catch (CantConvertException e) {
				criticalError = true;
				error = e.getReason();
			}

			// finally:
			if (criticalError) {
				Log
						.log(this,
								"Appointment is critical. We change the command to CommandConflictRecurrence!");
				// if CriticalError we create a special Command
				this.commandList.clear();

				// Because the list was just cleared, this command becomes the only option, so
				// hasOptions returns false and it is the default.
				CommandConflictRecurrence c = AbstractCommandFactory
						.getConcreteFactory().getCommandConflictRecurrence(
								this.syncItem);
				c.setErrorMessage(error);
				this.commandList.add(c);

			}

		}
	}

	/**
	 * Converts into a throwaway BSCWAppointment to check the Outlook recurrence. The dispatch is
	 * disposed whether or not the conversion succeeds.
	 */
	private void checkIfTransferToBSCWIsPossibleForAppointment() {
		if (this.syncItem.outlookItem != null
				&& this.syncItem.outlookItem instanceof LwOutlookAppointment) {

			boolean criticalError = false;
			String error = null;
			OutlookAppointment dummyAppointment = ((LwOutlookAppointment) this.syncItem.outlookItem)
					.getItem();
			try {
				BSCWAppointment dummyBSCW = new BSCWAppointment(null, null);
				AppointmentConverter
						.writeBSCWRecurrencesFromOutlookRecurrences(dummyBSCW,
								dummyAppointment);

			} catch (CantConvertException e) {
				criticalError = true;
				error = e.getReason();
			} finally {
				dummyAppointment.getDispatch().dispose();
			}

			// finally:
			if (criticalError) {
				Log
						.log(this,
								"Appointment is critical. We change the command to CommandConflictRecurrence!");
				// if CriticalError we create a special Command
				this.commandList.clear();

				// Same replacement as on the BSCW side. If both checks fail, this command and its
				// message replace the one added there.
				CommandConflictRecurrence c = AbstractCommandFactory
						.getConcreteFactory().getCommandConflictRecurrence(
								this.syncItem);
				c.setErrorMessage(error);
				this.commandList.add(c);
			}

		}
	}

	/**
	 * Scans for an existing CommandNoAction so that the unchanged-both-sides case, which already
	 * added one, does not get a duplicate.
	 */
	private void addNoActionCommandToTheCommandList() {
		boolean noActionCommandExists = false;
		for (Command c : this.commandList) {
			if (c instanceof CommandNoAction) {
				noActionCommandExists = true;
			}
		}
		if (noActionCommandExists == false) {
			Command c = AbstractCommandFactory.getConcreteFactory()
					.getCommandNoAction(this.syncItem);
			this.commandList.add(c);
		}

	}

	/**
	 * The strict comparison keeps the first command in list order on ties: priorities 3,1,1 select
	 * the second command. Both callers add a command just before this, so the list is never empty
	 * here and defaultCommand is always set.
	 */
	private void selectDefaultCommandWithHighestPriority() {
		int min_priority_value = Integer.MAX_VALUE;
		for (Command c : this.commandList) {
			if (c.getPriority() < min_priority_value) {
				min_priority_value = c.getPriority();
				this.defaultCommand = c;
			}

		}
	}

	private void setSelectedCommandToDefaultCommand() {
		this.selectedCommand = this.defaultCommand;

	}

	public Command getSelectedCommand() {
		return this.selectedCommand;
	}

	/**
	 * @return the command list
	 */
	public LinkedList<Command> getOptions() {
		return this.commandList;
	}

	/**
	 * Insertion sort into a fixed array by ascending priority value. An equal priority stops the
	 * scan, so later commands land before earlier ones with the same value. For list priorities
	 * A=2, B=1, C=2: after A the array is [A]; B goes to 0, giving [B,A]; C stops at index 1,
	 * giving [B,C,A].
	 */
	public Command[] getOptionsAsSortedArray() {

		Command[] sortedlist = new Command[this.commandList.size()];

		for (int i = 0; i < sortedlist.length; i++) {
			sortedlist[i] = null;
		}

		for (Command c : this.commandList) {
			int pos = 0;

			while ((sortedlist[pos] != null)
					&& (sortedlist[pos].getPriority() < c.getPriority()))
				pos++;

			for (int j = sortedlist.length - 2; j >= pos; j--) {
				sortedlist[j + 1] = sortedlist[j];
			}
			sortedlist[pos] = c;
		}
		return sortedlist;
	}

	/**
	 * More than one command means the user has a real choice; a change holding only a recurrence
	 * conflict has none.
	 */
	public boolean hasOptions() {
		if (this.commandList.size() > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Smallest priority value over all options, not the selected one's. It is recomputed on every
	 * call and is Integer.MAX_VALUE for an empty list.
	 */
	public int getPriority() {
		int min_priority_value = Integer.MAX_VALUE;
		for (Command c : this.commandList) {
			if (c.getPriority() < min_priority_value) {
				min_priority_value = c.getPriority();
			}

		}
		return min_priority_value;

	}

	/**
	 * Refreshes the shared main dialog table after each execution, so that dialog must exist
	 * before this is called.
	 */
	public int executeCurrentSelection() {
		Command c = getSelectedCommand();
		int result = c.execute();

		Synchronizer.mainDialog.updateTable();
		return result;

	}

	/**
	 * Orders by getPriority(), so changes whose best option has a smaller value come first in a
	 * PriorityQueue.
	 */
	public int compareTo(Change anotherchange) {
		if (this.getPriority() > anotherchange.getPriority()) {
			return 1;
		} else if (this.getPriority() < anotherchange.getPriority()) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Names are read through the selected command, so a selection must exist.
	 */
	public String toString() {
		String result = "";
		result += "Outlook name: "
				+ this.getSelectedCommand().getOutlookItemName() + "\n";
		result += "BSCW name: "
				+ this.getSelectedCommand().getBSCWArtifactName() + "\n";
		result += "Information about modification and sync times:\n";
		result += "lastBSCWSyncDate            "
				+ beautifyDate(this.syncItem.lastBSCWSyncDate) + "\n";
		result += "lastBSCWModificationDate    "
				+ beautifyDate(this.syncItem.lastBSCWModificationDate) + "\n";
		result += "lastOutlookSyncDate         "
				+ beautifyDate(this.syncItem.lastOutlookSyncDate) + "\n";
		result += "lastOutlookModificationDate "
				+ beautifyDate(this.syncItem.lastOutlookModificationDate)
				+ "\n";
		result += "\n";
		result += "\n";
		result += "Selected command: " + this.getSelectedCommand().getName()
				+ "\n";
		result += "All possible commands:\n";
		for (Command c : this.commandList) {
			result += c.toString();
			result += "\n";
		}
		return result;
	}

	/**
	 * A null date prints as "NULL". A new formatter is built on every call, so no SimpleDateFormat
	 * instance is shared between calls.
	 */
	private static String beautifyDate(Date date) {
		if (date == null) {
			return "NULL";
		} else {

			SimpleDateFormat simpledateformat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss:SSS Z");
			return simpledateformat.format(date);
		}
	}

	/**
	 * A null is logged but still stored.
	 */
	public void setSelectedCommand(Command selectedCommand) {
		if (selectedCommand == null) {
			Log.log(this, "command is null");
		}
		this.selectedCommand = selectedCommand;
	}

	/**
	 * Selects the first command whose name equals commandname. If nothing matches, including when
	 * commandname is null, the selection stays unchanged without notice.
	 */
	public void setSelectedCommand(String commandname) {

		for (Command c : this.commandList) {
			if (c.getName().equals(commandname)) {
				setSelectedCommand(c);
				break;
			}
		}

	}

	/**
	 * Compares by reference. Reselecting the default instance, directly or through its name,
	 * counts as unchanged again.
	 */
	public boolean commandChanged() {
		if (this.defaultCommand == this.selectedCommand) {
			return false;
		}
		return true;
	}

	public int getBscwSide() {
		return this.bscwSide;
	}

	public int getOutlookSide() {
		return this.outlookSide;
	}

	/**
	 * Reports the selected command's result; FilteredChanges counts these to tally successes and
	 * failures.
	 */
	public int getCommandResult() {
		return getSelectedCommand().getResult();
	}
}
