package de.velledor.syncapplet.controller.commands;

import de.velledor.client.api.HighLevelAPI;
import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;
import de.velledor.syncapplet.util.XmlRpcErrorCodeTranslation;

import javax.swing.ImageIcon;

/**
 * Deletes the item's BSCW object and drops the item from the sync state. It inherits the
 * edit-permission check, so a missing edit right already sets result to WILL_FAIL before the delete rule
 * below is checked.
 */
public class CommandDeleteBSObject extends CommandUpdateBSObject{
	
	protected CommandDeleteBSObject(SyncItem syncItem) {
		super(syncItem);
		//abort unless the user is allowed to delete/cut the bscw object
		if (syncItem != null && !OutlookSyncApplet.isDeleteObjectAllowed() && !syncItem.mayCut()) {
			result = WILL_FAIL;
			errormessage = Messages.getString("CommandDeleteBSObject.deletingAnObjectIsNotAllowed");
			Log.log(this, "warning: not allowed to remove from BSCW: " + syncItem.getName());
		}
	}

	@Override
	public int execute() {

		if (alreadyFailed())
			return result;

		String containerID = OutlookSyncApplet.getConnection().getBSCWSyncContainerID();
		String deleteID = syncItem.BSCWID;
		boolean deleted = false;
		// Without a BSCW ID there is nothing to delete on the server, so this is reported as an
		// internal error rather than as a server failure.
		if (deleteID == null) {
			result = FAILED;
			errormessage = Messages.getString("CommandDeleteBSObject.internalError");
			return result;
		}

		HighLevelAPI bscwAPI = OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();
		//stop this operation if the applet gets closed
		if (OutlookSyncApplet.isShuttingDown()){
			Log.log(this, "Aborting command because applet is shutting down.");
			return result;
		}
		try {
			deleted = bscwAPI.deleteObject(deleteID, containerID);
		} catch (ClientException e) {
			//error
			result = FAILED;
			errormessage = XmlRpcErrorCodeTranslation.getErrorMessage(e.getXmlRpcFaultCode());
			return handleError(e);
		}
		// The item is removed from the sync state only after the server confirms the delete; a
		// false reply gives FAILED and keeps the entry.
		if (deleted) {
			// now remove the item from SyncState
			syncItem.removeFromSyncState();
			result = SUCCESSFULL;
		} else {
			result = FAILED;
		}

		return result;

	}

	@Override
	public String getName() {
		return Messages.getString("CommandDeleteBSObject.DeleteBSObject");
	}

	@Override
	public int getPriority() {
		return 10;
	}

	@Override
	public ImageIcon getIcon() {
		return Icons.getIconByName("bscwdelete.png");
	}

	@Override
	public String getInfo() {
		return getName()+": " + syncItem.getBSCWArtifactName()+getErrormessage();
	}

}
