package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.syncstatemodel.SyncItem;

/**
 * AbstractFactory for making commands.
 * <br>
 * Its only purpose is to provide the concreteFactory, that is chosen according to
 * the usage mode.
 * The other methods are overwritten in the ConcreteFactory for the current usage mode.
 * 
 * 
 */
public abstract class AbstractCommandFactory {

//==================== conccrete factories: ===================================
	/**
	 * Get a concrete Factory according to the current usage mode.
	 * 
	 */
	public static AbstractCommandFactory getConcreteFactory(){
		// A new factory is built on every call, so the usage mode is read each time and a mode
		// change takes effect on the next call.
		AbstractCommandFactory cf=null;
		if (OutlookSyncApplet.getUsagemode()==OutlookSyncApplet.CONTACTS)
			cf = new ConcreteContactCommandFactory();
		else
			cf = new ConcreteAppointmentCommandFactory();
		return cf;
	}
//==================== methods to be used: ===================================

	abstract public CommandCreateOLObject getCommandCreateOLObject(SyncItem s);
	
	abstract public CommandCreateBSObject getCommandCreateBSObject(SyncItem s);
	
	abstract public CommandUpdateOLObject getCommandUpdateOLObject(SyncItem s);
	
	abstract public CommandUpdateBSObject getCommandUpdateBSObject(SyncItem s);
	
	/**
	 * Deleting, no-action and conflict commands are the same for contacts and appointments, so
	 * only these have shared implementations here.
	 */
	public CommandDeleteBSObject getCommandDeleteBSObject(SyncItem s) {
		return new CommandDeleteBSObject(s);
	}

	public CommandDeleteOLObject getCommandDeleteOLObject(SyncItem s) {
		return new CommandDeleteOLObject(s);
	}
	public CommandNoAction getCommandNoAction(SyncItem s) {
		return new CommandNoAction(s);
	}
	
	public CommandConflict getCommandConflict(SyncItem s) {
		return new CommandConflict(s);
	}
	
	/**
	 * Each usage mode supplies its own recurrence-conflict command, even one that does not use
	 * recurrence.
	 */
	abstract public CommandConflictRecurrence getCommandConflictRecurrence(SyncItem s);
}
