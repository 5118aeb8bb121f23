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
 * A change is found that requires changing from a file to
 * a folder or from a folder to a file.
 * Nothing is done; an error is reported so that
 * the conflict can be resolved by the user.
 */
public class GenderChange extends Conflict {
	public GenderChange(File clientFile, Artifact serverFile, UtcTimeStamp lastModifiedOnServerUTC) {
		super(clientFile,null /* no vrnfileOnClientOrNull*/, serverFile, lastModifiedOnServerUTC);
	}
	
	// override
	protected Status doHandle(Briefcase briefcase, BaseState baseState, NewBaseState newBaseState, ProgressIndicator indicator) {
		Status intermediate;
		// The whole stage is reported as done even though nothing is changed on either side.
		indicator.progress(indicator.getStageSize());
		// The message depends on the current local type: a directory here means the server now
		// holds a file, and the other way round.
		if (this.getFileOrNull().isDirectory())
			intermediate = new StatusError(Messages.getString("error.genderchange.localdir", new String[] {""+this.getFileOrNull()}), null);
		else
			intermediate = new StatusError(Messages.getString("error.genderchange.localfile", new String[] {""+this.getFileOrNull()}), null);
		return intermediate;
	}
}
