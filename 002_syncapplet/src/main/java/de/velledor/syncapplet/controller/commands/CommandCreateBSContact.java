/*
 * Pushes one Outlook contact to the BSCW server as a new contact and records the link in its
 * SyncItem. A create that the applet's settings forbid is marked WILL_FAIL in the constructor, so
 * execute skips all work. Otherwise execute converts the lightweight contact, adds it to the sync
 * container, then stores the new BSCW ID, the server's modification date and the Outlook
 * modification time. Failures set FAILED with a message, and ClientExceptions end in the handler
 * of CommandCreateBSObject.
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

/**
 * A command that is used to create a BSCW-Contact from an Outlook-Contact.
 * 
 * 
 */
public class CommandCreateBSContact  extends CommandCreateBSObject{
	
	protected CommandCreateBSContact(SyncItem s) {
		super(s);
		//adding contacts is not allowed
		if (!OutlookSyncApplet.isAddContactAllowed()){
			result=WILL_FAIL;
			errormessage=Messages.getString("CommandCreateBSContact.addingAContactIsNotAllowed");
		}
	}

	public int execute(){
		if (alreadyFailed()) return result;
		else{
			LwOutlookContact lwol = null;

			//Create BSCW-Contact from Outlook-Contact
			try{
				lwol=(LwOutlookContact)syncItem.outlookItem;
				Log.log(this, "Creating on BSCW Server: "+syncItem.outlookID+
						" called "+lwol.getFullName());
			}
			catch (Exception ex){
				result=FAILED;
				// If the cast fails, the command stops before lwol reaches the converter.
				OutlookConnection.handleException(ex);
				return result;
			}

			BSCWContact bscwc=ContactConverter.createBSCWContactFromOutlookContact(lwol);

			// Checked after conversion but before the server call, so a shutdown returns
			// NOT_EXECUTED and creates nothing on the server.
			if (OutlookSyncApplet.isShuttingDown()) {
				Log.log(this, "Aborting command because applet is shutting down.");
				return result;
			}
			HighLevelAPI bscwHLapi=OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();

			String bscwID=null;
			//Create Contact on BSCW Server:
			try{
				bscwID= bscwHLapi.addContact(OutlookSyncApplet
						.getConnection().getBSCWSyncContainerID(), bscwc);

				// A null ID is treated as failure without opening an error window.
				if (bscwID==null) {
					result=FAILED;
					errormessage=Messages.getString("CommandCreateBSContact.failedToAddContact");
					return result;
				}

				//Update Info in SyncItem:
				syncItem.BSCWID=bscwID;
				// BSCWID is already set here, so a ClientException from this lookup keeps the new
				// ID even though the result is FAILED.
				syncItem.lastBSCWSyncDate=bscwHLapi.getLastModificationDate(bscwID);

				//reread the Outlook object:
				try{
					// The stored name is the last name, while the log line above prints the full
					// name.
					syncItem.name=lwol.getLastName();
					syncItem.lastOutlookSyncDate=lwol.getLastModificationTime();
				}
				catch (ComponentObjectModelException mex){
					result=FAILED;
					errormessage=Messages.getString("CommandCreateBSContact.failedToRereadOutlookContact");
					return this.handleError(mex);
				}

			}
			catch(ClientException ce)
			{
				result=FAILED;
				errormessage=XmlRpcErrorCodeTranslation.getErrorMessage(ce.getXmlRpcFaultCode());
				return this.handleError(ce);
			}
			result=SUCCESSFULL;
			return result;
		}
	}
	
	public String getName(){
		return Messages.getString("CommandCreateBSContact.CreateBSContact");
	}
	
	public String getInfo(){
		String s=this.getName();
		s=s+": ";
		s=s+syncItem.getOutlookItemName();
		s=s+this.getErrormessage();
		return s;
	}


}
