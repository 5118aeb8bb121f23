/*
 * Writes a BSCW appointment into its linked Outlook appointment and refreshes the sync item from
 * the written result. execute casts the item's BSCW artifact, stops on shutdown, and lets
 * AppointmentConverter update the Outlook appointment. It then copies the subject, Outlook
 * modification time, Outlook item ID and the BSCW artifact's own modification date into the sync
 * item before a short pause.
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

public class CommandUpdateOLAppointment extends CommandUpdateOLObject{

	protected CommandUpdateOLAppointment(SyncItem syncItem) {
		super(syncItem);
	}

	@Override
	public int execute() {

		if (alreadyFailed())
			return result;

		BSCWAppointment bscwAppointment = (BSCWAppointment) syncItem.myBSCWArtifact;
		Log.log(this, "Updating at Outlook: "+ syncItem.BSCWID+" called "+bscwAppointment.getName());

		//stop this operation if the applet gets closed
		if (OutlookSyncApplet.isShuttingDown()){
			Log.log(this, "Aborting command because applet is shutting down.");
			return result;
		}
		
		// A null return means the conversion failed; the converter's own message is shown when it
		// left one, and a generic one otherwise.
		LwOutlookAppointment appointment = AppointmentConverter.updateOutlookAppointmentFromBSCWAppointment(bscwAppointment, (LwOutlookAppointment) syncItem.outlookItem);

		if (appointment == null) {
			result = FAILED;
			if (AppointmentConverter.errormessage == null)
				errormessage = Messages.getString("CommandUpdateOLAppointment.FailedToReadConvertedOutlookApp"); 
			else
				errormessage = AppointmentConverter.errormessage;
			return result;
		}

		try {
			syncItem.name = appointment.getSubject();
			syncItem.lastOutlookSyncDate = appointment.getLastModificationTime();
			// outlookID is reread from the written item, so the sync item follows whatever ID the
			// converter's result carries.
			syncItem.outlookID = appointment.getItemId();
			// The BSCW date comes from the artifact already held, not from a new server query.
			syncItem.lastBSCWSyncDate = bscwAppointment.getLastModified();
		} catch (ComponentObjectModelException e) {
			//from com.moyosoft
			result = FAILED;
			errormessage = Messages.getString("CommandUpdateOLAppointment.FailedToAccessOutlookApp");
			return handleError(e);
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		result = SUCCESSFULL;
		return result;

	}

	@Override
	public String getName() {
		return Messages.getString("CommandUpdateOLAppointment.UpdateOLAppointment");
	}
	
	@Override
	public String getInfo() {
		return getName()+": " + syncItem.getBSCWArtifactName()+getErrormessage();
	}

}
