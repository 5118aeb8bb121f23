package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;

/**
 * Conflict raised when the server's version changed; it is never resolved automatically, handling
 * always reports an error.
 */
public class VrnConflict extends Conflict{
	
	public VrnConflict(File localFileRaw, File localFileClean,
			                        Artifact serverData, UtcTimeStamp serverLastModifiedTime){
		super(localFileRaw, localFileClean, serverData, serverLastModifiedTime);
	}
	
	/**
	 * Always returns a StatusError with no cause; base, newBase and the progress indicator are not
	 * touched.
	 */
	protected Status doHandle(Briefcase briefcase, BaseState base, NewBaseState newBase, 
			ProgressIndicator ignore){		
		String msgLocked = Messages.getString("error.vrnchanged");
		return new StatusError(msgLocked, null);
	}
}
