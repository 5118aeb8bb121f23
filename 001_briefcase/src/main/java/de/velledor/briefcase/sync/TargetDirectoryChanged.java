/*
 * Represents an artifact's target directory changing from one folder to another while doing no
 * file work. Handling returns OK, virtual handling does nothing, and it reports no file, no name
 * change and no versions.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

public class TargetDirectoryChanged extends Change {


    private File newDirectory;
    private File oldDirectory;
    private Artifact artifact;

    public TargetDirectoryChanged(File oldDirectory, File newDirectory, Artifact artifact) {
        super();
        this.newDirectory = newDirectory;
        this.oldDirectory = oldDirectory;
        this.artifact = artifact;
    }


	/**
	 * Used by Synchronizer's sort when compared against other changes of the same kind.
	 */
	public int getChangePriority() {
		return 3;
	}

	public File getFileOrNull() {
		return null;
	}

	protected Status doHandle(Briefcase briefCase, BaseState baseState,
			NewBaseState newBaseState, ProgressIndicator progress) {
		return Status.OK();
	}

    public boolean vrnChanged() {
        return false;
    }

	protected Status handleVersionsIfApplicable(Briefcase briefCase,
			ProgressIndicator progress) {
		return null;
	}

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    public ArrayList getVersionsToDeleteOrToDownload(boolean download) {
        return null;
    }


    public void handleVirtual(BaseState baseState, NewBaseState newBaseState) {
    }

}
