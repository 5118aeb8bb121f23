/*
 * Pushes the current state of an Outlook appointment to the BSCW server and records fresh sync
 * dates on the sync item. execute first reads the Outlook appointment and merges it into the
 * item's existing BSCW appointment via AppointmentConverter. It then uploads the result and reads
 * back the server's modification date, the Outlook subject and the Outlook modification time.
 * Permission checks from the inherited constructors may already have marked the command failed, in
 * which case execute returns at once through alreadyFailed.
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

public class CommandUpdateBSAppointment extends CommandUpdateBSObject {
	
	protected CommandUpdateBSAppointment(SyncItem syncItem) {
		super(syncItem);
	}

	@Override
	public int execute() {

		if (alreadyFailed())
			return result;

		LwOutlookAppointment outApp = null;

		// The cast and the first Outlook access happen inside this try, so a wrong item type or a
		// dead Outlook item becomes FAILED instead of an uncaught exception.
		try {
			outApp = (LwOutlookAppointment) syncItem.outlookItem;
			Log.log(this, "Updating on BSCW Server: "+ syncItem.outlookID+" called "+outApp.getSubject());

		} catch (Exception e) {
			result = FAILED;
			errormessage = Messages.getString("CommandUpdateBSAppointment.FailedToAccessOutlookAppointment");
			OutlookConnection.handleException(e);
			return result;
		}

		//convert the Outlook appointment to a bscw appointment
		BSCWAppointment bscwAppointment = AppointmentConverter.updateBSCWAppointmentFromOutlookAppointment(outApp, (BSCWAppointment) syncItem.myBSCWArtifact);

		//stop this operation if the applet gets closed
		if (OutlookSyncApplet.isShuttingDown()){
			Log.log(this, "Aborting command because applet is shutting down.");
			return result;
		}
		
		// By this point the appointment is converted but not uploaded; the shutdown check above
		// returns before any server call is made.
		HighLevelAPI bscwAPI = OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();
		try {
			bscwAPI.updateAppointment(bscwAppointment);

			// The server's own modification date for the same BSCW ID is stored, so later
			// comparisons use the server's timestamp rather than a local one.
			syncItem.lastBSCWSyncDate = bscwAPI.getLastModificationDate(syncItem.BSCWID);

			// The upload has already happened here, so a failure reading the Outlook item yields
			// FAILED even though the server copy has changed and lastBSCWSyncDate is already
			// updated.
			try {
				syncItem.name = outApp.getSubject();
				syncItem.lastOutlookSyncDate = outApp.getLastModificationTime();
			} catch (ComponentObjectModelException e) {
				//from com.moyosoft
				result = FAILED;
				errormessage = Messages.getString("CommandUpdateBSAppointment.FailedToAccessOutlookObject");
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
		return Messages.getString("CommandUpdateBSAppointment.UpdateBSAppointment");
	}
	

	@Override
	public String getInfo() {
		return getName()+": " + syncItem.getOutlookItemName()+getErrormessage();
	}


}
