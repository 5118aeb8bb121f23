package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

/**
 * A change like "a file was removed on the client". Recover the file
 * from the remote server.
 *
 */
public class ClientFileRemoved extends ChangeOnClient {

	private Artifact serverFile;

	/**
	 * The client path is given as a string because the local file no longer exists.
	 */
	public ClientFileRemoved (Artifact aServerFile, String aPathOnClient) {
		super (new File(aPathOnClient));
		this.serverFile = aServerFile;
        logToJavaConsole("> file was removed on client: "
                             + serverFile.getName());
	}

    /**
     * Priority 3 orders this change relative to others; what the order means is defined by the
     * caller.
     */
    public int getChangePriority() {
        return 3;
    }

	protected Status doHandle
	(Briefcase briefcase,
		BaseState	baseState,
		NewBaseState	newBaseState,
		ProgressIndicator progressIndicator)
	{
		// A removed local file is restored by treating it as newly created on the server and
		// downloading it again.
		return new ServerFileCreated (serverFile, false).doHandle
			(briefcase, baseState, newBaseState, progressIndicator);
	}

	protected Status handleVersionsIfApplicable(Briefcase briefcase,
			ProgressIndicator applicableStagePi)
	{
		return handleVersions(briefcase, serverFile, clientFile,
				applicableStagePi);
	}

    /**
     * Registers the local file in the newBaseState, while copying the
     * file's error marker from the baseState.
     */
    public void handleVirtual(BaseState baseState, NewBaseState newBaseState) {
    	BscwId id = serverFile.getId();

        // The error marker is copied from the old base state so an earlier error flag survives the
        // restore.
        newBaseState.registerFile
	        (id, // bscw ID
			 clientFile,
			 clientFile.getName(),
			 clientFile.getName(), // new virtual resource name, which is equal
									// to the local one
			 Synchronizer.getLastModified (serverFile),
			 baseState.getErrorMarkerForId (id));
    }

	public ArrayList getVersionsToDeleteOrToDownload(boolean download) {
		return getVersionsToDeleteOrToDownload(serverFile, clientFile, download);
	}

    public boolean vrnChanged() { return false; }
} // class ClientFileRemoved
