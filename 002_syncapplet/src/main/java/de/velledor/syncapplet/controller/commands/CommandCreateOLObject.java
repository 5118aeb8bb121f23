package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

/**
 * A command that is used to create an outlook object from a bscw object. 
 * 
 * 
 */
public abstract class CommandCreateOLObject extends Command{

	
	protected CommandCreateOLObject(SyncItem s) {
		super(s);
	}
	
	
	/**
	 * @return 40
	 */
	public int getPriority(){
		// Outlook creates rank after BSCW creates (30), because a lower number means a higher
		// priority.
		return 40;
	}
	
	public ImageIcon getIcon(){
		return Icons.getIconByName("tooutlooknew.png");
	}
	
	
	
}
