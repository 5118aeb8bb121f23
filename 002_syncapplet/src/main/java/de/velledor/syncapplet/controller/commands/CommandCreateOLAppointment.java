/*
 * Creates a new Outlook appointment from the BSCW appointment held in the SyncItem and records the
 * link. execute casts the stored artifact and stops unchanged if the applet is shutting down. It
 * then lets AppointmentConverter build the item in the connection's Outlook folder. Finally it
 * reads back the subject, modification time and item ID into the SyncItem, together with the BSCW
 * modification date. A null from the converter, or a failed Outlook read, sets FAILED with a
 * message.
 */
package de.velledor.syncapplet.controller.commands;

import com.moyosoft.connector.com.ComponentObjectModelException;

import de.velledor.client.objects.BSCWAppointment;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.converters.AppointmentConverter;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookAppointment;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;

/**
 * A command that is used to create an outlook appointment from a bscw appointment. 
 * 
 * 
 */
public class CommandCreateOLAppointment extends CommandCreateOLObject{

	protected CommandCreateOLAppointment(SyncItem s) {
		super(s);
	}

	public int execute() {
		if (alreadyFailed()) return result;
		else{
			BSCWAppointment bsa=(BSCWAppointment)syncItem.myBSCWArtifact;

			Log.log(this, "Creating at Outlook: "+syncItem.BSCWID+
					" called "+bsa.getName());

			if (OutlookSyncApplet.isShuttingDown()) {
				Log.log(this, "Aborting command because applet is shutting down.");
				return result;
			}


			LwOutlookAppointment lwola= AppointmentConverter
			.createOutlookAppoinmentFromBSCWAppointment(bsa, OutlookSyncApplet
			.getOutlookconnection().getOutlookFolder());
			
			if (lwola==null) {
				result=FAILED;
				// The converter's static errormessage is used when it is set; otherwise a fixed
				// English text is used.
				if (AppointmentConverter.errormessage==null){
					errormessage="Wasn't able to create Outlook appointment";
				}
				else
					errormessage=AppointmentConverter.errormessage;
				return result;
			}
			
			try{
				syncItem.name=lwola.getSubject();
				syncItem.lastOutlookSyncDate=lwola.getLastModificationTime();
				syncItem.outlookID=lwola.getItemId();
				// The BSCW date comes from the artifact already loaded in the SyncItem, with no
				// server query.
				syncItem.lastBSCWSyncDate=bsa.getLastModified();
			} catch (ComponentObjectModelException mex){
				result=FAILED;
				errormessage=Messages.getString("CommandUpdateOLAppointment.FailedToAccessOutlookApp");
				return this.handleError(mex);
			}				
			
			// Waits 100 ms before reporting success; an interrupt is ignored and success still
			// follows.
			try{Thread.sleep(100);} catch(InterruptedException ex){}

			result=SUCCESSFULL;
			return result;
		}
	}
	
	
	public String getName(){
		return Messages.getString("CommandCreateOLAppointment.CreateOLAppointment");
	}
	
	public String getInfo(){
		String s=this.getName();
		s=s+": ";
		s=s+syncItem.getBSCWArtifactName();
		s=s+this.getErrormessage();
		return s;
	}


}
