/*
 * Abstract base for commands that write BSCW data into Outlook, supplying priority 60 and the
 * to-Outlook icon; each subclass provides execute.
 */
package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

public abstract class CommandUpdateOLObject extends Command{
	
	protected CommandUpdateOLObject(SyncItem syncItem) {
		super(syncItem);
	}

	@Override
	public int getPriority() {
		return 60;
	}

	@Override
	public ImageIcon getIcon() {
		return Icons.getIconByName("tooutlook.png");
	}

}
