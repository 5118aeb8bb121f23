package de.velledor.syncapplet.controller.commands;

import com.moyosoft.connector.com.ComponentObjectModelException;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * abstract PseudoCommand that is stored in the syncstatemodel of a
 * SyncItem and that is executed by the controller.
 * 
 */
public abstract class  Command {
	
	
	/** outcome of a command **/

	/**
	 * outcome of a command, if command hasn't been executed yet 
	 */
	protected int result=NOT_EXECUTED;
	
	/**
	 * outcome of a command, if command was executed successfully
	 */
	public static final int SUCCESSFULL=2;
	
	/**
	 * outcome of a command, if command details are valid, but command wasn't executed
	 */
	public static final int NOT_EXECUTABLE=1;
	
	/**
	 * outcome of a command, if command wasn't executed yet 
	 */
	public static final int NOT_EXECUTED=0;

	/**
	 * outcome of a command, if command was executed, but execution failed
	 */
	public static final int FAILED=-1;
	
	/**
	 * outcome of a command, if it can't be executed because the command details are invalid.
	 */
	public static final int WILL_FAIL=-2;
	
	/**
	 * stores the error message to be displayed in case of a failed execution 
	 */
	protected String errormessage=null;
	
	/**
	 * Reference to the SyncItem that is to be synchronized
	 */
	protected SyncItem syncItem=null;
	

	//==================== Constructors: ===================================
	
	/**
	 * Constructor;
	 * @param s
	 */
	protected Command(SyncItem s) {
		// Every subclass constructor runs this first, so any WILL_FAIL state a subclass sets
		// afterwards overrides NOT_EXECUTED.
		syncItem=s;
		result=NOT_EXECUTED;
	}
 
	//==================== methods to be implemented by subclasses ========
	
	/**
	 *	Executes this command and sets new result.
	 *	
	 * @return the new result
	 */
	public abstract int execute();
	
	
	/**
	 * @return priority of this command. (important for button press and displaying)
	 * (low=high prio)
	 */
	public abstract int getPriority();

	/**
	 * gives the icon that shall be presented when this command appears
	 * @return gives a representative icon for this command
	 */
	public abstract ImageIcon getIcon();
	
	//==================== concrete methods ===================================
	
	/**
	 * Returns a string representation of the commands that includes the syncItem data
	 *
	* @see java.lang.Object#toString()
	 */
	public String toString() {
		// Null identifiers or names print as empty, so an item that exists on only one side still
		// yields a full line.
		String s="";
		s=s+this.getName();
		s=s+" ::  ";
		s=s+"BSCW: ";
		s=s+nullToEmptyString(getBSCWArtifactIdentifier());
		s=s+" - ";
		s=s+nullToEmptyString(getBSCWArtifactName());
		s=s+" <--> ";
		s=s+nullToEmptyString(getOutlookItemIdentifier());
		s=s+" - ";
		s=s+nullToEmptyString(getOutlookItemName());
		s=s+" :Outlook";
		return s;
	}
	
	public String getOutlookItemName(){
		return syncItem.getOutlookItemName();
	}
	
	private String getOutlookItemIdentifier(){
		return syncItem.getOutlookItemIdentifier();
	}
	
	private String getBSCWArtifactIdentifier(){
		return syncItem.getBSCWArtifactIdentifier();
	}

	public String getBSCWArtifactName(){
		return syncItem.getBSCWArtifactName();
	}
	
	/**
	 * @return name for this type of command
	 */
	public abstract String getName();
	
	//==================== gui methods ============================================================
	
	/**
	 * Transforms a null String to an empty String "".
	 * @param s String 
	 * @return s if != null, else "" 
	 */
	private static String nullToEmptyString(String s){
		if (s!=null) return s;
		else return "";
	}
	
	/***
	 * gives a message for this command (that can be presented to the user) 
	 */
	public abstract String getInfo();
	
	/**
	 * @return outcome of this command, asa defined in Command.
	 */
	public int getResult(){
		return result;
	}
	

	/**
	 * gives a color for this command(acording to the outcome of the command)  
	 * @return the color describing the outcome of this command
	 */
	public Color getColor(){
		switch(result){
			// FAILED and WILL_FAIL share the red shade, and NOT_EXECUTED and NOT_EXECUTABLE share
			// white, so colour alone cannot tell those pairs apart.
			case(FAILED):return new Color(252,95,99);
			case(WILL_FAIL):return new Color(252,95,99);
			case(NOT_EXECUTED):return Color.WHITE;
			case(NOT_EXECUTABLE):return Color.WHITE;
			case(SUCCESSFULL):return new Color(111,228,107);
			// This is reached only if result holds a value outside the five constants.
			default: Log.log(this, "Error choosing color of a command.");
			return Color.WHITE;
		}
	}
	
	/**
	 * tells if the execution failed or will fail
	 * @return true if commands has been execute before and failed or if command can not be executed
	 * because the command details are invalid
	 */
	public boolean alreadyFailed(){
		// NOT_EXECUTABLE is not counted as failed, so execute implementations that test only this
		// method will go on to run in that state.
		if ((result==WILL_FAIL)||(result==FAILED)) return true;
		else return false;
	}
	//=====================errorhandling ===============================================================
	/** Returns an errormessage that describes the problem
	 * which occured during the execution of this command
	 * @return a describing error message
	 */
   public String getErrormessage(){
   	// The leading line break lets getInfo append this straight after the item name.
   	if (errormessage==null){
   		return "";
   		}
   	else
   	return " \n"+Messages.getString("Command.Error")+": "+errormessage;
   }

	/**
	 * method used for exception handling 
	 * @param ex The exception to be handled
	 */
	public int handleError(Exception ex){
		Log.log(this, "handleError:"+ex.getClass().getName());
		// A message set by the caller before this call is kept, and the exception text is used
		// only when none was set.
		if (errormessage==null) errormessage= ex.getLocalizedMessage();
		if (ex instanceof ComponentObjectModelException){
			Log.log(this, "handleError:ComponentObjectModelException");
			// The type-specific handlers are overridable, so subclasses can change how COM and
			// client errors are reported.
			return this.handleCOMException((ComponentObjectModelException)ex);
		}
		else if (ex instanceof ClientException){
			Log.log(this, "handleError:ClientException");
			return this.handleClientException((ClientException)ex);
		}
		else {
			System.err.println("Error: unexpected exception in OutlookSyncApplet:");
			System.err.print(Log.getStackTrace(ex));
			// Any other exception type opens a critical error window. The result is returned
			// unchanged, so callers must set FAILED before calling.
			new ErrorWindow(new ClientException("Exception: "+errormessage,ex ,ClientException.CRITICAL));
			return getResult();
			}
	}

	/**
	 * method used for exception handling 
	 * @param ex The exception to be handled
	 */
	public int handleCOMException(ComponentObjectModelException ex){
		Log.log(this, "COMException: "+errormessage);
	 	new ErrorWindow(new ClientException(
				"Component Object Model Exception - " +
				"problem in Outlook communication: "+errormessage,
	 		ex, ClientException.CRITICAL)); 
		//EXCEPTION CONDITION1: Outlook not working correctly
	 	return getResult();
	}
		
	/**
		 * method used for exception handling 
		 * @param ex The exception to be handled
		 */
	public int handleClientException(ClientException ex){
		// The fault code is logged for diagnosis, while the user sees only the stored message.
		Log.log(this,"ClientException: XML-RPC-fault: "+
		ex.getXmlRpcFaultCode()+" "+ errormessage);
	 	new ErrorWindow(new ClientException(
				"ClientException - problem in BSCW communication: "+errormessage,
				ex, ClientException.CRITICAL)); 
	 	return getResult();
	}


		
}
