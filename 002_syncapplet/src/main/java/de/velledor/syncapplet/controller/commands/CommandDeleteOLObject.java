/*
 * Deletes the Outlook item behind a sync item and, once Outlook accepts the delete, drops the item
 * from the sync state. execute stops at once when alreadyFailed holds, fails with an internal
 * error when no Outlook item is linked, and returns early when the applet is shutting down, all
 * before touching Outlook. The delete goes through the contact or appointment wrapper. A COM
 * exception is passed to handleError with a delete-specific message. On success the command pauses
 * briefly and reports SUCCESSFULL.
 */
package de.velledor.syncapplet.controller.commands;

import com.moyosoft.connector.com.ComponentObjectModelException;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookAppointment;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookContact;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

public class CommandDeleteOLObject extends Command{

	protected CommandDeleteOLObject(SyncItem syncItem) {
		super(syncItem);
	}

	@Override
	public int execute() {

		if (alreadyFailed())
			return result;

		boolean deleted = false;

		// Without a linked Outlook item there is nothing to delete, so this is reported as an
		// internal error before any cast below.
		if (syncItem.outlookItem == null) {
			result = FAILED;
			errormessage = Messages.getString("CommandDeleteOLObject.internalError"); 
			return result;
		}
		
		//stop this operation if the applet gets closed		
		if (OutlookSyncApplet.isShuttingDown()){
			Log.log(this, "Aborting command because applet is shutting down.");
			return result;
		}
		
		//Delete the outlook item
		try {
			// Any item that is not a contact is taken to be an appointment; both wrappers expose
			// the underlying Outlook item through getItem.
			if (syncItem.outlookItem instanceof LwOutlookContact) {
				LwOutlookContact contact = (LwOutlookContact) syncItem.outlookItem;
				contact.getItem().delete();
			} else {
				LwOutlookAppointment appointment = (LwOutlookAppointment) syncItem.outlookItem;
				appointment.getItem().delete();
			}

			deleted = true;

		} catch (ComponentObjectModelException e) {
			//from com.moyosoft
			errormessage = Messages.getString("CommandDeleteOLObject.errorWhileDeletingOutlookObject"); 
			return handleError(e);
		}

		//if it worked, now remove the item from SyncState. 
		if (deleted == true) {
			// Removal from the sync state happens only after the delete call returned; a COM
			// exception returns above and leaves the entry in place.
			syncItem.removeFromSyncState();

			//give Outlook some time to take a breath.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
		}

		if (deleted == true)
			result = SUCCESSFULL;
		else
			result = FAILED;

		return result;

	}

	@Override
	public String getName() {
		return Messages.getString("CommandDeleteOLObject.DeleteOLObject"); 
	}

	@Override
	public int getPriority() {
		// 20, against 10 for the BSCW delete and 100 for no action.
		return 20;
	}

	@Override
	public ImageIcon getIcon() {
		return Icons.getIconByName("outlookdelete.png");
	}

	@Override
	public String getInfo() {
		return getName()+": " + syncItem.getOutlookItemName()+getErrormessage();
	}


}
