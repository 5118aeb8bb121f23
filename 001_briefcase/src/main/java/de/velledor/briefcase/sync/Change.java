package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BriefcaseApplet;
import de.velledor.briefcase.BriefcaseAssertionFailure;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.ArrayUtil;
import de.velledor.briefcase.util.DirectoryUtil;
import de.velledor.briefcase.util.FileUtil;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Base of all sync decisions: the static factories compare each client file and each server
 * artifact with the old base state and pick one concrete Change; instances then apply themselves
 * through handle().
 */
public abstract class Change
{
	/**
	 * Cached by getVersionsToDeleteAndToDownload; once set, later calls return it whatever
	 * arguments they get.
	 */
	private VersionInfo versionsInfo = null;
	
	/** used for linking the source file in the status / log page */
	protected File	fileToLinkTo;
	/** General status information */
	private de.velledor.briefcase.Status status;
	
	public Change() {
		versionsInfo = null;
	}
	
	/**
	 * erzeugt einen Change bzgl. der Datei clientFile auf dem Client
	 * 
	 * @param bri
	 *            aktuelles BriefcaseObjekt
	 * @param clientFile
	 *            Datei, fuer die der Change erzeugt werden soll
	 * @param oldBaseState
	 *            alter Basestate (wie bei letzter Synchronisation)
	 * @param artifacts
	 *            aktueller Stand auf dem Server
	 * @return der entstandene Change
	 */
	private static Change createChangeForClient(Briefcase bri,
			File clientFile, BaseState oldBaseState, Hashtable<BscwId, Artifact> artifacts)
	{
		// Folders follow their own rules, because they are looked up with getFolderIdForPath and
		// carry no timestamps.
		if (clientFile.isDirectory())
		{
			return createChangeForFolder(bri, clientFile,
					oldBaseState, artifacts);
		}
		BscwId baseStateId = oldBaseState
				.getIdForPathOrNull(clientFile.getPath());
		UtcTimeStamp fileTimeStampUTC = new UtcTimeStamp(clientFile
				.lastModified());
		// Looked up by path, not by id, so it can differ from the artifact the base state id
		// points to; that difference drives the IdentityChange and VRN cases below.
		Artifact currentFile = determineServerFileFromClientPath(bri,
				artifacts, clientFile);
		// A file on the client that is a container on the server is a type clash, and it wins over
		// every id-based check.
		if (currentFile != null && currentFile.isContainer())
		{// Datei auf dem Client ist auf dem Server ein Ordner
			return new GenderChange(clientFile, currentFile,
					Synchronizer.getLastModified(currentFile));
		}
		// With no base state entry the file was never synced, so the timestamps below would not
		// exist.
		if (baseStateId == null)
		{
			return createChangeForMissingId(bri, clientFile, artifacts,
					oldBaseState, fileTimeStampUTC);
		}
		String[] baseStatePaths = oldBaseState
				.getAllPathsForId(baseStateId);
		Artifact currentArtifact = artifacts.get(baseStateId);
		boolean wasMoved = wasMoved(bri, baseStatePaths, currentArtifact);
		boolean errorMarker = oldBaseState.getErrorMarkerForId(baseStateId);
		UtcTimeStamp lastModifiedOnServerUTC = Synchronizer
				.getLastModified(currentArtifact);
		UtcTimeStamp baseStateClientTimeStampUTC = oldBaseState
				.getClientTimeStampForId(baseStateId);
		UtcTimeStamp baseStateServerTimeStampUTC = oldBaseState
				.getServerTimeStampForId(baseStateId);
		if (BriefcaseApplet.debug)
		{
			Log.log("# ------------------------------------------");
			Log.log("local file: " + clientFile);
			Log.log("Artifact ID (artifactsTable):"
					+ (currentArtifact == null ? "none"
							: currentArtifact.getId().toString()));
			Log.log("CurrentArtifact ID (FromClientPath):"
					+ (currentFile == null ? "none" : currentFile
							.getId().toString()));
			Log.log("file was moved: " + wasMoved);
			Log.log("timestamp of local file (via file system): \t"
					+ fileTimeStampUTC.toUTCString());
			Log.log("last timestamp of local file (via BaseState): \t"
					+ baseStateClientTimeStampUTC.toUTCString());
			Log.log("timestamp of remote file (from server): \t"
					+ lastModifiedOnServerUTC.toUTCString());
			Log
					.log("last timestamp of remote file (via BaseState): \t"
							+ baseStateServerTimeStampUTC
									.toUTCString());
			Log.log("Errormarker (has there been errors in last sync?): " + errorMarker);
			Log
					.log("local not modified (fileTimeStampUTC.equals(baseStateClientTimeStampUTC))?: "
							+ fileTimeStampUTC
									.equals(baseStateClientTimeStampUTC));
			Log
					.log("local not modified with DSTSwitch(fileTimeStampUTC.equalsRegardingDSTChangeSinceLastUse(baseStateClientTimeStampUTC))?: "
							+ fileTimeStampUTC
									.equalsRegardingDSTChangeSinceLastUse(baseStateClientTimeStampUTC));
			Log
					.log("remote not modified (lastModifiedOnServerUTC.equals(baseStateServerTimeStampUTC))?: "
							+ lastModifiedOnServerUTC
									.equals(baseStateServerTimeStampUTC));
		}

		// An error marker from the last sync forces the file to count as modified locally, so a
		// failed transfer is tried again instead of being taken as settled.
		boolean localNotModified = wasNotChangedLocally(fileTimeStampUTC,baseStateClientTimeStampUTC) && !errorMarker;
		
		// The anonymous Change below can only capture a final local.
		final File finalFileOnClient = clientFile;
		// Zeitstempel nur unter Beruecksichtigung der Sommer-/Winterzeitumstellung gleich: Warnung protokollieren
		if (!fileTimeStampUTC.equals(baseStateClientTimeStampUTC)
				&& fileTimeStampUTC.equalsRegardingDSTChangeSinceLastUse(baseStateClientTimeStampUTC))
		{
			Synchronizer.getInstance().log(new Change()
			{
				{
					fileToLinkTo = finalFileOnClient;
				}

				public int getChangePriority()
				{
					return 0;
				}

				protected Status doHandle(Briefcase bri, BaseState oldBaseState,
						NewBaseState newBaseState, ProgressIndicator progress)
				{
					return null;
				}

				public File getFileOrNull()
				{
					return finalFileOnClient;
				}

				protected Status handleVersionsIfApplicable(Briefcase bri, ProgressIndicator progress)
				{
					return Status.OK();
				}

				public void handleVirtual(BaseState oldBases, NewBaseState currentState)
				{
				}

				public ArrayList getVersionsToDeleteOrToDownload(boolean download)
				{
					return null;
				}

				public boolean vrnChanged()
				{
					return false;
				}
			}, new StatusWarning(Messages.getString("warning.timestampequalafterdstswitch",
					new String[] { clientFile.toString() })));
		}
		
		// die Datei ist auf dem Server unter einem anderen Pfad (Versionsnummerierung) vorhanden
		boolean vrnchanged = currentFile == null && currentArtifact != null;
		File vrnfile = null;
		// Every id in the base state is expected to have a client timestamp; a missing one is an
		// inconsistent base state, not a normal case.
		if (baseStateClientTimeStampUTC == null)
		{
			throw new BriefcaseAssertionFailure("ERROR: no entry: " + clientFile);
		}
		if (vrnchanged)
		{
			vrnfile = new File(currentArtifact
					.getPrimaryPath(bri));
			Log
					.log("VRN-Change: vrnfileOnClient="
							+ vrnfile.getName());
			// A rename caused by version numbering must not also be reported as a server move.
			wasMoved = false;
			// Something already sits at the new name, so renaming would overwrite it.
			if (vrnfile.exists())
			{
				Log
						.log("VRN-Change: lokale Datei existiert bereits -> VRN-Konflikt!");
				return new VrnConflict(clientFile, vrnfile,
						currentArtifact,
						lastModifiedOnServerUTC);
			}
		}
		// && binds tighter than ||. The block is entered when the file is unchanged, when no
		// server path matches, or when the matching path belongs to this same id. Otherwise the
		// path now belongs to another artifact.
		if (localNotModified && !errorMarker || currentFile == null
				|| baseStateId.equals(currentFile.getId()))
		{
			// The id is gone from the server table, so the file was deleted there.
			if (currentArtifact == null)
			{
				return new ServerFileDeleted(clientFile, baseStateId,
						baseStatePaths, localNotModified , false);
			}
			if (wasMoved)
			{
				return new ServerFileMoved(clientFile, currentArtifact, localNotModified);
			}
			return createChangesStandard(clientFile, vrnfile, baseStatePaths, currentArtifact,
					lastModifiedOnServerUTC,
					baseStateClientTimeStampUTC, baseStateServerTimeStampUTC, localNotModified);
		}
		// der Client-Pfad gehoert auf dem Server zu einem anderen Artifact
		return new IdentityChange(clientFile, currentFile,
				Synchronizer.getLastModified(currentFile));
	}

	/**
	 * deletes all .lnk files of a given set of paths
	 * 
	 * @param allPathsForId
	 *            all paths of a given id
	 * @param bri
	 *            active BriefcaseObjekt
	 */
	protected static void deleteAllLinks(String[] allPathsForId,
			Briefcase bri)
	{
		// Links are moved to the trash, not deleted, and only the ones that exist.
		for (int i = 0; i < allPathsForId.length; i++)
		{
			if (new File(allPathsForId[i] + ".lnk").exists())
			{
				moveFileIntoTrash(new File(allPathsForId[i]
						+ ".lnk").getAbsolutePath(), bri);
			}
		}
	}

	private static boolean versionsMustBeUpdated(Briefcase bri,
			String[] paths, Artifact serverFile)
	{
		return false;
	}

	/**
	 * tests, if a Artifact's primary location is different from the actual
	 * location on the client, found in the parameter paths
	 * 
	 * @param bri
	 *            active BriefcaseObjekt
	 * @param paths
	 *            all actual paths of a given id on the client
	 * @param currentFile
	 *            the file on the server
	 * @return boolean value
	 */
	private static boolean wasMoved(Briefcase bri, String[] paths,
			Artifact currentFile)
	{
		// With no server artifact there is nothing to compare, so a deleted file never counts as
		// moved.
		if (currentFile == null)
			return false;
		String[] targetpaths = Synchronizer.getTargetPaths(bri, currentFile.getId());
		List pathToList = Arrays.asList(paths);
		List pathFromList = Arrays.asList(targetpaths);
		// This is a symmetric difference. Any client path the server lacks, or any server path the
		// client lacks, counts as a move, order aside. Example: {a/x} against {b/x} leaves 1+1, so
		// true.
		Set setTo = new HashSet(pathToList);
		Set setFrom = new HashSet(pathFromList);
		setTo.removeAll(pathFromList);
		setFrom.removeAll(pathToList);
		if ((setFrom.size() + setTo.size()) != 0)
			return true;
		else
			return false;
	}

	/**
	 * creates standard Change for a scenario, where the file has been changed
	 * either on client or server
	 * 
	 * @param clientFile
	 *            file on the client
	 * @param vrnfileOnClient
	 *            file on the client, if versionnumbering was used
	 * @param paths
	 *            all paths on the client
	 * @param currentFile
	 *            the current file from server
	 * @param lastModifiedOnServer
	 *            timestamp of file on the server
	 * @param baseStateClientTimeStamp
	 *            timestamp of file on the client from last sync
	 * @param baseStateServerTimeStamp
	 *            timestamp of file on the server from last sync
	 * @param clientNotModified
	 *            indicates, if the file on the client is unchanged since the
	 *            last sync
	 * @return the resulting change
	 */
	private static Change createChangesStandard(File clientFile,
			File vrnfileOnClient, String[] paths, Artifact currentFile,
			UtcTimeStamp lastModifiedOnServer, UtcTimeStamp baseStateClientTimeStamp,
			UtcTimeStamp baseStateServerTimeStamp, boolean clientNotModified)
	{
		Change change = null;
		if (clientNotModified)
		{
			// Neither side changed, so no transfer is needed.
			if (lastModifiedOnServer.equals(baseStateServerTimeStamp))
			{
				change = new NoChange(clientFile, vrnfileOnClient,
						currentFile, paths);
			}
			else
			{
				// The server timestamp moved, but the content may be the same; the size and MD5
				// check decides.
				change = getServerFileModifiedConflictOrNoChange(clientFile,
						vrnfileOnClient, paths, currentFile, lastModifiedOnServer,
						true);
			}
		}
		else
		{
			if (lastModifiedOnServer.equals(baseStateServerTimeStamp))
			{
				change = new ClientFileModified(clientFile, vrnfileOnClient,
						currentFile, lastModifiedOnServer);
			}
			else
			{
				change = getServerFileModifiedConflictOrNoChange(clientFile,
						vrnfileOnClient, paths, currentFile, lastModifiedOnServer,
						false);
			}
		}
		return change;
	}

	/**
	 * tests changes on server side do not result in conflict with changes on
	 * client side
	 * 
	 * @param clientFile
	 *            file on the client
	 * @param vrnfileOnClient
	 *            file on the client, if versionnumbering was used
	 * @param paths
	 *            all paths on the client
	 * @param currentFile
	 *            the current file from server
	 * @param lastModifiedOnServer
	 *            timestamp of file on the server
	 * @param clientNotModified
	 *            indicates, if the file on the client is unchanged since the
	 *            last sync
	 * @return the resulting change
	 */
	private static Change getServerFileModifiedConflictOrNoChange(
			File clientFile, File vrnfileOnClient, String[] paths,
			Artifact currentFile, UtcTimeStamp lastModifiedOnServer,
			boolean clientNotModified)
	{
		Change change;
		// check, if both file contents are the same
		long localSize = clientFile.length();
		if (currentFile.getSize() != localSize)
		{
			if (clientNotModified)
			{
				change = new ServerFileModified(clientFile,
						vrnfileOnClient, currentFile);
			}
			else
			{
				change = new Conflict(clientFile, vrnfileOnClient,
						currentFile, lastModifiedOnServer);
			}
		}
		else
		/* localSize == serverSize */
		{
			if (!(currentFile.getMD5String()
					.equals(FileUtil.getMD5Checksum(clientFile))))
			{
				if (clientNotModified)
				{
					change = new ServerFileModified(clientFile,
							vrnfileOnClient, currentFile);
				}
				else
				{
					change = new Conflict(clientFile, vrnfileOnClient,
							currentFile, lastModifiedOnServer);
				}
			}
			else
			{
				// Same size and checksum: the content matches, so a changed timestamp alone is not
				// a conflict.
				change = new NoChange(clientFile, vrnfileOnClient,
						currentFile, paths);
			}
		}
		return change;
	}

	/**
	 * create a change scenario, where a file exists on the client and has no
	 * id in the base_state
	 * 
	 * @param bri
	 *            active BriefcaseObjekt
	 * @param clientFile
	 *            file on the client
	 * @param artifacts
	 *            hashtable of artifacts on the server (aktuellServerStand)
	 * @param oldBaseState
	 *            base_state (aktuellClientStand)
	 * @param fileTimeStamp
	 *            timestamp of file on the client
	 * @return the resulting change
	 */
	private static Change createChangeForMissingId(Briefcase bri,
			File clientFile, Hashtable<BscwId, Artifact> artifacts,
			BaseState oldBaseState, UtcTimeStamp fileTimeStamp)
	{
		Change change;
		Artifact currentFile = determineServerFileFromClientPath(bri,
				artifacts, clientFile);
		if (currentFile == null)
		{
			// client ist neu
			change = new ClientFileCreated(clientFile);
		}
		else
		{
			// Datei existiert auf Client und Server, ist aber nicht im base_state
			UtcTimeStamp lastModifiedOnServer = Synchronizer
					.getLastModified(currentFile);
			// A file is on both sides at the same path but was never recorded. Its history is
			// unknown, so a Conflict is reported even if the contents match.
			change = new Conflict(clientFile, null, currentFile,
					lastModifiedOnServer);
		}
		return change;
	}

	/**
	 * creates a Change for a folder on the client
	 * 
	 * @param bri
	 *            active BriefcaseObjekt
	 * @param clientFile
	 *            file on the client
	 * @param oldBaseState
	 *            base_state
	 * @param artifacts
	 *            hashtable of artifacts on the server
	 * @return the resulting change
	 */
	private static Change createChangeForFolder(Briefcase bri,
			File clientFile, BaseState oldBaseState, Hashtable<BscwId, Artifact> artifacts)
	{
		Change change;
		BscwId baseStateId = oldBaseState.getFolderIdForPath(clientFile
				.getPath());
		if (baseStateId == null)
		{
			// folder ist nicht im base_state
			Artifact currentFile = determineServerFileFromClientPath(bri,
					artifacts, clientFile);
			// A client folder that maps to a server file is a type clash.
			if (currentFile != null && !(currentFile.isContainer())) // Ordner
			// auf dem Client ist auf dem Server eine Datei
			{
				change = new GenderChange(clientFile, currentFile,
						Synchronizer.getLastModified(currentFile));
			}
			else if (currentFile != null)
			{
				String[] baseStatePathOfFolders = oldBaseState
						.getAllPathsForId(currentFile.getId());
				// The server folder is already at this path but missing from the base state; it is
				// adopted without any transfer.
				change = new NoChange(clientFile, null, currentFile,
						baseStatePathOfFolders);
			}
			else
			{
				change = new ClientFolderCreated(clientFile);
			}
		}
		else
		{
			// This reads the briefcase's own table, not the artifacts passed in, so artifacts
			// already consumed by createChangeList are still found here.
			Artifact currentFile = bri.getArtifactsTable().get(baseStateId);
			if (currentFile == null)
			{
				// folder wurde auf dem server geloescht
				change = new ServerFolderRemoved(clientFile);
			}
			else if (!(currentFile.isContainer()))
			{
				// Ordner auf dem Client ist auf dem Server eine Datei
				change = new GenderChange(clientFile, currentFile,
						Synchronizer.getLastModified(currentFile));
			}
			else if (!ArrayUtil.contains(Synchronizer.getTargetPaths(bri, baseStateId),
					clientFile + ""))
			// folder wurde auf dem server verschoben
			{
				change = new ServerFolderMoved(clientFile, currentFile);
			}
			else if (!clientFile.exists()) // folder wurde aus Sicht des Clients geloescht
			{
				change = new ClientFolderRemoved(currentFile, clientFile
						.getPath());
			}
			else
			{
				String[] baseStatePathOfFolders = oldBaseState
						.getAllPathsForId(baseStateId);
				change = new NoChange(clientFile, null, currentFile,
						baseStatePathOfFolders);
			}
		}
		return change;
	}

	/**
	 * determine the current file on the server from the actual path on the client
	 * 
	 * @param bri
	 *            active BriefcaseObjekt
	 * @param artifacts
	 *            hashtable of artifacts of the server
	 * @param clientFile
	 *            given client file
	 * @return the resulting file
	 */
	private static Artifact determineServerFileFromClientPath(
			Briefcase bri, Hashtable<BscwId, Artifact> artifacts, File clientFile)
	{
		// Linear scan over every artifact and all its target paths, so the cost is artifacts times
		// paths for each client file. Paths are compared ignoring case; the first match wins, and
		// hashtable order is not fixed.
		Enumeration en = artifacts.keys();
		while (en.hasMoreElements())
		{
			BscwId id = (BscwId) en.nextElement();
			Artifact current = artifacts.get(id);
			String[] allPathsForCurrentID = Synchronizer.getTargetPaths(bri, current.getId());
			for (int i = 0; i < allPathsForCurrentID.length; i++)
			{
				String path = allPathsForCurrentID[i];
				if (path.equalsIgnoreCase(clientFile.getPath()))
				{
					return current;
				}
			}
		}
		return null;
	}

	/**
	 * adds all possible changes of a client side directory
	 * 
	 * @param briefcase
	 *            active BriefcaseObjekt
	 * @param clientFilesArr
	 *            array containing all Files on the client
	 * @param oldBaseState
	 *            BaseState
	 * @param serverFilesArr
	 *            hashtable containing all Files on the server
	 * @return the resulting changes, grouped by their top-level directory
	 */
	public static HashMap < File, ArrayList < Change>> createChangeList(Briefcase briefcase,
			File[] clientFilesArr, BaseState oldBaseState, Hashtable<BscwId, Artifact> serverFilesArr)
	{
		// Works on a copy because matched artifacts are removed below. Whatever is left after the
		// client pass has no client file.
		Hashtable<BscwId, Artifact> serverFiles = (Hashtable<BscwId, Artifact>) serverFilesArr
				.clone();
		final int initialSize = 11;  // initial size of the change list
		Vector<Change> changes = new Vector<Change>(initialSize);
		Change currentChange = null;
		
		HashMap < File, ArrayList < Change >> changesTMP = new HashMap < File, ArrayList< Change>> (); 
		
		File rootDir = briefcase.getUser().getPathOnClient();
		
		// Erzeuge alle Changes auf der Client-Seite
		Log.log("** creating changes for client files ** ");
		for (int i = 0; i < clientFilesArr.length; i++)
		{
			File clientFile = clientFilesArr[i];
			currentChange = createChangeForClient(briefcase, clientFile,
					oldBaseState, serverFiles);
			changes.addElement(currentChange);
			// Removing the matched artifact keeps the server pass from creating a second Change
			// for the same file.
			if (currentChange instanceof BothFilesExist)
			{
				Artifact sf = serverFiles.get(((BothFilesExist) currentChange)
						.getArtifact().getId());
				// if this is false, one local file was mapped to several
				// Artifacts
				if (sf != null)
				{
					serverFiles.remove(sf.getId()); 
				}
			}
			putChangeToTopLevelDir(changesTMP, rootDir, clientFile,
					currentChange);
		} // end for (i)
		// Erzeuge alle Changes auf der Server-Seite
		Log.log("** creating changes for server files ** ");
		Enumeration en = serverFiles.keys();
		while (en.hasMoreElements())
		{
			BscwId id = (BscwId) en.nextElement();
			Artifact currentFile = serverFiles.get(id);
			Log.log("** processing server file: #"+id.toString()+" artifact="+currentFile.getName());
			// Reached only for artifacts no client file matched, so the client side is either gone
			// or was never created.
			currentChange = createChangeForServer(oldBaseState, id, currentFile);
			changes.addElement(currentChange);
			File fileOnClient = new File(currentFile.getPrimaryPath(briefcase)); 
			putChangeToTopLevelDir(changesTMP, rootDir, fileOnClient,
					currentChange);
		} // end while(en.hasMoreElements())
		
		Log.log("** done creating change list");
		return changesTMP;
	} // end createChangeList()

	private static void putChangeToTopLevelDir(HashMap < File, ArrayList < Change>> changesTMP,
			File rootDir, File clientFile, Change currentChange)
	{
		File topLevelDir;
		// Assumes clientFile has a parent. A file at the root would make getParentFile null.
		if (clientFile.getParentFile().equals(rootDir)) {
			topLevelDir = clientFile; // top-level elements must be represented by a dir instance as well
		}
		else {
			topLevelDir = DirectoryUtil.getToplevelDirBelowDir(clientFile, rootDir);
		}
		ArrayList < Change > changeList = changesTMP.get(topLevelDir);
		// The map is keyed by top-level entry below the root, so all changes under one top-level
		// directory stay in one list.
		if(changeList==null)
		{// no list for this dir yet, create one
			changeList = new ArrayList < Change > ();
		}
		changeList.add(currentChange); 
		changesTMP.put(topLevelDir, changeList);
	}

	/**
	 * creates a change scenario, where no client side file exists
	 * 
	 * @param oldBaseState
	 *            base_state
	 * @param serverFileId
	 *            id of the file on the server side
	 * @param currentFile
	 *            current file on server side
	 * @return the resulting change
	 */
	private static Change createChangeForServer(BaseState oldBaseState, BscwId serverFileId,
			Artifact currentFile)
	{
		Change change;
		String pathForId = oldBaseState.getPathForIdOrNull(serverFileId);
		// A base state path for an unmatched server artifact means the client once had it and has
		// since removed it.
		if (currentFile.isContainer())
		{
			if (pathForId != null)
			{
				change = new ClientFolderRemoved(currentFile, pathForId);
			}
			else
			{
				change = new ServerFolderCreated(currentFile);
			}
		}
		else
		{
			if (pathForId != null)
			{
				change = new ClientFileRemoved(currentFile, pathForId);
			}
			else
			{
				change = new ServerFileCreated(currentFile);
			}
		}
		return change;
	}

	public boolean isFolderChange()
	{
		return false;
	}

	public abstract int getChangePriority();
	
	public abstract boolean vrnChanged();

	protected void logToJavaConsole(String string)
	{
		Log.log("\n" + string);
	}

	/**
	 * returns the base url of the BSCW-server
	 * 
	 * @param bri
	 *            active BriefcaseObjekt
	 * @param serverFileUrl
	 *            url of a given file
	 * @return the resulting URL
	 */
	public static URL getBaseUrl(Briefcase bri, String serverFileUrl)
	{
		// The file URL is appended as plain text, so serverFileUrl has to fit directly after the
		// server URL.
		String serURL = bri.getServerUrl().toString();
		Log.log("Change.getBaseUrl: " + serURL.toString());
		URL baseUrl = null;
		try
		{
			baseUrl = new URL(serURL+serverFileUrl);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		// If the URL was malformed, baseUrl is still null here and this throws a
		// NullPointerException.
		Log.log("URL="+baseUrl.toString());
		return baseUrl;
	}

	/**
	 * @param fileTimeStampUTC
	 * @param baseStateClientTimeStampUTC
	 * @return true, if the timestamps are equal, also regarding a DST switch
	 *         since the last use
	 */
	private static boolean wasNotChangedLocally(UtcTimeStamp fileTimeStampUTC,
			UtcTimeStamp baseStateClientTimeStampUTC)
	{
		return fileTimeStampUTC.equalsRegardingDSTChangeSinceLastUse(baseStateClientTimeStampUTC);
	}	
	
	/**
	 * Calls appropriate methods to bring the states on client and server and the
	 * baseState in accord.
	 * 
	 * @param bri
	 *            active BriefcaseObjekt
	 * @param oldBaseState
	 *            base_state
	 * @param newBaseState
	 *            aktuellerBaseState
	 * @param progress
	 *            progress indicator
	 * @return the resulting status
	 */
	protected abstract Status doHandle(Briefcase bri, BaseState oldBaseState,
			NewBaseState newBaseState, ProgressIndicator progress);
	
	/** handles versions of an file
	 * 
	 * @param bri
	 *            active BriefcaseObjekt
	 * @param serverFile
	 *            the file on the server
	 * @param clientFile
	 *            file, where versions should be handled
	 * @param progress
	 *            progress indicator
	 * @return the resulting status
	 */
	protected Status handleVersions(Briefcase bri, Artifact serverFile, File clientFile, ProgressIndicator progress)
	{
		// The stage size is temporarily split across downloads; finally restores it on every path,
		// including exceptions.
		float origProgressMultiplier = progress.getStageSize();
		try
		{
			Status status = Status.OK();
			if (clientFile.isDirectory())
			{
				// Progress: Full for directories
				progress.progress(origProgressMultiplier);
				return status;
			}
			ArrayList versionsToDownload = new ArrayList();
			ArrayList filesToDelete = new ArrayList();
			File versionDir = getVersionDirectory(clientFile);
			VersionInfo versioninfo = getVersionsToDeleteAndToDownload(
					serverFile, clientFile);
			versionsToDownload.addAll(versioninfo.getVersionsToDownload());
			filesToDelete.addAll(versioninfo.getFilenamesToDelete());

			if (filesToDelete.size() >0)
			{
				logToJavaConsole("handleVersions on "+serverFile.name+" : delete="+filesToDelete.size());
				for (int i = 0; i < filesToDelete.size(); i++) {
					File file = (File)filesToDelete.get(i);
					if (file.exists()) {
						logToJavaConsole("handleVersions: deleting version file "+file.getPath());
						if (!moveFileIntoTrash(file
								.getAbsolutePath(), bri))
						{
							status = Status.merge(status, new StatusError(Messages.getString("error.localversionfiledeleted",new String[] { file.toString() }), null));
						}
					}
				}
				status = Status.merge(status, new StatusInfo(Messages.getString("success.localversionfilesdeleted", new String[] { filesToDelete.size()+"" })));
			}
			if (versionsToDownload != null && versionsToDownload.size() >0)
			{
				File lastFile = null;
				int receivedFiles = 0;
				logToJavaConsole("handleVersions on "+serverFile.name+" : download="+versionsToDownload.size());
				// Each version gets an equal share. Example: a stage of 0.9 and 3 versions gives
				// 0.3 per version.
				float step = origProgressMultiplier/versionsToDownload.size();
				progress.setStageSize(step);
				for (Iterator it = versionsToDownload.iterator(); it.hasNext();)
				{
					// for all version (files) to download
					String version = (String) it.next();
					Status versionHandlingStatus;
					// The latest version is the main file itself, so no version copy is made for
					// it.
					if (!version.equals(serverFile.getLastVersion()))
					{ // and version is not the current version
						lastFile = getVersionFile(clientFile, version);
						if (lastFile != null)
						{
							logToJavaConsole("handleVersions: download version "+version+" to file "+lastFile.getPath());
							versionHandlingStatus =
									(new ServerFileCreated(serverFile, false)).
									downloadFile(bri, serverFile, version, lastFile,progress);
							if (versionHandlingStatus.succeeded()) {
								receivedFiles++;
							}
							status = Status.merge(status, versionHandlingStatus);
						}
						else 
						{ // no version file, advance in progress bar
							progress.progress(step);
						}
					}
					else 
					{ // current version (last version) is not downloaded as version file, advance in progress bar
							progress.progress(step);
					}
				}
				status = Status.merge(status, new StatusInfo(Messages.getString("success.versionfilesreceived", new String[] { receivedFiles+"" })));
			} else {
				progress.progress(origProgressMultiplier);
			}
			// An empty version directory is removed so no empty folder is left next to the file.
			if (versionDir.exists() && versionDir.list().length == 0)
				versionDir.delete();
			return status;
		}
		finally {
			progress.setStageSize(origProgressMultiplier);
		}
	}

	private File getVersionFile(File clientFile,
			String number)
	{
		String filename = clientFile.getName();
		File versionDir = getVersionDirectory(clientFile);
		// Creating the directory is a side effect, even when only a name is needed.
		if (!versionDir.exists())
			versionDir.mkdir();
		// getName already has no separator, so this substring keeps the whole name.
		String filenameOnly = filename.substring(filename.lastIndexOf(File.separator) + 1);
		String oldEnding = "";
		if (filenameOnly.lastIndexOf(".") >= 0)
		{
			oldEnding = filenameOnly.substring(filenameOnly.lastIndexOf("."));
			// The name is cut at the first dot, while the extension starts at the last one.
			// Example: a.b.txt with version 2 gives a-V2.txt.
			filenameOnly = filenameOnly.substring(0, filenameOnly.indexOf("."));
		}
		return new File(versionDir + File.separator
				+ filenameOnly + "-V" + number + oldEnding);
	}

	/**
	 * computes the responsible version directory for a given file
	 * 
	 * @param clientFile
	 *            file, whose versionsfolder is needed
	 * @return the resulting file
	 */
	private static File getVersionDirectory(File clientFile)
	{
		if (clientFile == null) {
			return null;
		}
		String filename = clientFile.getName();
		String dir = clientFile.getParent();
		// Example: /d/report.doc has its version directory at /d/report.doc.versions.
		return new File(dir
				+ File.separator + filename + ".versions");
	}

	/**
	 * returns the file, associated to a clientFile in this object
	 * 
	 * @return the respective file or null, if none exists
	 */
	public abstract File getFileOrNull();

	/**
	 * returns the file to be linked to in the status page of a report
	 * 
	 * @return the resulting file
	 */
	public File getFileToLinkToInResultPage()
	{
		return fileToLinkTo;
	}

	/**
	 * Is a link to the file necessary in the resultpage (in cases of Conflict,
	 * VrnConflict,...)
	 * 
	 * @return the resulting boolean value
	 */
	public boolean showLinkInResultPage()
	{
		return getFileToLinkToInResultPage() != null;
	}

	/**
	 * methods able to get the status of this change
	 * 
	 * @return the status
	 */
	public Status getStatus()
	{
		return status;
	}

	public Status handle(Briefcase bri, BaseState oldBaseState, NewBaseState newBaseState,
			ProgressIndicator progress)
	{
		// doHandle runs before the version handling, and both statuses are merged.
		return Status.merge(doHandle(bri, oldBaseState,
				newBaseState, progress),
				handleVersionsIfApplicable(bri, progress));
	}

	protected abstract Status handleVersionsIfApplicable(Briefcase bri, ProgressIndicator progress);

	protected static Status deleteAllVersions(File clientFile, Briefcase bri)
	{
		File versionDir = getVersionDirectory(clientFile);
		Status status = Status.OK();
		if (versionDir.exists()) {
			File[] allFiles = versionDir.listFiles();
			for (int i = 0; i < allFiles.length; i++)
			{
				if (!moveFileIntoTrash(allFiles[i]
						.getAbsolutePath(), bri))
				{
					status = Status.merge(status, new StatusError(Messages.getString("error.localversionfiledeleted",new String[] { allFiles[i].toString() }), null));
				}
			}
			// delete only removes an empty directory, so it stays if any move failed.
			versionDir.delete();
		}
		return status;
	}
	
	/**
	 * compute the versionfiles to be deleted on the client and the versions to be 
	 * downloaded to the client
	 * 
	 * @param serverFile
	 * @param clientFile
	 * @return a VersionInfo holding 
	 *   a) the version files to be deleted, 
	 *   b) the version numbers (as Strings) of the versions to download 
	 */
	protected VersionInfo getVersionsToDeleteAndToDownload(Artifact serverFile,
			File clientFile)
	{
		// Computed only once per Change; later arguments are ignored.
		if (this.versionsInfo != null)
			return this.versionsInfo;
		ArrayList desiredVersions = new ArrayList();
		if (serverFile != null)
			desiredVersions = serverFile.getDesiredVersions();
		ArrayList versionsToDownload = new ArrayList();
		versionsToDownload.addAll(desiredVersions);
		ArrayList filesToDelete = new ArrayList();
		if (serverFile != null)
		  versionsToDownload.remove(serverFile.getLastVersion());
    if (clientFile == null)
    {
      this.versionsInfo = new VersionInfo(filesToDelete, 
      		versionsToDownload);
      return this.versionsInfo;
    }
    
		Map versionByFileName = new HashMap();
      
		for (Iterator it = versionsToDownload.iterator(); it.hasNext();)
		{ // for all version (files) to download
			String version = (String)it.next();
			File versionFileName = getVersionFile(clientFile, version);
			// The key is the expected file name of each wanted version, so existing files can be
			// matched by name.
			versionByFileName.put(versionFileName.getName(), version);
		}
    
		File versionDir = getVersionDirectory(clientFile);
		if (versionDir != null && versionDir.exists()) {
			File[] allFiles = versionDir.listFiles();
			// all files inside the version directory:
			for (int i = 0; i < allFiles.length; i++)
			{
				File versionFile = allFiles[i];
				// After a version-numbering rename, the old version file names are stale, so all
				// of them go.
				if (vrnChanged()) {
					// delete all version files
					filesToDelete.add(versionFile);
				}
				else {
					String version = (String)versionByFileName.get(versionFile.getName());
					if (version == null) {// file does not belong to a version to download
						filesToDelete.add(versionFile);
					}
					else {      
						if (desiredVersions.contains(version)) {   
							// file already exists: remove from the list
							versionsToDownload.remove(version);
						}
						else {
							// but not-desired files must be deleted:
							filesToDelete.add(versionFile);
						}
					}
				}
			}
		}
    
		this.versionsInfo = new VersionInfo(filesToDelete, 
				versionsToDownload);
		return this.versionsInfo;
	}
	
  /** returns versions to be deleted or to be downloaded on the client */
	public ArrayList getVersionsToDeleteOrToDownload(Artifact serverFile, 
	                             File clientFile, boolean download)
	{
		VersionInfo versioninfo = getVersionsToDeleteAndToDownload(serverFile, clientFile);
		if (download)
			return versioninfo.getVersionsToDownload();
		else 
			return versioninfo.getFilenamesToDelete();
	}

	public abstract void handleVirtual(BaseState oldBases, NewBaseState currentState);

	public abstract ArrayList getVersionsToDeleteOrToDownload(boolean download);

	public static HashMap<File, ArrayList<Change>> createChangeListForNewBriefcase(
			Briefcase bri) 
	{
		HashMap<File, ArrayList<Change>> changesTMP = 
			new HashMap<File, ArrayList<Change>>();
		File rootDir = bri.getUser().getPathOnClient();
		ChangeOnServer currentChange;
		
		Artifact[] artifacts = bri.getArtifacts();
		for(int i=0;i<artifacts.length;i++)
		{
			// A new briefcase has no base state, so every server artifact becomes a creation.
			currentChange = 
				(artifacts[i].isContainer() 
						? new ServerFolderCreated(artifacts[i]) 
						: new ServerFileCreated(artifacts[i])
						);
			if (currentChange != null)
			{
				putChangeToTopLevelDir(changesTMP, rootDir, new File(artifacts[i].getPrimaryPath(bri)),
						currentChange);
			}
		}
		return changesTMP;
	}
	
	/**
   * bewegt eine Datei in den Papierkorb
   * 
   * @param filename
   *            Name der zu löschenden Datei (clientPath)
   * @param bri
   *            aktuelles BriefcaseObjekt
   * @return true, falls Verschieben in den Papierkorb erfolgreich war oder
   *         die Datei nicht existiert, sonst false
   */
	public static boolean moveFileIntoTrash(String filename, Briefcase bri)
	{
		String clientPath = bri.getUser().getPathOnClient().getPath();
		String trashDirectory = bri.getTrashPathOrCreate();
		// cut the clientPath from the filename
		String toCut = filename.substring(clientPath.length());
		// add a separator if needed
		if (!toCut.startsWith(File.separator))
		{
			toCut = File.separator + toCut;
		}

		// append the resulting String to the trashDirectory
		String toTrash = trashDirectory + toCut;
		File newDir = new File(toTrash).getParentFile();
		// create directory structure in trash, if necessary
		if (!newDir.exists())
		{
			newDir.mkdirs();
		}
		File oldFile = new File(filename);
		if (oldFile.exists())
		{
			// renameTo can fail, for example across file systems; false is then passed back to the
			// caller.
			return oldFile.renameTo(new File(toTrash));
		}
		else
		{
			return true; // aber akzeptabel, wenn die Datei sowieso nicht existiert
		}
	}

}
