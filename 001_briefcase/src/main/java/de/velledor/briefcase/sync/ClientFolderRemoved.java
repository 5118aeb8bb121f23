package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.StringUtil;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

/**
 * A change like "a folder was removed on the client".
 *
 * Note that this class does not take care of files contained inside
 * the deleted folder. This is done by {@link ClientFileRemoved},
 * which creates new instances of {@link ServerFileCreated}.
 *
 */
public class ClientFolderRemoved extends ChangeOnClient
                                 implements FolderChange {

	private Artifact serverFolder;

	public ClientFolderRemoved (Artifact aServerFolder, String aPathOnClient) {
		super (new File(aPathOnClient));
		this.serverFolder = aServerFolder;
        logToJavaConsole("> folder on client removed: "
                         + serverFolder.getName());
	}

    public boolean isFolderChange() { return true; }
	protected Status doHandle
		(Briefcase briefcase,
		BaseState baseState, NewBaseState newBaseState,
		ProgressIndicator progressIndicator)
	{
		// A folder removed on the client is recreated locally from the server, like a server-side
		// folder creation. Its contents are restored by separate ClientFileRemoved changes.
		return new ServerFolderCreated (serverFolder)
						.doHandle (briefcase, baseState, newBaseState,
									progressIndicator);
	}

    public int getPathDepth(Briefcase briefcase) {
		// Depth comes from the server's primary path, since the local folder no longer exists.
		return StringUtil.getAllIndeces
            (serverFolder.getPrimaryPath (briefcase),
                File.separator).length;
    }

	protected Status handleVersionsIfApplicable(Briefcase briefcase,
		ProgressIndicator progressIndicator) {
		float stageSize = progressIndicator.getStageSize();
		progressIndicator.progress(stageSize);
		progressIndicator.setStageSize(stageSize);
		return Status.OK();
	}

	/**
	 * Registers the previously existing folder in the newBaseState,
	 * without an error marker.
	 */
        public void handleVirtual(BaseState baseState, NewBaseState newBaseState)
        {
            // The folder keeps its old server ID and has no error marker.
            newBaseState.registerFolder
                (clientFile.getAbsolutePath(), serverFolder.getId (), false);
        }

	public ArrayList getVersionsToDeleteOrToDownload(boolean download) {
		return null;
	}

    public boolean vrnChanged() { return false; }
} // class ClientFolderRemoved
