package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

public class CommandConflict extends Command{

	
	/**
	 * CommandConflict marks a SyncItem whose Outlook and BSCW items are in a
	 * conflict that can not be resolved automatically.
	 * It is created in the WILL_FAIL state, so executing it never changes anything.
	 */	
	
	
	protected CommandConflict(SyncItem s) {
		super(s);
		// The result is set after super, so the command starts as WILL_FAIL and execute returns it
		// without doing anything.
		result=WILL_FAIL;		
		errormessage=Messages.getString("CommandConflict.conflictNotResolvable");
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
		return Messages.getString("CommandConflict.Conflict");
	}
	
	
	
	/**
	 * @return 1
	 */
	public int getPriority(){
		// Priority 1 is the most urgent, so unresolvable conflicts sort ahead of every other
		// command.
		return 1;
		}

	public ImageIcon getIcon(){
		return Icons.getIconByName("conflict.png");
		}
	
	public String getInfo(){
		String s=this.getName();
		s=s+": ";
		s=s+syncItem.getBSCWArtifactName();
		s=s+this.getErrormessage();
		return s;
	}

}
