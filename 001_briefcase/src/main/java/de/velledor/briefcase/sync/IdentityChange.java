package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;

/**
 * Two files have the same relative path name but a different identity.
 * If the client path was registered in the base state, it is registered
 * again with an error marker; an error is reported so that the
 * conflict can be resolved by the user.
 */
public class IdentityChange extends Conflict {
	public IdentityChange(File clientFile, Artifact serverFile, UtcTimeStamp lastModifiedOnServerUTC) {
		super(clientFile,null /* no vrnfileOnClientOrNull*/, serverFile, lastModifiedOnServerUTC);
	}
	
	protected Status doHandle(Briefcase briefcase, BaseState baseState, NewBaseState newBaseState, ProgressIndicator indicator) {
		Status intermediate;
		// The path is looked up by its string form; only a path the previous base state knew is
		// carried over.
		if (baseState.getIdForPathOrNull(this.getFileOrNull()+"") != null) {
			BscwId id = baseState.getIdForPathOrNull(this.getFileOrNull()+"");
			// The old id and old client timestamp are written with the error marker set, so the
			// entry lasts until the user resolves the clash.
			newBaseState.registerFile(
					id,
					this.getFileOrNull(),
					this.getFileOrNull().getName(),
					this.getFileOrNull().getName(),
					baseState.getClientTimeStampForId(id),
					true);
		}
		
		indicator.progress(indicator.getStageSize());
		// An error is returned whether or not the path was registered.
		intermediate = new StatusError(Messages.getString("error.identitychange", new String[] {""+this.getFileOrNull()}), null);

		return intermediate;
	}
}
