package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BriefcaseAssertionFailure;
import de.velledor.briefcase.BriefcaseInternalError;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.util.FileUtil;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.MangleUtil;
import de.velledor.briefcase.util.StringUtil;
import de.velledor.briefcase.util.UtcTimeStamp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The new base state for synchronization.
 * Not just the information that must be saved for the next
 * synchronization but also the additional information
 * about timestamps that were used in this synchronization.
 *
 */
public class NewBaseState {
	private Briefcase briefCase;

	private Map folderIDs = new HashMap();
	private File logFile;

	/** Constructs a new <TT>NewBaseState</TT> which provides methods
	 *  for writing the information contained in the archive file.
	 */
	public NewBaseState(Briefcase brCase, File fileForNewBaseState) {
		Log.log("NewBaseState: Briefcase:"+brCase+"File: "+fileForNewBaseState);
		briefCase = brCase;
		//if the parent file of fileForNewBaseState is not created, create it.
		fileForNewBaseState.getParentFile().mkdirs();
		logFile = fileForNewBaseState;
	}

	/**
	 * Writes the header.
	 */
	public Status init(boolean overwriteIfExisting) {
		Log.log("NewBaseState.init(): logFile:"+logFile+" forceOverwrite:"+overwriteIfExisting);
		// The result of delete is ignored; if the file stays, the exists check below throws.
		if (overwriteIfExisting)
		    logFile.delete();
		// The base state file is only appended to, so an old file left here would mix two syncs
		// into one record.
		if (logFile.exists()){
			Log.log("NewBaseState.init(): error logFile already exists");
			throw new BriefcaseInternalError("file for new base state already exists: " + logFile);
		}
		
	    StringBuffer buf=new StringBuffer();
	    buf.append("BSCWBriefcaseStart timeStamp=\""
	    		+ MangleUtil.toXmlAttributeString(UtcTimeStamp.now().toPreciseString())
	    		+ "\" akVersion=\"2.0\" "
	    		+ "\n");
	    buf.append("Owner name=\"" + MangleUtil.toXmlAttributeString(briefCase.getUser().getName()) + "\""
	    		+ " id=\"" + briefCase.getUser().getId() + "\"\n");
	    return appendToLogFile(buf.toString());
	}
	
	/** Registers a file that must be part of the new base state.
	 *  Writes the information into the file describing the archive. */
	public Status registerFile(BscwId serverFileID, File clientFile, String originalName, String savedName, UtcTimeStamp lastModifiedServer, boolean errorMarker) {
		// The client timestamp is read from the disk now, so it must be called after any rename or
		// setLastModified on the file.
		return registerFilePrim(serverFileID, originalName, savedName, lastModifiedServer, errorMarker, clientFile.lastModified(), clientFile.getPath());
	}
	
	protected Status registerFilePrim(BscwId serverFileID, String originalName, String savedName, UtcTimeStamp lastModifiedServer, boolean errorMarker, long lastModified, String path) {
		return appendToLogFile(
			"File id=\"" + serverFileID + "\""
			+ " lastModifiedClient=\"" + MangleUtil.toXmlAttributeString(new UtcTimeStamp(lastModified).toPreciseString()) + "\""
			+ " lastModifiedServer=\"" + MangleUtil.toXmlAttributeString(lastModifiedServer.toPreciseString()) + "\""
			+ " path=\"" + MangleUtil.toXmlAttributeString(path) + "\""
			+ " originalName=\"" + MangleUtil.toXmlAttributeString(originalName) + "\""
			+ " savedName=\"" + MangleUtil.toXmlAttributeString(savedName) + "\""
			+ " errorMarker=\"" + errorMarker + "\""
		    + "\n");
	}
	
	/** Registers a folder and remembers its ID for the folder name.
	 */
	public Status registerFolder(String folderName, BscwId serverFolderId, boolean errorMarker) {
		// The map is filled before the write, so the id is kept even if the append fails.
		folderIDs.put(folderName, serverFolderId);
		return appendToLogFile(
				"Folder id=\"" + serverFolderId + "\""
		    	+ " path=\"" + MangleUtil.toXmlAttributeString(folderName) + "\""
		    	+ "\n");
	}

	/** Returns the folder ID registered for a given folder name, or null. */
	public BscwId getRegisteredFolderIdOrNull(String folderName) {
		return (BscwId) folderIDs.get(folderName);
	}
	
	public Status registerLink(File clientFile, File fileToLinkTo, BscwId serverFileID) {
		String name = clientFile.getPath();
		// The base state keeps a link under its name without the extension; "a/doc.lnk" is written
		// as path "a/doc".
		if (!clientFile.getName().endsWith(".lnk"))
			throw new BriefcaseAssertionFailure("wrong link format for base state file, Filenames must end with .lnk: " + name);
		return registerLinkPrim(serverFileID, StringUtil.dropLast(4, name), fileToLinkTo.getPath()); // -4: drop ".lnk"
	}
	
	/**
	 * Writes a link entry from the given paths.
	 * @param serverFileID
	 * @param namePath
	 * @param targetPath
	 */
	protected Status registerLinkPrim(
			BscwId serverFileID,
			String namePath,
			String targetPath) {
		return appendToLogFile(
				"Link id=\"" + serverFileID + "\""
			+ " path=\"" + MangleUtil.toXmlAttributeString(namePath) + "\""
			+ " target=\"" + MangleUtil.toXmlAttributeString(targetPath) + "\""
			+ "\n");
	}

	/**
	 * appends a String to the fileForNewBaseState
	 * @param toWrite
	 */
	private Status appendToLogFile(String toWrite) {
		try {
			FileUtil.appendStringToFile(toWrite,logFile);
			
			return Status.OK();
		} catch (Exception e) {
			e.printStackTrace();
			return new StatusError(Messages.getString("error.savingsyncfile", new String[] {logFile.toString()}), e);
		}
	}

	public Status finish() {
	    // End marker; if it is missing, the file was not completed by this sync.
	    return appendToLogFile(
			"BSCWBriefcaseEnd\n");
	}
}
