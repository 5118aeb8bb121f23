/*
 * Creates a new Outlook contact from the BSCW contact held in the SyncItem and records the link.
 * execute casts the stored artifact and returns NOT_EXECUTED if the applet is shutting down. It
 * then has ContactConverter create the contact in the connection's Outlook folder and copies its
 * last name, modification time and item ID into the SyncItem. The BSCW modification date is taken
 * from the loaded artifact. A null contact or a failed Outlook read sets FAILED with a localized
 * message.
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

/**
 * A command that is used to create an outlook contact from a bscw contact. 
 * 
 * 
 */
public class CommandCreateOLContact  extends CommandCreateOLObject{

	protected CommandCreateOLContact(SyncItem s) {
		super(s);
	}

	public int execute() {
		if (alreadyFailed()) return result;
		else{
			BSCWContact bsc=(BSCWContact)syncItem.myBSCWArtifact;

			Log.log(this, "Creating at Outlook: "+syncItem.BSCWID+
					" called "+bsc.getGivenname());

			if (OutlookSyncApplet.isShuttingDown()) {
				Log.log(this, "Aborting command because applet is shutting down.");
				return result;
			}


			LwOutlookContact lwolc= ContactConverter
			.createOutlookContactFromBSCWContact(bsc, OutlookSyncApplet
			.getOutlookconnection().getOutlookFolder());
			
			// A null from the converter always yields the same resource message, with no detail
			// from the converter.
			if (lwolc==null) {
				result=FAILED;
				errormessage=Messages.getString("CommandCreateOLContact.errorWhileCreatingOutlookContact");
				return result;
			}
			
			try{
				// The SyncItem name is the contact's last name, while the log above shows the
				// given name.
				syncItem.name=lwolc.getLastName();
				syncItem.lastOutlookSyncDate=lwolc.getLastModificationTime();
				syncItem.outlookID=lwolc.getItemId();
				syncItem.lastBSCWSyncDate=bsc.getLastModified();
			} catch (ComponentObjectModelException mex){
				result=FAILED;
				errormessage=Messages.getString("CommandCreateOLContact.errorWhileAccessingCreatedOutlookContact");
				return this.handleError(mex);
			}				
			
			// Pauses 100 ms before reporting success; an interrupt is swallowed and success still
			// follows.
			try{Thread.sleep(100);} catch(InterruptedException ex){}

			result=SUCCESSFULL;
			return result;
		}
	}
	
	
	public String getName(){
		return Messages.getString("CommandCreateOLContact.CreateOLContact");
	}
	
	public String getInfo(){
		String s=this.getName();
		s=s+": ";
		s=s+syncItem.getBSCWArtifactName();
		s=s+this.getErrormessage();
		return s;
	}


}
