/*
 * Contact counterpart of the appointment factory: each create and update request yields the
 * contact-specific command for the given sync item. Recurrence conflicts get the same
 * CommandConflictRecurrence class as appointments, with no contact-specific variant.
 */
package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.syncstatemodel.SyncItem;

public class ConcreteContactCommandFactory extends AbstractCommandFactory {

	 @Override
	 public CommandCreateBSObject getCommandCreateBSObject(SyncItem syncItem){
			return new CommandCreateBSContact(syncItem);
		}
	    
	 @Override
	 public CommandCreateOLObject getCommandCreateOLObject(SyncItem syncItem){
			return new CommandCreateOLContact(syncItem);
		}
	    
	 @Override
	 public CommandUpdateBSObject getCommandUpdateBSObject(SyncItem syncItem){
			return new CommandUpdateBSContact(syncItem);
		}
	    
	 @Override
	 public CommandUpdateOLObject getCommandUpdateOLObject(SyncItem syncItem){
			return new CommandUpdateOLContact(syncItem);
		}
	    
	 @Override
	 public CommandConflictRecurrence getCommandConflictRecurrence(SyncItem syncItem){
			return new CommandConflictRecurrence(syncItem);
		}	
}
