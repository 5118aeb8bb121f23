/*
 * Represents a synchronization conflict that cannot be resolved automatically; the constructor
 * only passes the client file, the optional vrn file, the server artifact and the server timestamp
 * on to Conflict.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;

public class VrnConflict extends Conflict{
	
	public VrnConflict(File clientFile, File vrnfileOnClientOrNull,
			                        Artifact serverData, UtcTimeStamp serverLastModifiedTime){
		super(clientFile, vrnfileOnClientOrNull, serverData, serverLastModifiedTime);
	}
	
	protected Status doHandle(Briefcase briefcase, BaseState base, NewBaseState newBase, 
			ProgressIndicator ignore){		
		// Every call fails the same way, with the localized "error.vrnchanged" message and no
		// cause, and touches neither files nor base state.
		return new StatusError(Messages.getString("error.vrnchanged"), null);
	}
}
