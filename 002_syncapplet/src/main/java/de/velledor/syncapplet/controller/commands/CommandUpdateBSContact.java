/*
 * Uploads an Outlook contact's data to the BSCW server and stores the outcome, including a
 * possibly new BSCW ID, on the sync item. execute reads the Outlook contact, merges it into the
 * item's BSCW contact via ContactConverter, and sends it with changeContact. It then records the
 * returned ID, the server modification date, and the Outlook last name and modification time. A
 * null ID from the server, a server fault or an Outlook read failure each end in FAILED.
 */
package de.velledor.syncapplet.controller.commands;

import com.moyosoft.connector.com.ComponentObjectModelException;

import de.velledor.client.api.HighLevelAPI;
import de.velledor.client.exceptions.ClientException;
import de.velledor.client.objects.BSCWContact;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.converters.ContactConverter;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookContact;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.util.OutlookConnection;
import de.velledor.syncapplet.util.XmlRpcErrorCodeTranslation;

public class CommandUpdateBSContact extends CommandUpdateBSObject {
	
	protected CommandUpdateBSContact(SyncItem syncItem) {
		super(syncItem);
	}

	@Override
	public int execute() {

		if (alreadyFailed())
			return result;

		LwOutlookContact outContact = null;

		// The cast and the first Outlook access are guarded together, so a wrong type or an
		// unreachable item yields FAILED.
		try {
			outContact = (LwOutlookContact) syncItem.outlookItem;
			Log.log(this, "Updating on BSCW Server: "+ syncItem.outlookID+" called "+outContact.getFullName());

		} catch (Exception e) {
			result = FAILED;
			errormessage = Messages.getString("CommandUpdateBSContact.failedToAccessOutlookContact");
			OutlookConnection.handleException(e);
			return result;
		}

		//convert the Outlook contact to a bscw contact
		BSCWContact bscwContact = ContactConverter.updateBSCWContactFromOutlookContact(outContact, (BSCWContact) syncItem.myBSCWArtifact);

		//stop this operation if the applet gets closed
		if (OutlookSyncApplet.isShuttingDown()){
			Log.log(this, "Aborting command because applet is shutting down.");
			return result;
		}
		
		HighLevelAPI bscwAPI = OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();
		try {
			// changeContact() may return a changed ID,
			// so we need to store the changed id back into our syncItem!
			String myEntryId = bscwContact.getEntryIdOrId();
			// changeContact is keyed by getEntryIdOrId of the converted contact rather than by
			// syncItem.BSCWID, and its return value replaces the stored ID below.
			String newBSCWID = bscwAPI.changeContact(myEntryId, bscwContact);

			// A null reply is treated as a failed upload; the stored BSCW ID and sync dates are
			// left as they were.
			if (newBSCWID == null) {
				result = FAILED;
				errormessage = Messages.getString("CommandUpdateBSContact.failedToUploadContactInformation"); 
				return result;
			}

			boolean idHasChanged = !(newBSCWID.equals(syncItem.BSCWID));
			Log.log(this, "BSCW-ID="+"<"+newBSCWID+">" + (idHasChanged ? " has CHANGED":" (unchanged)"));

			// This still logs the old ID, because the assignment to syncItem.BSCWID comes after
			// it.
			Log.log(this, "Updated on BSCW Server: Contact#"+syncItem.BSCWID);

			//tell syncItem about the new ID
			syncItem.BSCWID = newBSCWID;
			// The date is read with the new ID; if this call throws, the new ID is already stored
			// but the command returns FAILED.
			syncItem.lastBSCWSyncDate = bscwAPI.getLastModificationDate(newBSCWID);

			try {
				// The sync item's name comes from the contact's last name, whereas the appointment
				// command uses the subject.
				syncItem.name = outContact.getLastName();
				syncItem.lastOutlookSyncDate = outContact.getLastModificationTime();
			} catch (ComponentObjectModelException e) {
				//from com.moyosoft
				result = FAILED;
				errormessage = Messages.getString("CommandUpdateBSContact.failedToAccessOutlookObject");
				return handleError(e);
			}

		} catch (ClientException e) {
			result = FAILED;
			errormessage = XmlRpcErrorCodeTranslation.getErrorMessage(e.getXmlRpcFaultCode());
			return handleError(e);
		}

		result = SUCCESSFULL;
		return result;
	}

	@Override
	public String getName() {
		return Messages.getString("CommandUpdateBSContact.UpdateBSContact");
	}

	@Override
	public String getInfo() {
		return getName()+": " + syncItem.getOutlookItemName()+getErrormessage();
	}


}
