/*
 * Pushes one Outlook appointment to the BSCW server as a new appointment and records the link in
 * its SyncItem. The constructor checks the applet's add permission, so a forbidden create is
 * already WILL_FAIL and execute returns at once. Otherwise execute converts the lightweight
 * Outlook item, adds it to the sync container, then stores the new BSCW ID and both modification
 * dates. Failures set FAILED with a message, and exceptions go through handleError, which sends a
 * ClientException to the override in CommandCreateBSObject.
 */
package de.velledor.syncapplet.controller.commands;

import com.moyosoft.connector.com.ComponentObjectModelException;

import de.velledor.client.api.HighLevelAPI;
import de.velledor.client.exceptions.ClientException;
import de.velledor.client.objects.BSCWAppointment;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.converters.AppointmentConverter;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookAppointment;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.util.OutlookConnection;
import de.velledor.syncapplet.util.XmlRpcErrorCodeTranslation;

/**
 * A command that is used to create a BSCW-Appointment from an Outlook-Appointment.
 * 
 * 
 */
public class CommandCreateBSAppointment extends CommandCreateBSObject{
	
	protected CommandCreateBSAppointment(SyncItem s) {
		super(s);
		//adding appointments is not allowed
		if (!OutlookSyncApplet.isAddAppointmentAllowed()){
			result=WILL_FAIL;
			errormessage=Messages.getString("CommandCreateBSAppointment.AddingAppointmentIsNotAllowed");
		}
	}

	public int execute(){
		if (alreadyFailed()) return result;
		else{
			LwOutlookAppointment a = null;

			// Create BSCW-Appointment from Outlook-Appointment
			try{
				a=(LwOutlookAppointment)syncItem.outlookItem;
				Log.log(this, "Creating on BSCW Server: "+syncItem.outlookID+
				" called "+a.getSubject());
			}
			catch (Exception ex){
				result=FAILED;
				// A failure here is logged and handled, and the command stops before conversion.
				OutlookConnection.handleException(ex);
				return result;
				}

			BSCWAppointment bscwAp=
				AppointmentConverter.createBSCWAppointmentFromOutlookAppointment
				(a, syncItem.isFloating());

			// Checked after conversion but before any server call; returning here leaves result at
			// NOT_EXECUTED and writes nothing to the server.
			if (OutlookSyncApplet.isShuttingDown()) {
				Log.log(this, "Aborting command because applet is shutting down.");
				return result;
			}
			HighLevelAPI bscwHLapi=OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();

			String bscwID=null;
			//Create Appointment on BSCW Server:
			try{
				bscwID= bscwHLapi.addAppointment(OutlookSyncApplet
				.getConnection().getBSCWSyncContainerID(), bscwAp);
				
				// A null ID fails without handleError, so no error window opens and only the
				// message is kept for getInfo.
				if (bscwID==null) {
					result=FAILED;
					errormessage=Messages.getString("CommandCreateBSAppointment.failedToAddApp");
					return result;
				}
				
				//Update Info in SyncItem:
				syncItem.BSCWID=bscwID;
				// BSCWID is stored before this lookup, so a ClientException thrown here leaves the
				// new ID recorded while the result becomes FAILED.
				syncItem.lastBSCWSyncDate=bscwHLapi.getLastModificationDate(bscwID);

				//reread the Outlook object:
				try{
					syncItem.name=a.getSubject();
					syncItem.lastOutlookSyncDate=a.getLastModificationTime();
				}
				catch (ComponentObjectModelException mex){
					result=FAILED;
					errormessage=Messages.getString("CommandCreateBSAppointment.failedToReadApp");
					return this.handleError(mex);
				}
				
			}
			catch(ClientException ce)
			{
				result=FAILED;
				// Set before handleError, which only fills errormessage when it is null, so this
				// translated text is the one shown.
				errormessage=XmlRpcErrorCodeTranslation.getErrorMessage(ce.getXmlRpcFaultCode());
				return this.handleError(ce);
			}
			result=SUCCESSFULL;
			return result;
		}
	}
	
	public String getName(){
		return Messages.getString("CommandCreateBSAppointment.CreateBSAppointment");
	}
	
	public String getInfo(){
		String s=this.getName();
		s=s+": ";
		s=s+syncItem.getOutlookItemName();
		s=s+this.getErrormessage();
		return s;
	}


}
