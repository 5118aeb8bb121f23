/*
 * Writes a BSCW contact into its linked Outlook contact and refreshes the sync item from the
 * result. After the failure and shutdown checks, ContactConverter updates the Outlook contact. The
 * sync item then takes the contact's last name, modification time and item ID, plus the BSCW
 * contact's modification date, followed by a 100 ms pause.
 */
package de.velledor.syncapplet.controller.commands;

import com.moyosoft.connector.com.ComponentObjectModelException;

import de.velledor.client.objects.BSCWContact;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.converters.ContactConverter;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookContact;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;

public class CommandUpdateOLContact extends CommandUpdateOLObject {
	
	protected CommandUpdateOLContact(SyncItem syncItem) {
		super(syncItem);
	}

	@Override
	public int execute() {
	
		if (alreadyFailed())
			return result;

		BSCWContact bscwContact = (BSCWContact) syncItem.myBSCWArtifact;
		Log.log(this, "Updating at Outlook: "+ syncItem.BSCWID+" called "+bscwContact.getGivenname());

		//stop this operation if the applet gets closed
		if (OutlookSyncApplet.isShuttingDown()){
			Log.log(this, "Aborting command because applet is shutting down.");
			return result;
		}
		
		LwOutlookContact contact = ContactConverter.updateOutlookContactFromBSCWContact(bscwContact, (LwOutlookContact) syncItem.outlookItem);

		// A null contact means the conversion failed; unlike the appointment command, a fixed
		// message is used and no converter message is read.
		if (contact == null) {
			result = FAILED;
			errormessage = Messages.getString("CommandUpdateOLContact.failedToCreateOutlookContact");
			return result;
		}

		try {
			syncItem.name = contact.getLastName();
			syncItem.lastOutlookSyncDate = contact.getLastModificationTime();
			syncItem.outlookID = contact.getItemId();
			// The BSCW date is taken from the artifact already held, so no server call is made.
			syncItem.lastBSCWSyncDate = bscwContact.getLastModified();
		} catch (ComponentObjectModelException e) {
			//from com.moyosoft
			result = FAILED;
			errormessage = Messages.getString("CommandUpdateOLContact.failedToAccessOutlookContact");
			return handleError(e);
		}

		try {
			// An interrupt during the pause is ignored, and the command still reports SUCCESSFULL.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		result = SUCCESSFULL;
		return result;

	}

	@Override
	public String getName() {
		return Messages.getString("CommandUpdateOLContact.UpdateOLContact");
	}

	@Override
	public String getInfo() {
		return getName()+": " + syncItem.getBSCWArtifactName()+getErrormessage();
	}


}
