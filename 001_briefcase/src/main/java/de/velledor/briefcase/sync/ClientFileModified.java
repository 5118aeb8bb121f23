package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

/**
 * A change like "a file was changed on the client". 	<p>
 *
 * Cases handled here:
 *
 * <ul>
 * <li>The virtual resource name was modified on the client: the local file
 * 		is renamed, its versions and links are deleted, and it is uploaded.
 * <li>The file was changed on the client, which implies that a new version
 * 		or an update of the file is to be uploaded to the server.
 * </ul>
 *
 */
public class ClientFileModified extends ChangeOnClient implements BothFilesExist
{

	/**
	 * The server artifact this local file corresponds to; it supplies the ID, actions, type and
	 * folder.
	 */
	private Artifact serverFile;
	private UtcTimeStamp lastModifiedOnServerUTC;
	private File vrnfileOnClientOrNull;
	private boolean vrnChanged;

	public ClientFileModified (File absoluteClientFile,
            							  File vrnfileOnClientOrNull,
			                              Artifact aServerFile,
			                              UtcTimeStamp aLastModified) {
		super (absoluteClientFile);
		this.vrnfileOnClientOrNull = vrnfileOnClientOrNull;
		// A non-null vrnfileOnClientOrNull means the virtual resource name changed; the flag stays
		// set after doHandle clears the file.
		if (vrnfileOnClientOrNull != null) vrnChanged = true;
		this.serverFile = aServerFile;
		this.lastModifiedOnServerUTC = aLastModified;
		logToJavaConsole("> file " + clientFile.getName() + " changed locally"
				+ (vrnfileOnClientOrNull != null ? ". Vrn changed." : ""
		));
	}

	public Artifact getArtifact () {
		return serverFile;
	}

	public File getClientFile () {
		return clientFile;
	}

	protected Status doHandle
		(Briefcase briefcase,
			BaseState	baseState,
			NewBaseState	newBaseState,
			ProgressIndicator progressIndicator)
	{
		Status result = Status.OK ();

		// On a name change, the local file is renamed first; its old versions and links are
		// removed; then the new file becomes clientFile. The field is nulled so a second call does
		// not rename again. A failed rename keeps the old state, so the next sync tries again.
		if (vrnfileOnClientOrNull != null) {
			if (!clientFile.renameTo (vrnfileOnClientOrNull)) {
				handleVirtual (baseState, newBaseState);
				return new StatusError (Messages.getString ("error.renamelocalfile",
					new String[] {clientFile.getPath (), vrnfileOnClientOrNull.getPath ()}), null);
			}
			deleteAllVersions(clientFile, briefcase);
			deleteAllLinks(baseState.getAllPathsForId(serverFile.getId()),
					briefcase);
			clientFile = vrnfileOnClientOrNull;
			vrnfileOnClientOrNull = null;
		}
		// Without the "replace" or "revise" action the file is read-only on the server, so nothing
		// is uploaded.
		if (!serverFile.containsAction ("replace")
			&& !serverFile.containsAction ("revise"))
		{
			Status trouble = new StatusWarning
				(Messages.getString ("warning.modifiedfileisreadonly"));
			result = Status.merge (trouble, result);
			// should not be registered as modified again
			newBaseState.registerFile
				(serverFile.getId(),
						clientFile,
				 		serverFile.getName(),
						serverFile.getVirtualResourceName(),
					 	Synchronizer.getLastModified (serverFile),
					 	true);
			return result;
		}

		// Uploads into the artifact's first container; the artifact must have at least one.
		BscwId folderId = serverFile.getContainers ()[0].getId ();

		Status s2 = ClientFileCreated.uploadNewOrModifiedFile
			(briefcase, newBaseState, clientFile,
			 folderId,
			 lastModifiedOnServerUTC, serverFile.getType(),
			 progressIndicator,
			 serverFile.isVersioned (briefcase));
		result = Status.merge (s2, result);

		Status s = ensureLinksExist
			(briefcase, baseState, newBaseState);
		result = Status.merge (s, result);

		// Success replaces the merged status with a single info message.
		if (result.succeeded()) {
			result = new StatusInfo (Messages.getString ("success.sendmodifiedfiletoserver"));
		} else if (result.getError()) {
			result = Status.merge (new StatusError
				(Messages.getString ("error.uploadfileonserverinterrupted",
									new String[] {clientFile.getName ()}), null), result);
		} else if (result.getInterrupted()) {
			result = new StatusWarning
				(Messages.getString ("warning.uploadfileonserverinterrupted"));
		} else {
			result = new StatusError
									(Messages.getString ("error.internal.missingcase"), null);
		}
		return result;
	} // doHandle

	public String toString () {
		return ""+getClass().getName()
					+ " " + clientFile.getPath ()
					+ " " + serverFile;
	}


    /**
     * Make sure all necessary links to the server file exist in the local
     * file system.
     *
     * This method is called via doHandle, so its results will end up in the
     * new base state.
     */
    public Status ensureLinksExist
    							(Briefcase briefcase,
    							 BaseState baseState,
    							 NewBaseState newBaseState)
    {
		return NoChange.ensureLinksExist
							(briefcase, baseState, newBaseState,
							 serverFile, clientFile);
    }

	protected Status handleVersionsIfApplicable(Briefcase briefcase,
			ProgressIndicator applicableStagePi)
	{
		return handleVersions(briefcase, serverFile, clientFile,
				applicableStagePi);
	}

    public void handleVirtual(BaseState baseState, NewBaseState newBaseState) {
    	baseState.copyToForId(serverFile.getId(), newBaseState);
    }

	public ArrayList getVersionsToDeleteOrToDownload(boolean download)
	{
		return getVersionsToDeleteOrToDownload(serverFile, clientFile, download);
	}

    public boolean vrnChanged() { return vrnChanged; }
} // class ClientFileModified
