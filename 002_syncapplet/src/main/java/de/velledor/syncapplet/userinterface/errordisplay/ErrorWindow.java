/*
 * Logs a ClientException and then shows it in a centred modal ExceptionDialog, all from within the
 * constructor; while the applet is shutting down nothing is logged or shown.
 */
package de.velledor.syncapplet.userinterface.errordisplay;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class ErrorWindow {

	/**
	 * Seriousness flags handed to ClientException constructors, as the sync state reader does with
	 * CRITICAL.
	 */
	public static boolean CRITICAL = true;
	public static boolean NONCRITICAL = false;
		
	public ErrorWindow(ClientException e) {
 
		if (OutlookSyncApplet.isShuttingDown())
			return; 

		
		String errorIndicator = "Error";
		
	    if ( e.getSeriousness() == ClientException.CRITICAL )
	    	errorIndicator = "Critical Error";


		Log.log(this, "----- Error Dialog Shown ------\n"
				+ errorIndicator
				+ "\n"
				+ e.getMessage());
	    
	    
		Log.logStackTrace(e.getCause());
		
		Log.log(this, "----- Error Dialog End   ------\n");
		
		// Checked again so no dialog opens if shutdown was flagged while the logging ran.
		if (OutlookSyncApplet.isShuttingDown())
			return;
		
	    ExceptionDialog exd = new ExceptionDialog((JFrame)null, errorIndicator, true, e);
	    
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    
	    exd.setLocation( 
	            (screenSize.width / 2) - (exd.getWidth() / 2), 
	            (screenSize.height / 2) - (exd.getHeight() / 2));
	    
	    exd.setVisible(true);
	    
	}
	
	
}
