package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.util.ArrayList;

/**
 * This case of the conflict matrix:
 * both remote and local modifications.
 *
 */
public class Conflict extends Change implements BothFilesExist {
	private File clientFile;
	private File vrnfileOnClientOrNull;
	private boolean vrnChanged;
	
	private Artifact serverFile;
	private UtcTimeStamp lastModifiedOnServerUTC;

	public Conflict(File clientFile, File vrnfileOnClientOrNull, Artifact serverFile, UtcTimeStamp lastModifiedOnServerUTC) {
		this.clientFile = clientFile;
		this.vrnfileOnClientOrNull = vrnfileOnClientOrNull;
		if (vrnfileOnClientOrNull!=null)
			this.vrnChanged=true;
		this.serverFile = serverFile;
		this.lastModifiedOnServerUTC = lastModifiedOnServerUTC;
		this.fileToLinkTo = clientFile;
		logToJavaConsole("> conflict : "+this.clientFile.getName()+(vrnfileOnClientOrNull!=null?". Vrn changed.":""));
	}

	public File getFileOrNull() {
		return clientFile;
	}

	public int getChangePriority() {
		return 2;
	}

	// override
	protected Status doHandle(Briefcase briefcase, BaseState baseState, NewBaseState newBaseState, ProgressIndicator indicator) {
		Status intermediate = null;
		
		if (vrnfileOnClientOrNull!=null){
			//if the vrnlink is changed, the file is renamed locally,
			//all versions are deleted, all links to the old filename are deleted 
			//the clientFile will be set to vrnfileOnClientOrNull
			// A failed rename keeps the old state, so the next sync tries again. Versions are
			// deleted under the old name before the field is switched.
			if (!this.clientFile.renameTo(vrnfileOnClientOrNull)) {
				baseState.copyToForId(serverFile.getId(), newBaseState);
				return new StatusError(Messages.getString("error.renamelocalfile",
					new String[] {clientFile.getPath(), vrnfileOnClientOrNull.getPath()}), null);
			}
			this.deleteAllVersions(clientFile,briefcase);
			// Every path the base state records for this server id is passed, so links from the
			// previous sync that point at the old name are all removed.
			this.deleteAllLinks(baseState.getAllPathsForId(serverFile.getId()),briefcase);
			this.clientFile=this.vrnfileOnClientOrNull;
			// Cleared so that a second run of doHandle does not repeat the rename; vrnChanged
			// stays true for vrnChanged().
			this.vrnfileOnClientOrNull=null;
		}
		
		String problemDescription = Messages.getString("info.fileinconflict");
		String success = "";
		String interrupted = "";
		String fatal = "";
		String otherProblem = "";
		boolean isVersioned = false;
		
		try {
			// Errors here are not thrown on: they turn intermediate into an error, so the upload
			// below is skipped and the error branch further down runs.
			if (serverFile.isVersioned(briefcase))
				isVersioned = true;
			intermediate = Status.OK();
		} catch (Exception e) {
			e.printStackTrace();
			intermediate = new StatusError(Messages.getString("error.internal") + ": " + e.getMessage(), e);
		}		
		
		//The server timestamp passed to the upload is the last modification
		//on the server if the server file is versioned, else null

		boolean setLinkAndTimestamp = true;
		if (!intermediate.getError()){
			success = Messages.getString("success.sentconflictfiletoserver");
			interrupted = Messages.getString("warning.uploadconflictfileonserverinterrupted");
			fatal = Messages.getString("error.maybecorrupt");
			otherProblem = Messages.getString("error.sentconflictfiletoserver");
			
			logToJavaConsole("<Conflict> uploadNewOrModifiedFile: "+clientFile.getName()+" isVersioned="+isVersioned);			
			
			// The upload goes into the first container of the server file; getContainers() must
			// have at least one element or this throws.
			Status uploadStatus=ClientFileCreated.uploadNewOrModifiedFile(
					briefcase,
					newBaseState,
					clientFile,
					serverFile.getContainers()[0].getId(), 
					isVersioned?this.lastModifiedOnServerUTC:null,
					serverFile.getType(),
					indicator, isVersioned);
			// The upload status is merged first, so its outcome wins over the OK set by the
			// version check.
			intermediate=Status.merge(uploadStatus,intermediate);
			// A successful upload is taken to have written its own base state entry, so the folder
			// or file registration below is skipped.
			if (uploadStatus.succeeded())
				setLinkAndTimestamp=false;
		}
		else{
			success = "";
			interrupted = "";
			fatal = "";
			otherProblem = Messages.getString("error.detectifisversioned");
		}
		
		// For a container only the folder is registered; the timestamp tricks and link handling
		// below apply to files only.
		if (serverFile.isContainer()){
			if (setLinkAndTimestamp){
				Status folderStatus=newBaseState.registerFolder(
						clientFile.getPath(),
						serverFile.getId(),
						false
				);
				intermediate=Status.merge(intermediate,folderStatus);
			}
		}
		else{
			UtcTimeStamp newLastModified = Synchronizer.getLastModified(serverFile);

			// on an error, register an earlier server time stamp
			// so that the server file will be considered modified at the next sync
			if (intermediate.getError()) {
				// Ten seconds earlier: for a server time of 100000 ms the stored value is 90000
				// ms, which is older than the server copy at the next sync.
				newLastModified = new UtcTimeStamp(newLastModified.getDate().getTime()-10000);
			}
			
			if (setLinkAndTimestamp){
				Status registerFileStatus=newBaseState.registerFile(
						serverFile.getId(),
						clientFile,
						serverFile.getName(),
						serverFile.getVirtualResourceName(),
						newLastModified,
						intermediate.succeeded()
					);
				intermediate=Status.merge(intermediate,registerFileStatus);
			}
			
			//on an error, the client file timestamp is moved forward
			//so that the client file will be considered modified at the next sync
			if (intermediate.getError()) {
				long lm = clientFile.lastModified();
				// Ten seconds later: a client file at 50000 ms is set to 60000 ms, so it reads as
				// newer than the timestamp just registered.
				if (!clientFile.setLastModified(lm+10000))
					intermediate=Status.merge(intermediate,new StatusError(Messages.getString("error.settingtimestamp"), null));
			}			
			
			// write link to client file, if not yet created
			Status linksExistStatus=ensureLinksExist(briefcase, baseState, newBaseState);
			// Links are ensured even after an error; only their status is added to the result.
			intermediate=Status.merge(linksExistStatus,intermediate);
		}

		// On success a warning is still returned, so that the user sees that the file was in
		// conflict.
		if (intermediate.succeeded()) // intermediate == success
			return Status.merge(intermediate,
					new StatusWarning(problemDescription + success));
		else if (intermediate.getInterrupted())
			return new StatusWarning(problemDescription + interrupted + fatal);
		else if (intermediate.getError()) {
			// Both the upload messages and the underlying error are kept; otherProblem tells a
			// failed version check apart from a failed upload.
			return Status.merge(
					new StatusError(problemDescription + otherProblem + fatal, null),
					intermediate);
		}
		else { // should never happen
			return new StatusError(Messages.getString("error.internal.missingcase"), null);
		}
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
		return NoChange.ensureLinksExist(briefcase, baseState, newBaseState, serverFile, clientFile);
	}

	// override
	protected Status handleVersionsIfApplicable(Briefcase briefcase, ProgressIndicator indicator) {
		return handleVersions(briefcase, serverFile, clientFile, indicator);
	}
	
	// override
	public void handleVirtual(BaseState baseState, NewBaseState newBaseState){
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
