/*
 * Describes a pair made of a local client file and its artifact, which can ensure its links exist
 * using old and new base states.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;

public interface BothFilesExist {
	public File getClientFile();

	public Artifact getArtifact();

	public Status ensureLinksExist(Briefcase bc, BaseState oldBaseState, NewBaseState newBaseState);
}
