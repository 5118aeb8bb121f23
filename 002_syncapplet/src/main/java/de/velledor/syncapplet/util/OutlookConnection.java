package de.velledor.syncapplet.util;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.exception.LibraryNotFoundException;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolderID;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.Synchronizer;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;

import javax.swing.JOptionPane;

/**
 * This Class encapsulates Outlook and handles exceptions caused by it.
 */
public class OutlookConnection {
	  /**
	   * CLASSNAME of this class
	   */
	  private final static String CLASSNAME = "de.velledor.syncapplet.util.OutlookConnection";

	private Outlook m_outlook = null;	
	private OutlookFolder m_Folder;
	
	/**
	 * Creates the connection to Outlook.
	 * At first, the Default Profile will be used.
	 * If attaching to the default profile of the used user fails, the window of Outlook to choose a profile appears.
	 */
	public OutlookConnection(){		
		Log.log(this,"OutlookConnection()");

		// Now create a session, the default profile will be used
		boolean outlookError = false;
		try {
			Log.log(this,"Trying to access the default profile of Outlook...");
			// A no-argument constructor attaches using the default profile.
			m_outlook = new Outlook();
		} 
		catch (ComponentObjectModelException e){
			Log.log(this,"Access failed. Trying one more time by forcing Outlook to show a dialog window for the profile to choose...");
			try{
				// The fourth argument is false, so this is the retry that shows Outlook's
				// profile-choice dialog.
				m_outlook = new Outlook("","",true,false);
			}
			catch (ComponentObjectModelException e1){
				System.err.println("Error:could not connect to Outlook - got COM Exception:"+e1.getMessage());
				outlookError = true;
			} 
			catch (LibraryNotFoundException e1) {
				System.err.println("Error:could not connect to Outlook - got DLL Exception:"+e1.getMessage());
				outlookError = true;
			}			
		} 
		catch (LibraryNotFoundException e) {
			System.err.println("Error:could not connect to Outlook - got DLL Exception:"+e.getMessage());
			outlookError = true;
		}
		// On any failure m_outlook stays null, so isInitialized() reports false. Callers must
		// check it before chooseFolder or getOutlook.
		if (outlookError){
			Log.log(this,"Error:could not connect to Outlook.");
			m_outlook = null;				
			displayNoOutlookDialog();				
		}
		else{
			Log.log(this,"Outlook connection created.");
		}
	}

	
	/**
	 * Has to be called when leaving the application.
	 * Will close the management in the best way.
	 */
	public void disposeConnection(){
		if (m_outlook != null){
			m_outlook.dispose();
		}
		m_outlook = null;					
	}	

	public OutlookFolder chooseFolder(){		
		// Throws a NullPointerException when the connection failed or was disposed.
		return m_outlook.pickFolder();
	}

	public boolean setFolder(OutlookFolderID folderID){
		Log.log(this,"OutlookConnection.setFolder(ID="+folderID+")");
		if (folderID == null){
			return false;
		}
		if (!isInitialized()){
			// this should not appear
			Log.log(this,"WARNING: Outlook Folder requested while library is not initialized. Returing false for failure.");
			return false;
		}
		try {
			// The OutlookFolder from the previous call is replaced, or cleared to null if the
			// lookup fails.
			m_Folder = m_outlook.getFolder(folderID);
		} catch (ComponentObjectModelException e) {
			Log.log(OutlookConnection.CLASSNAME,"COM error occured: "+e.getMessage());
			Log.log(OutlookConnection.CLASSNAME,"HResult="+new Integer(e.getHResult()).toString());
			Log.logStackTrace(e);
			JOptionPane.showMessageDialog(null, Messages.getString("OutlookConnection.ErrorOpenFolder")+"\n\n"+e.getMessage(), Messages.getString("OutlookConnection.warning"), JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$ //$NON-NLS-2$
			m_Folder = null;
		}
		return (m_Folder != null);
	}	
	
	public OutlookFolder getOutlookFolder(){
		return m_Folder;
	}	
	
	/**
	 * Handles exception for both, standalone and Webapplet
	 * 
	 * @param e
	 */
	public static void handleException(Exception e){   
		// Exception types other than these two are silently ignored.
		if (e instanceof ComponentObjectModelException){
			Log.log(CLASSNAME,"COM error has occured: "+e.getMessage());
			ComponentObjectModelException comException = (ComponentObjectModelException)e;
			
			Log.log(CLASSNAME,"HResult="+new Integer(comException.getHResult()).toString());
			Log.logStackTrace(comException);
			
			// -2147221005 equals 0x800401F3
			if (comException.getHResult() == -2147221005){
				// Only this HResult ends the application. Every other COM error just shows a
				// critical error window.
				showErrorAndQuit();
			}
			else{
				new ErrorWindow(new ClientException("Component Object Model Exception: Unable to communicate with Outlook\n"+ 
						"HResult is "+comException.getHResult()+"\n", e, ErrorWindow.CRITICAL));
			}
		}
		if (e instanceof LibraryNotFoundException){
			Log.log(CLASSNAME, "LibraryNotFoundException in OutlookConnection(): "+e.getMessage());
			String errorMessage = "The Java Outlook Library hasn't been found.";
			Log.log(CLASSNAME, errorMessage);
			Log.logStackTrace(e);
			new ErrorWindow(new ClientException(errorMessage, e, ErrorWindow.CRITICAL));
		}
	}
	
	protected static void showErrorAndQuit(){
		Log.log(CLASSNAME,"showErrorAndQuit()");
		displayNoOutlookDialog();				
		// in any case, quit
        OutlookSyncApplet.setShuttingDown();
        //saving the sync-statefile...
        Synchronizer.syncState.writeSyncFile();
		OutlookSyncApplet.closeWindow();					
	}
	
	public boolean isInitialized(){
		return m_outlook != null;
	}
	
	public Outlook getOutlook(){
		return m_outlook;
	}

	/**
	 * Dialog displayed, when there is no valid Outlook installation
	 *
	 */
    private static void displayNoOutlookDialog(){		  
    	JOptionPane.showMessageDialog(null, 
    			Messages.getString("OutlookConnection.NoOutlook1")+
    			Messages.getString("OutlookConnection.NoOutlook2")+
    			Messages.getString("OutlookConnection.NoOutlook3"),    	
    			Messages.getString("OutlookConnection.NoOutlookHeading"),
    			JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
    }
    
	
}
