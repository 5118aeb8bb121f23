package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

public class CommandConflictRecurrence extends Command{

	
	/**
	 * CommandConflictReccurence there is a conflict concerning a recurrent item. 
	 * (Apointment). 
	 * 
	 * A user decision is required.
	 * It is created in the WILL_FAIL state, so executing it never changes anything.
	 */	
	
	protected CommandConflictRecurrence(SyncItem s) {
		super(s);
		// This is created already failed, so execution is a no-op until a user decision replaces
		// the command.
		result=WILL_FAIL;		
		errormessage=Messages.getString("CommandConflictRecurrence.errorMessage");
	}

	public int execute(){
			

		if (alreadyFailed()) return result;
		else {
			//nothing to do.
			
			return result;
		}
	}
	
	
	/**
	 * @return the localized name of this command
	 */
	public String getName(){	
		return Messages.getString("CommandConflictRecurrence.name");
	}
	
	
	
	/**
	 * @return 2
	 */
	public int getPriority(){
		// This ranks just after plain conflicts (1) and ahead of create commands (30 and 40).
		return 2;
		}

	public ImageIcon getIcon(){
		return Icons.getIconByName("conflictrecurrence.png");
		}
	
	public String getInfo(){
		String s=this.getName();
		s=s+": ";
		// A recurrent item may exist only in Outlook, so the Outlook name is the fallback when
		// there is no BSCW name.
		if (syncItem.getBSCWArtifactName()!=null)
			s=s+syncItem.getBSCWArtifactName();
		else
			s=s+syncItem.getOutlookItemName();
		s=s+this.getErrormessage();
		return s;
	}

	/**
	 * This lets the creator replace the generic recurrence message with a more specific reason.
	 */
	public void setErrorMessage(String message) {
		errormessage= message;
	}

}
