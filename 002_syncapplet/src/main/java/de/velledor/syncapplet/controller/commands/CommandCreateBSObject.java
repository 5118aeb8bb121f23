/*
 * Shared base for commands that create a BSCW object from an Outlook item. It gives them priority
 * 30, ahead of Outlook creates at 40 and behind conflicts at 1 and 2, since lower values rank
 * first. It also replaces the base ClientException handling, so server faults are reported more
 * selectively.
 */
package de.velledor.syncapplet.controller.commands;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

public abstract class CommandCreateBSObject extends Command{

	
	protected CommandCreateBSObject(SyncItem s) {
		super(s);
	}
	
	/**
	 * @return 30
	 */
	public int getPriority(){
		return 30;
	}
	
	public ImageIcon getIcon(){
		return Icons.getIconByName("tobscwnew.png");
	}
	
	public int handleClientException(ClientException ce){
		int faultcode=ce.getXmlRpcFaultCode();
		Throwable cause= ce.getCause();
		if (faultcode==10200) 
			Log.log(this, "Error: permission denied (via API)");
		else {
			Log.log(this,"ClientException: XML-RPC-fault: "+ faultcode);
			Log.log(this, "Error: "+ errormessage);
			if (cause!=null) {
				String cm= cause.getLocalizedMessage();
				if (cm!=null) errormessage=errormessage+"\n[ "+cm+"]";
			}
		}
		// Only fault codes below 10105 open an error window. For example, 10200 just logs
		// "permission denied" and keeps the message unchanged, while any other code also appends
		// the cause's text in brackets.
		if (faultcode<10105) {
			new ErrorWindow(new ClientException(
					"ClientException - problem in BSCW communication: "+errormessage,
					ce, ClientException.CRITICAL)); 
		}
		return getResult();
		
	}

	
	
}
