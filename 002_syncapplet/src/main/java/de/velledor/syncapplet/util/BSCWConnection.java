package de.velledor.syncapplet.util;

import de.velledor.client.api.HighLevelAPI;
import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;

/**
 * stores the BSCW-Connection (or rather the object inside) in one object to manage it better
 */
public class BSCWConnection {

	private HighLevelAPI myAPI = null;
	private String objectId = null;

	/**
	 * @param serverUrl expects String with the URL that points to the BSCW-APIServlet (the syncServer) like "http://bscw.example/pub.py?op=APIServlet"
	 * @param objectId The contain id, must be a SyncContainer in BSCW
	 */
	public BSCWConnection(String serverUrl, String objectId){
		this.objectId = objectId;
		try {
			// If the API cannot be created, the error is shown and myAPI stays null. The setters
			// below then do nothing and getBSCWHighLevelAPI returns null.
			myAPI = new HighLevelAPI(serverUrl);
		} catch (ClientException e) {
			new ErrorWindow(e);
		}
	}

	public HighLevelAPI getBSCWHighLevelAPI(){
		return myAPI;
	}

	public void setAuthentication(String user, String password){
		// Only the method name is logged, never the credentials or cookie.
		Log.log(this,"BSCWConnection.setAuthentication()");
		if (myAPI != null){
			myAPI.setAuthentication(user, password);
		}
	}

	public void setAuthCookie(String cookie){
		Log.log(this,"BSCWConnection.setAuthCookie()");
		if (myAPI != null){
			myAPI.setAuthCookie(cookie);
		}
	}

	public String getBSCWSyncContainerID(){
		return objectId;
	}

}
