package de.velledor.syncapplet.controller.commands;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

/**
 * Base for commands that change BSCW; a missing edit right makes every subclass fail with WILL_FAIL
 * before execute runs.
 */
public abstract class CommandUpdateBSObject extends CommandCreateBSObject {
	
	protected CommandUpdateBSObject(SyncItem syncItem) {
		super(syncItem);
		//abort unless the user is allowed to edit the bscw object
		if (syncItem != null && !syncItem.mayEdit()) {
			result = WILL_FAIL;
			errormessage = Messages.getString("CommandUpdateBSObject.editingObjectIsNotAllowed");
			Log.log(this, "warning: not allowed to update in BSCW: " + syncItem.getName());
		}
	}

	@Override
	public int getPriority() {
		return 50;
	}

	@Override
	public ImageIcon getIcon() {
		return Icons.getIconByName("tobscw.png");
	}

}
