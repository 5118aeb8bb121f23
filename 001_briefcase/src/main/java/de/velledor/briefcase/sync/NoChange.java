package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.ArrayUtil;
import de.velledor.briefcase.util.FileUtil;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.VectorUtil;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This case of the conflict matrix:
 * neither remote nor local modifications. 
 *
 */
public class NoChange extends Change implements BothFilesExist {
	private File clientFile;
	private File vrnfileOnClientOrNull;
	private boolean vrnChanged;
	
	private Artifact serverFile;
	private String[] paths;

	public NoChange(File clientFile, File vrnfileOnClientOrNull, Artifact serverFile, String[] paths) {
		this.clientFile=clientFile;
		this.vrnfileOnClientOrNull = vrnfileOnClientOrNull;
		if (vrnfileOnClientOrNull!=null)
			this.vrnChanged=true;
		this.serverFile = serverFile;
		this.paths = paths;
		this.fileToLinkTo = clientFile;
		logToJavaConsole("> "+this.clientFile.getName()+" unchanged"+(vrnfileOnClientOrNull!=null?", vrn changed!":""));
	}

	public File getFileOrNull() {
		return clientFile;
	}
	
	public int getChangePriority() {
		// Priority 4 when no versions are waiting to be purged or downloaded, 3 otherwise;
		// toBackup and downloadNew are never set.
		VersionInfo versionInfo = getVersionsToDeleteAndToDownload(this.serverFile, this.clientFile);

		ArrayList versionsToDownload = versionInfo.getVersionsToDownload();
		ArrayList filenamesToDelete = versionInfo.getFilenamesToDelete();
		
		boolean toBackup = false ;
		boolean toPurge = false ;
		boolean toDownload = false ;
		boolean downloadNew = false ;
		
		if (filenamesToDelete != null && filenamesToDelete.size() > 0)
			toPurge=true;
		if (versionsToDownload != null && versionsToDownload.size() > 0)
			toDownload=true;
		
		if (!toBackup && !toPurge && !toDownload)
			return 4;
		return 3;
	}
	
	// override
	protected Status doHandle(Briefcase briefcase, BaseState baseState, NewBaseState newBaseState, ProgressIndicator indicator) {
		Status intermediate = null;
		
		if (serverFile.isContainer()) {
			intermediate = newBaseState.registerFolder(
					clientFile.getPath(),
					serverFile.getId(),
					false
				);
		} else {
			//if the vrnlink is changed, the file is renamed locally,
			//all versions are deleted, all links to the old filename are deleted 
			//the clientFile will be set to vrnfileOnClientOrNull

			if (vrnfileOnClientOrNull!=null){
				
				Log.log("rename clientFile: "+clientFile.getName()+"->"+vrnfileOnClientOrNull.getName());
				
				// Same order as in Conflict: versions and old links are removed under the old
				// name, then the field moves to the new name. A failed rename keeps the old
				// state, so the next sync tries again.
				if (!this.clientFile.renameTo(vrnfileOnClientOrNull)) {
					handleVirtual(baseState, newBaseState);
					return new StatusError(Messages.getString("error.renamelocalfile",
						new String[] {clientFile.getPath(), vrnfileOnClientOrNull.getPath()}), null);
				}
				this.deleteAllVersions(clientFile,briefcase);
				this.deleteAllLinks(paths,briefcase);
				this.clientFile=this.vrnfileOnClientOrNull;
				this.vrnfileOnClientOrNull=null;
			}
			
			// The server timestamp is recorded with no error marker, since neither side changed.
			intermediate = newBaseState.registerFile(
				serverFile.getId(),
				this.clientFile,
				serverFile.getName(),
				serverFile.getVirtualResourceName(),
				Synchronizer.getLastModified(serverFile),
				false
				);
			
			//register the parent folders of every path; the path elements from index 1
			//up to the one before the last are the ids of the folders
			Vector pathVector = (Vector) briefcase.getPathsTable().get(serverFile.getId());

			File folder;
			String[] targetPaths = Synchronizer.getTargetPaths(briefcase, serverFile.getId());
			for (int i = 0; i < pathVector.size(); i++) {
				// Each path starts from its own local parent folder and walks upward one level
				// per id.
				folder=new File(targetPaths[i]).getParentFile();
				Vector path = (Vector) pathVector.elementAt(i);

				String folderName = folder.getPath();
				for (int j = 1; j < path.size()-1; j++){
					// The walk stops at the briefcase root folder, so folders above it are never
					// registered.
					if (folderName.equals(briefcase.getUser().getPathOnClient().getPath())) break;
					intermediate=Status.merge(intermediate,newBaseState.registerFolder(folderName, (BscwId)path.elementAt(j), false));

					folder = new File(folderName);
					folderName = folder.getParent();
				}
			}

			// write links to client file, which were not created
			Status linksExistStatus=ensureLinksExist(
				briefcase, 
				baseState, 
				newBaseState
			);
			intermediate=Status.merge(intermediate,linksExistStatus);

		}
		indicator.progress(indicator.getStageSize());
		return intermediate;
	}

	// override
	public Artifact getArtifact() {
		return serverFile;
	}
	
	public File getClientFile() {
		return clientFile;
	}

	// override
	public Status ensureLinksExist(Briefcase briefcase, BaseState baseState, NewBaseState newBaseState) {
		return ensureLinksExist(briefcase, baseState, newBaseState, serverFile, clientFile);
	}

	/**
	 * Remove an element that is equivalent to the path of clientFile from clientPaths.
	 * @param clientFile
	 * @param clientPaths
	 * @param ignoreCase
	 * @return true if clientPaths was modified by this operation
	 */
	public static boolean removeClientPath(
		File clientFile, 
		Vector clientPaths, 
		boolean ignoreCase
	) {
		String path = clientFile.getPath();
		
		for (Enumeration e = clientPaths.elements(); e.hasMoreElements(); ) {		
			Object clientPath = e.nextElement();
			// The match ignores case when ignoreCase is set. Only the first matching element is
			// removed.
			if (ignoreCase && path.equalsIgnoreCase(clientPath.toString()) || 
					!ignoreCase && path.equals(clientPath.toString()))
			return clientPaths.removeElement(clientPath);
			
		}
		return false;
	}

	/**
     * Checks whether the links, whose paths are obtained from the server,
     * are consistent with the client's structure, and writes
     * the links which were missing, in case of consistency,
     * in the client and puts these too in the baseState (like the new files).
     * Local link paths that are no longer needed are deleted.
     * @param briefcase
     * @param baseState
     * @param newBaseState
     * @param serverFile
     * @param clientFile
     * @return the merged status of all operations
	 */
	public static Status ensureLinksExist(Briefcase briefcase, BaseState baseState, NewBaseState newBaseState, Artifact serverFile, File clientFile) {
		// these arrays are used in order to check any inconsistency between server and client paths
		Vector pathIfServerArtifact = (Vector)briefcase.getPathsTable().get(serverFile.getId());
		// baseState may be null; then there are no old local paths to reuse or delete.
		String[] briefcasePlatformPaths = baseState==null?new String[0]:baseState.getAllPathsForId(serverFile.getId());
		String[] targetPlatformPaths = Synchronizer.getTargetPaths(briefcase, serverFile.getId());

		// local paths which were not found in targetPaths will be deleted
		Vector deleteIfNotFound = VectorUtil.fromArray(briefcasePlatformPaths);

		// modify it as necessary:
		// directly below: found in targetPaths;
		// register obsolete local paths as needed to be deleted later.
		removeClientPath(clientFile, deleteIfNotFound, true);
		Status intermediate = Status.OK();
		
		for (int targIndex = 0; targIndex < targetPlatformPaths.length; ++targIndex) {
			File link = new File(targetPlatformPaths[targIndex]);
			// The parent folder is read without a null check; a target path must therefore contain
			// a folder part.
			File directory = new File(link.getParent());
			// If it's on the target platform but not on the target filesystem
			if (!link.exists()) {

				boolean createLink = true;
				if (directory.exists()) {

					// Cache names; check for match of one of these namePaths.
					// deleteIfNotFound.removeElement() called potentially
					// twice for clientFile, which should be harmless.
					String[] directoryNames = directory.list();
					String[] namePaths = new String[directoryNames.length];
					for (int n = 0; n < directoryNames.length; ++n)
						namePaths[n] =
							new File(directory, directoryNames[n]).getPath();
					// An existing link under another name in the target folder is reused: it is
					// registered, and no new link is written.
					for (int i = 0; i < briefcasePlatformPaths.length; ++i) {
						if (ArrayUtil.contains(
							namePaths,
							briefcasePlatformPaths[i])) {
							newBaseState.registerLink(
								new File(briefcasePlatformPaths[i]),
								clientFile,
								serverFile.getId());
							createLink = false;
							deleteIfNotFound.removeElement(briefcasePlatformPaths[i]);
							break;
						}
					}
				}
				if (createLink) {
					//check whether parentFolder name is valid.
					Status validLegal = Status.merge(ServerFileCreated.checkPathLegalAndWarn(directory.getName(), clientFile.getPath(), false), 
													ServerFileCreated.checkPathTooLongAndWarn(directory.getAbsolutePath(), clientFile.getPath()));
					if (validLegal.succeeded()){
						// The folder chain is created from the server path at the same index as
						// the target path; both arrays must line up.
						Status recursionStatus = ServerFileCreated.registerFolderAndCreate(
								briefcase,
								newBaseState,
								(Vector)pathIfServerArtifact.elementAt(
									targIndex),
								directory);
						if (recursionStatus.succeeded()) {
							File linkFile = new File(directory,serverFile.getVirtualResourceName()+".lnk");
							Status linkStatus = linkFile.exists() ? Status.OK() : FileUtil.writeLink(
									directory,
									serverFile.getVirtualResourceName(),
									clientFile);
							intermediate=Status.merge(intermediate,linkStatus);
							// Only this target's own write decides, so an error at an earlier
							// target does not stop the later link registrations.
							if(!linkStatus.getError()){
								intermediate=Status.merge(intermediate,FileUtil.writeLastModified(linkFile, serverFile));
								newBaseState.registerLink(
									linkFile,
									clientFile,
									serverFile.getId());
								// The absolute path is removed here, but the delete list holds
								// base state paths; if they are relative, the entry stays and the
								// link is deleted.
								deleteIfNotFound.removeElement(
									linkFile.getAbsolutePath());
							}
						}
						else
							intermediate=Status.merge(intermediate,recursionStatus);
					}
					else
						intermediate=Status.merge(intermediate,validLegal);
				}
			}
		}

		// those locally existing paths have now to be removed
		// which were not found in targetPaths as registered above.
		for (int i = 0; i < deleteIfNotFound.size(); ++i) {
			String path = (String) deleteIfNotFound.elementAt(i);
			FileUtil.deleteIfExists(new File(path));
		}
		
		return intermediate;
	}

	// override
	protected Status handleVersionsIfApplicable(Briefcase briefcase, ProgressIndicator indicator) {
		return handleVersions(briefcase, serverFile, clientFile, indicator);
	}
	
	// override
	public void handleVirtual(BaseState baseState, NewBaseState newBaseState){
		if (serverFile.isContainer()) {
			newBaseState.registerFolder(
					clientFile.getPath(),
					serverFile.getId(),
					false);
		} else {
			newBaseState.registerFile(
					serverFile.getId(),
					clientFile,
					serverFile.getName(),
					serverFile.getVirtualResourceName(),
					Synchronizer.getLastModified(serverFile),
					false);
		}
	}
	
	// override
	public ArrayList getVersionsToDeleteOrToDownload(boolean download){
		return getVersionsToDeleteOrToDownload(serverFile, clientFile,download);
	}
	
	// override
	public boolean vrnChanged(){
		return this.vrnChanged;
	}
}
