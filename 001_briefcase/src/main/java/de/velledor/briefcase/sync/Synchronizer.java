/*
 * Runs one synchronization of the local briefcase folder against the briefcase contents loaded
 * from the server. It loads the server contents and checks write access. It then either downloads
 * everything into an empty folder, or reads the persisted base state and compares it with the
 * local file list. The computed changes go to the main dialog, and the sync thread blocks on a
 * shared lock until startRealSync(), interrupt() or cancel() wakes it; selected changes are then
 * sorted and handled, and unselected ones go through handleVirtual. Four state files (current,
 * new, old, merged) are renamed in a fixed order, so readBaseState() can recover what an
 * unfinished run left behind. Every status is collected as a log entry, and sync() returns those
 * entries.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BriefcaseApplet;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.LogEntry;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusInfo;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.Tester;
import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.ArrayUtil;
import de.velledor.briefcase.util.DirectoryUtil;
import de.velledor.briefcase.util.FileNatives;
import de.velledor.briefcase.util.FileUtil;
import de.velledor.briefcase.util.Interruptable;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.StringUtil;
import de.velledor.briefcase.util.TimeProfiler;
import de.velledor.briefcase.util.UtcTimeStamp;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * sync() passes this object to the main dialog through setInterruptable, so the dialog holds it as
 * its Interruptable.
 */
public class Synchronizer implements Interruptable {



    /**
     * Set by each constructor call; getInstance() returns null until a Synchronizer has been
     * built.
     */
    private static Synchronizer instance;

    /**
     * The local briefcase folder, taken from the user's client path. All state files and the
     * scanned file list are resolved below it.
     */
    private File briefCaseRoot;
    private BriefcaseApplet applet;


    private Briefcase briefCase;
    /**
     * State recorded by the last completed sync, filled by readBaseState(). It is null after a
     * read error, and it feeds change computation and handleVirtual.
     */
    private BaseState baseState;
    /**
     * State written during this run under the new state file name; after a normal run it is
     * renamed to become the current state.
     */
    private NewBaseState newBaseState;

    /**
     * Statuses gathered during one run. Each exit path of sync() hands them to the progress
     * indicator or returns them.
     */
    private List<LogEntry> log = new ArrayList<LogEntry>();
    /**
     * Written by interrupt() from another thread and read without the lock by the wait loop and
     * the change loop, hence volatile.
     */
    private volatile boolean interrupted;
    private volatile boolean canceledByUser;
    /** Set by startRealSync(), so a start before the sync thread waits is not lost. */
    private boolean started;

    /**
     * Lock shared by the sync thread waiting in sync10 and the threads calling startRealSync() or
     * interrupt().
     */
    private Object synchronizedObject = new Object();

    /**
     * Empty means no entries at all, or "desktop.ini" as the only entry; e.g. {desktop.ini} gives
     * true, {desktop.ini, a.txt} gives false. dir must be a readable directory, because the array
     * from list() is dereferenced.
     */
    public static boolean isEmptyFolder(File dir) {
        boolean ret = dir.list().length == 0;
        if (!ret && dir.list().length == 1 &&
                dir.list()[0].equals("desktop.ini")) {
            ret = true;
        }
        return ret;
    }

    public static Synchronizer getInstance() {
        return instance;

    }

    /**
     * An empty modification string gives timestamp 0, as does a null one; a null artifact is read
     * as "" and so also gives 0. Only a null string logs a warning.
     */
    public static UtcTimeStamp getLastModified(Artifact artifact) {
        String s = artifact == null ? "" : artifact.getModified();
        UtcTimeStamp t;
        if (s != null && !s.equals("")) {
            t = new UtcTimeStamp(s, false);
        } else {
            // s can be null only when artifact is non-null, because a null artifact yields "", so
            // artifact is dereferenced here only when it exists.
            if (s==null)
                Log.log("WARNING: lastModified missing."+artifact.toString());
            t = new UtcTimeStamp(0L);
        }
        return t;
    }

    /**
     * Builds one client path per container chain stored for id. Each chain is walked from its last
     * element to its first, so the last element must be the container nearest the root. The
     * briefcase's own id and containers missing from the artifacts table are skipped; e.g. chain
     * [B, A, briefcase] under /u/bc gives /u/bc/nameA/nameB. Only container names are appended,
     * not the artifact's own name.
     */
    public static String[] getTargetPaths(Briefcase briefcase, BscwId id) {
        // id must have an entry in the paths table; a missing entry gives null here and size()
        // then throws.
        Vector paths = (Vector)briefcase.getPathsTable().get(id);
        String[] target = new String[paths.size()];
        for (int j=0; j<paths.size(); j++) {
            Vector path = (Vector)paths.elementAt(j);
            StringBuffer buffer = new StringBuffer(briefcase.getUser().getPathOnClient().getPath());
            for (int i=path.size()-1; i>=0; i--) {
                BscwId containerId = (BscwId)path.elementAt(i);
                if (briefcase.getIdOfBriefcase().equals(containerId)) {
                    continue;
                }
                Artifact container = briefcase.getArtifactsTable().get(containerId);
                if (container == null) {
                    Log.log("container "+containerId+" has no path below briefCaseRoot.");
                    continue;
                }
                buffer.append(File.separator);
                buffer.append(container.getVirtualResourceName());
            }
            target[j] = buffer.toString();
        }
        return target;
    }


	 /**
	  * Overwrites the static instance, so getInstance() returns the most recently constructed
	  * synchronizer.
	  */
	 public Synchronizer(Briefcase briefCase, BriefcaseApplet applet) {
        super();
        this.applet = applet;
        this.briefCase = briefCase;
        briefCaseRoot = this.briefCase.getUser().getPathOnClient();
        progress = applet.getMainDialog();
        instance = this;
    }


	/**
	 * Lists every file below the root except the internal state files, the icon, the trash,
	 * version folders, "desktop.ini" and plain files sitting directly in the root. When skipLnks is
	 * true, ".lnk" files are dropped as well.
	 */
	private File[] getFileList(boolean skipLnks)   {

        File[] files = DirectoryUtil.listRecursive(briefCaseRoot);

        // These entries are matched by File.equals, which compares pathnames, so they only match
        // listed entries built on the same root path.
        File[] exceptions = new File[]{
                new File(briefCaseRoot, "_bcIcon.ico"),
                new File(briefCaseRoot, Synchronizer.BASESTATE_FILE),
                new File(briefCaseRoot, "_bcOldBaseState.log"),
                new File(briefCaseRoot, "_bcNewBaseState.log"),
                new File(briefCaseRoot, "_Trash") };
        Vector list = new Vector(11);
        for (int i=0; i<files.length; i++) {
            File file = files[i];
            String filename = file.getName();
            // skip internal files, version folders, the trash and plain files directly in the briefcase root
            boolean include = 	!ArrayUtil.contains(exceptions, file) &
            		            (!skipLnks || !filename.endsWith(".lnk")) &
								!filename.equals("desktop.ini") &
                                !filename.endsWith(".versions") &
                                file.getAbsolutePath().indexOf(".versions"+ File.separator) < 0 &
                               !(file.getParentFile().equals(briefCaseRoot) && file.isFile()) &
                                file.getAbsolutePath().indexOf(briefCaseRoot+File.separator+"_Trash") < 0;
            if (include) list.addElement(files[i]);
        }
        return (File[])ArrayUtil.fromVector(File.class, list);
    }


    /**
     * Copies into a fresh array on each call, so later log() calls do not change arrays already
     * handed out.
     */
    private LogEntry[] getLogEntries() {
        return log.toArray(new LogEntry[log.size()]);
    }



    /**
     * File holding the state of the last completed sync; sync20 marks it hidden after each run.
     */
    private static final String BASESTATE_FILE = "_bcBaseState.log";


    /**
     * Written during a run; if it still exists at the next start, readBaseState merges it into the
     * current state.
     */
    private static final String NEWBASESTATE_FILE = "_bcNewBaseState.log";


	/**
	 * Holds the previous current state only during the final renames in sync(); if it remains at
	 * start, readBaseState stops with an error.
	 */
	private static final String OLDBASESTATE_FILE = "_bcOldBaseState.log";
	/**
	 * Temporary target when the current state and a leftover new state are combined.
	 */
	private static final String MERGEDBASESTATE_FILE = "_bcMergedBaseState.log";


    /**
     * Sets the flag before notifying under the lock, so a waiting sync thread re-checks and leaves
     * its loop; the change loop stops before its next change. Alone, without cancel(), sync()
     * treats this as a non-user interruption: it logs a warning and leaves the state files
     * untouched.
     */
    public void interrupt() {

        interrupted = true;
        synchronized (synchronizedObject) {
            synchronizedObject.notify();
    }
    }



  /**
   * canceledByUser is set before interrupt() wakes the sync thread, so that thread never sees an
   * interruption not yet marked as a user cancel.
   */
  public void cancel() {
      canceledByUser = true;
      interrupt();

  }

	/**
	 * Only a status that is the same object as Status.OK() is dropped; a distinct OK status object
	 * is still recorded.
	 */
	public void log(Change change, de.velledor.briefcase.Status status) {
        if (status == de.velledor.briefcase.Status.OK()) return;


		LogEntry logEntry = new LogEntry(change, status);
        // Matched by exact class name, so subclasses of ClientFolderCreated keep their normal
        // priority. Only such a change whose folder lies directly in the briefcase root gets
        // priority 10.
        if (change != null &&
            change.getClass().getName().equals("de.velledor.briefcase.sync.ClientFolderCreated") &&
            change.getFileOrNull().getParentFile().equals(briefCaseRoot)) {
		    Log.log("Synchronizer.log() Fixing priority of case 'local folder created in briefcase root'...");
            logEntry.setPriority(10);
        }

        log.add(logEntry);
    }


	/**
	 * Recovers from an unfinished earlier run, then loads baseState. It returns OK, an info status
	 * after a merge, or an error. On an error baseState is either left unchanged or, after an
	 * IOException, set to null.
	 */
	private Status readBaseState() {
        Status status = Status.OK();
		File currentBaseState = new File(briefCaseRoot, BASESTATE_FILE);
		File oldBaseState     = new File(briefCaseRoot, OLDBASESTATE_FILE);
		File newBaseState     = new File(briefCaseRoot, NEWBASESTATE_FILE);
        File mergedBaseState  = new File(briefCaseRoot, MERGEDBASESTATE_FILE);

        // A leftover merged file beside a new file is discarded, because the new file still holds
        // the unmerged data. Without a new file, the merged file is the only copy, so it becomes
        // the new file and is handled below.
        if (mergedBaseState.exists()) {
            if (newBaseState.exists()) {
                if (!mergedBaseState.delete()) {
                    return new StatusError(
                        Messages.getString("error.deletemergedbasestatefile",
                                new String[]{""+mergedBaseState}), null);
                }
            } else {
                try {
                    FileUtil.move(mergedBaseState, newBaseState);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new StatusError(
                        Messages.getString("error.movemergedbasestatefile", new String[]{""+newBaseState}),
                        e);
                }
            }
        }

		// A remaining old file means a run stopped during sync()'s final renames. This case is not
		// repaired automatically.
		if (oldBaseState.exists()) {
			return new StatusError(
				Messages.getString("error.oldbasestatefilenotdeleted", new String[]{""+oldBaseState}),
				null);
		}
		try {
			// With no current file, the new state is the only state and simply takes the current
			// name.
			if (newBaseState.exists() && ! currentBaseState.exists()) {
				try {
					FileUtil.move(newBaseState, currentBaseState);
				} catch (IOException e) {
                    return new StatusError(
                            Messages.getString("error.movebasestatefile",
									new String[]{""+newBaseState, ""+currentBaseState}),
							null);
                }
			}
			// a remaining new base state means the previous sync did not finish; merge it into the current one
			if (newBaseState.exists()) {
				baseState = new BaseState();
                baseState.readFile(currentBaseState);
                baseState.readFile(newBaseState);
				NewBaseState mergedState = new NewBaseState(briefCase, mergedBaseState);
				mergedState.init(true);
				baseState.writeTo(mergedState);
				mergedState.finish();
				// The merged file replaces new before new replaces current. If the run stops after
				// either delete, the next start finds merged-without-new or new-without-current,
				// and both cases are handled above.
				if (newBaseState.delete()) {
                    try {
                        FileUtil.move(mergedBaseState, newBaseState);
                    } catch (IOException e) {
                        e.printStackTrace();
						return new StatusError(
								Messages.getString("error.movemergedbasestatefile", new String[]{""+newBaseState}),
							    e);
                    }
                } else {
					return new StatusError(
						Messages.getString("error.deleteincompletebasestatefile", new String[]{""+newBaseState}),
						null);
				}
				if (currentBaseState.delete()) {
					try {
						FileUtil.move(newBaseState, currentBaseState);
					} catch (IOException e) {
                        e.printStackTrace();
						return new StatusError(
								Messages.getString("error.movenewbasestatefile", new String[]{"" + currentBaseState}),
								e);
                    }
				} else {
					return new StatusError(
						Messages.getString("error.deletecurrentbasestatefile", new String[]{""+currentBaseState}),
						null);
				}
                	        	// The info entry tells the user that the previous sync did not
                	        	// finish.
                	        	status = Status.merge(status, new StatusInfo(Messages.getString("info.previoussyncunsuccessful")));

			} else {
				baseState = new BaseState();
                baseState.readFile(currentBaseState);
			}
		} catch (IOException e) {
			// Both paths go into the message with each backslash doubled.
			String text =
					Messages.getString(
						"error.cannotreadbasestatefile",
						new String[] {StringUtil.replace("\\", "\\\\", currentBaseState.getPath()),
								StringUtil.replace("\\", "\\\\", briefCase.getUser().getPathOnClient().getPath())});
			baseState = null;
			status = new StatusError(text, e);
		}
		return status;
	}

	/**
	 * Prints e if given and picks a message. A root whose path ends with the separator and has its
	 * first separator at index 2 (e.g. "D:\") is named in the message; any other root gets the
	 * generic text.
	 */
	private Status statusCannotAccess(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        String s;
        if (briefCaseRoot.getPath().endsWith(File.separator) &&
                briefCaseRoot.getPath().indexOf(File.separator)==2) {
            s =  Messages.getString("error.accessingbriefcaseroot",
                    new String[]{ briefCase.getUser().getPathOnClient().getPath() });
        } else {
        	s = Messages.getString("error.accessingbriefcaseroot2");
        }
    	return new StatusError(s, e);
	}

    /**
     * The message names both the briefcase's user and the user recorded in the base state.
     */
    private Status statusWrongUser(String username) {
        String s = Messages.getString("error.wronguser",
                new String[]{ briefCase.getUser().getName(), username });
        return new StatusError(s, null);
    }

    /**
     * Set from the main dialog in the constructor; the sync steps receive the same indicator as a
     * parameter.
     */
    ProgressIndicator progress = null;

    /**
     * Drives one run and always returns the collected log entries. Each early exit calls
     * progress.done first, and any exception is logged as an internal error.
     */
    public LogEntry[] sync() {
        applet.getMainDialog().setInterruptable(this);
        Log.log("Synchronizer.sync() - Briefcase synchronization started ...");
        try {
            Tester tester = new Tester();
            TimeProfiler t = new TimeProfiler("Briefcase synchronization...", false);
            FileNatives.init();

            // A false result only comes from an exception thrown by loadContents; an error status
            // returned without an exception lets the sync continue.
            if (!sync01LoadBriefcaseContentsAndReturnFalseIfProblemsOcurred(progress)) {
                Log.log("Error: could not load briefcase contents from server.");
                progress.done(getLogEntries());
                return getLogEntries();
            }

            // At least 1 keeps the progress arithmetic non-zero. E.g. 8 artifacts give progressMax
            // 32, dialog max 8 and part 2.0.
            int artifacts = Math.max(1, briefCase.getArtifacts().length);
            int progressMax = artifacts * 4;
            int dialogMax = artifacts;
            Log.log("#artifacts="+artifacts+" progressMax="+dialogMax);
            this.progress.setMax(dialogMax);
            // Four progress(part) calls happen before the choice dialog: here, at 359, at 365 or
            // 389, and in sync10. Together they reach the dialog max of artifacts.
            float part = artifacts/4f;
            if (sync02TestWriteAccess(progress)) {
                this.progress.progress(
                        Messages.getString("progress.preparing"), part);
                File[] fileList = null;
                boolean hasBriefcaseContents = briefCaseRoot.exists();
                if (hasBriefcaseContents) {
                    try {
                        fileList = getFileList(true);
                    } catch (Exception e) {
                        log(null, statusCannotAccess(e));
                        progress.done();
                        return getLogEntries();
                    }
                    // Since ".lnk" files and plain root files are excluded, a root holding only
                    // those is treated as empty and everything is downloaded.
                    hasBriefcaseContents = fileList.length > 0;
                }
                this.progress.progress(part);


                briefCaseRoot.mkdirs();

                if (!hasBriefcaseContents) {
                    this.progress.progress(part);
                    sync04DownloadEverything(tester, this.progress, progressMax, part);
                } else {
                    this.progress.setMessage(
                            Messages.getString("progress.inspectinglocalbriefcase"));
                    Status status = readBaseState();
                    log(null, status);
                    if (status.getError()) {
                        progress.done(getLogEntries());
                        return getLogEntries();
                    }
                    String baseStateUserName = baseState.getUserName();
                    String briefcaseUserName = briefCase.getUser().getName();

                    Log.log("baseState's Username: "+baseStateUserName);
                    Log.log("briefCase's Username: "+briefcaseUserName);
                    // Stops before any change when the base state belongs to another user.
                    if (!baseStateUserName.equals(briefcaseUserName)) {
                        Log.log("status: Wrong User");
                        log(null, statusWrongUser(baseState.getUserName()));
                        progress.done(getLogEntries());
                        return getLogEntries();
                    }
                    // Created before computing changes, because sync10 passes it to handleVirtual
                    // for unselected changes. For a new briefcase, sync10 creates it after the
                    // user's choice instead.
                    newBaseState = new NewBaseState(briefCase, new File(briefCaseRoot,NEWBASESTATE_FILE));
                    newBaseState.init(false);
                    this.progress.progress(part);
                    sync10ComputeAndProcessChanges(tester, this.progress, progressMax, part,
                            fileList, false);
                }


                this.progress.setMessage(Messages.getString("progress.storesyncinfo"));
                // After a non-user interruption the state files stay as they are. After a user
                // cancel, the new state is deleted and current is kept. Otherwise current becomes
                // old, new becomes current and old is deleted. Each failed step is logged as an
                // error.
                if (interrupted && !canceledByUser) {
                    log(null, new StatusWarning(Messages.getString("warning.synccancelled")));
                } else {
                    // Five progress(part) calls follow (two here, three in sync20), which together
                    // add up to artifacts.
                    part = artifacts/5f;
                    String currentBaseState = BASESTATE_FILE;
    				File currentBaseStateFile = new File(briefCaseRoot, currentBaseState);
                    String newBaseState = NEWBASESTATE_FILE;
        			File newBaseStateFile = new File(briefCaseRoot, newBaseState);
                    String oldBaseState = OLDBASESTATE_FILE;
        			File oldBaseStateFile = new File(briefCaseRoot, oldBaseState);
        			if (canceledByUser) {
        				if (!newBaseStateFile.delete()) {
        					logError(Messages.getString("error.deletebasestatefile", new String[]{newBaseState}));
        				}
        			} else if (currentBaseStateFile.exists() && ! currentBaseStateFile.renameTo(oldBaseStateFile)) {
    		        	logError(Messages.getString("error.renamecurrenbasestatefile",
    		                		new String[]{currentBaseState, oldBaseState}));
    		    	} else if (newBaseStateFile.renameTo(currentBaseStateFile)) {
                        if (oldBaseStateFile.exists() && !oldBaseStateFile.delete()) {
                            logError(Messages.getString("error.deletebasestatefile",
                                    new String[]{oldBaseState}));
                        }
                    } else {
    		    		logError(Messages.getString("error.renamenewbasestatefile",
    		    				new String[]{newBaseState, currentBaseState}));
                    }

                    this.progress.progress(part);
                    this.progress.progress(part);
                    sync20IconsFileAttributes(this.progress, part);
                }
                this.progress.done(getLogEntries());
                t.done();

                Log.log("ready. (interrupted="+interrupted+" canceled="+canceledByUser+")");
                if (canceledByUser) {
                    this.progress.progress(
                            Messages.getString("warning.synccancelled"), 1.0F);
                }

            } else {
                Log.log("Error: no write access to local briefcase folder: "
                        +briefCaseRoot.getAbsolutePath());
                applet.getMainDialog().setMainWindowEnabled(true);
                progress.done(getLogEntries());
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(null,
                new StatusError(Messages
                    .getString("error.internal")
                 + ": " + e.getMessage(), e));
            progress.done(getLogEntries());
        }

        return getLogEntries();
	}

	private void logError(String msg) {
        de.velledor.briefcase.Status status = new StatusError(msg, null);
        log(null, status);
	}

    
	/**
	 * The load status is logged even when it is an error. An IOException maps to a networking
	 * error, and any other exception maps to an internal error.
	 */
	private boolean sync01LoadBriefcaseContentsAndReturnFalseIfProblemsOcurred(ProgressIndicator progress) {
        
        progress.setMessage(Messages.getString("progress.inspectingserverbriefcase"));
        Log.log("(#01)loading briefcase contents...");

        Status loadStatus;
        try {
            loadStatus = briefCase.loadContents();
            log(null, loadStatus);
        } catch (IOException e) {
            e.printStackTrace();
            de.velledor.briefcase.Status status = new StatusError(
                   Messages.getString("error.cannotsyncfornetworkingproblems"), e);
            log(null, status);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            de.velledor.briefcase.Status status = new StatusError(Messages
            .getString("error.internal")
                    + ": " + e.getMessage(), e);
           log(null, status);
           return false;
        }
        return true;
	}

    /**
     * Creates the root if it is missing, then proves write access by creating and deleting an
     * empty file. Any exception, or a failed delete, is reported as no access.
     */
    private boolean sync02TestWriteAccess(ProgressIndicator progress) {
        progress.setMessage(Messages.getString("progress.checkingwriteaccess"));
        Log.log("(#02)testing write access...");
    	try {
	        if (!briefCaseRoot.exists()) {
                boolean result = briefCaseRoot.mkdirs();
                Log.log("DONE: briefCaseRoot.mkdirs() result="+result);
	            if (!result) {
                    Log.log("Error: could not create briefcase!");
                    String s = Messages.getString("error.writeaccess.couldnotcreate",
                        new String[]{""+briefCaseRoot});
    		    	log(null, new StatusError(s, null));
    		    	return false;
	            }
	        }

            // create and delete a temporary file with an unused name
            String namePrefix = "testXfileXname";
            // The prefix doubles until the name is unused: testXfileXname.zzz, then
            // testXfileXnametestXfileXname.zzz, and so on.
            File testFile = new File(briefCaseRoot, namePrefix+".zzz");
            while (testFile.exists()) {
                namePrefix = namePrefix + namePrefix;
                testFile = new File(briefCaseRoot, namePrefix+".zzz");
            }
            FileOutputStream file = new FileOutputStream(testFile);
            file.close();
    		if (testFile.delete()) {
	            return true;
	        } else {
	    	    log(null, statusCannotAccess(null));
	    	    return false;
	        }
    	} catch (Exception e) { 
			log(null, statusCannotAccess(e));
	    	return false;
    	}
	}

	/**
	 * Deletes each top-level trash entry, files and folders separately; a missing trash folder is
	 * skipped. On failure it logs two errors, calls progress.done and returns false.
	 */
	private boolean sync03EmptyTrash( ProgressIndicator progress) {
        progress.setMessage(Messages.getString("progress.emptytrash"));
        Log.log("(#03) empty trash...");
        File trash = new File(briefCase.getTrashPath());
		try {
            if (trash.exists()) {
                File[] trashContents = trash.listFiles();
			    for (int i=0; i<trashContents.length; i++) {
                    if (!trashContents[i].isDirectory()) FileUtil.delete(trashContents[i]);
                    else DirectoryUtil.delete(trashContents[i]);
                }
            }
        } catch (Exception e) {
            log(null, new StatusError(Messages
                .getString("error.emptytrash.couldnotclear",
                        new String[]{""+trash.getPath()}), null));
	    	log(null, statusCannotAccess(e));
            progress.done();
            return false;
        }
        return true;
    }

	private void sync04DownloadEverything(Tester tester,
        ProgressIndicator progress, int progressMax, float part)
    throws IOException {
        Log.log("(#04) download everything...");
        Log.log(">> "+briefCaseRoot.getName()+" doesn't exist");


		// A null file list together with newBriefcase true makes sync10 build changes from the
		// server contents alone.
		sync10ComputeAndProcessChanges(tester, progress, progressMax, part, null, true);
	}

    /**
     * Builds the change list and shows it in the main dialog, then waits for the user. After the
     * go it empties the trash, handles the selected changes in sorted order and passes unselected
     * ones to handleVirtual. It returns early if interrupted while waiting.
     */
    private void sync10ComputeAndProcessChanges(Tester tester,
        ProgressIndicator progress, int progressMax, float part,
        File[] fileList, boolean newBriefcase)
    throws IOException {

        progress.setMessage(Messages.getString("progress.computechanges"));
        Log.log("(#10) computing changes...");

        Change[] changes = null;
        HashMap changeList;

        if (newBriefcase) {
            changeList = Change.createChangeListForNewBriefcase(briefCase);
        } else {
            changeList = Change.createChangeList(briefCase, fileList,
                    baseState, briefCase.getArtifactsTable());
        }
        if (newBriefcase) {
          progress.progress(
            Messages.getString("progress.choosedirnewbriefcase"), part);
        } else {
            progress.progress(
                    Messages.getString("progress.choosedir"), part);
        }

        applet.getMainDialog().addChanges(changeList, briefCaseRoot);
        applet.getMainDialog().setMainWindowEnabled(true);

        // wait until the user starts the sync or cancels it
        synchronized (synchronizedObject) {
            try {
                // The loop re-checks both flags, so a startRealSync() that ran before this point
                // (started already true) does not block.
                while (!started && !interrupted) {
                    synchronizedObject.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (wasInterrupted()) {
            Log.log("wasInterrupted!");
            return;
        } else {
            Log.log("Synchronized object released.");
        }
        progress.reset();
        // The processing stage uses a new maximum of five units per artifact, with at least 1.
        progress.setMax(Math.max(1,briefCase.getArtifacts().length * 5));


        sync03EmptyTrash(progress);


        applet.getMainDialog().computeSelectedChanges();
        changes = applet.getMainDialog().getSelectedChanges();
        Log.log("User selected changes: "+changes.length);


		if (newBriefcase) {
            newBaseState = new NewBaseState(briefCase, new File(briefCaseRoot, NEWBASESTATE_FILE));
            newBaseState.init(false);
        } else {
            // In this branch, unselected changes go to handleVirtual with both states instead of
            // handle.
            Change[] notSelectedChanges = applet.getMainDialog().getNotSelectedChanges();

            Log.log("User did choose to skip/ignore #changes: "+notSelectedChanges.length);
            for (int i=0; i<notSelectedChanges.length; i++) {
                Change change = notSelectedChanges[i];
                Log.log("--- skip changes "+change.toString());
                change.handleVirtual(baseState, newBaseState);

            }
        }

        sync11SortChanges(changes);


        // A quarter of progressMax is spread over the changes, and three quarters is split into
        // two stages per change. E.g. progressMax 32 with 8 changes gives part2 1.0 and part3 1.5.
        float part2 = 0.25F * progressMax / changes.length;

        float part3 = 0.75F * progressMax / changes.length / 2.0F;
        progress.setStageSize(part3);
        progress.setMessage(Messages.getString("progress.processchanges"));
        boolean allNoChanges = true;
        // An interruption is checked between changes, so the change being handled finishes first.
        // Each handle result is logged with its change.
        for (int i=0; i<changes.length && !interrupted; i++) {
            progress.progress(
                    Messages.getString("progress.processchanges"),
                    part2);

            Change ch = changes[i];
            
            
            allNoChanges = allNoChanges && ch.getClass().equals(de.velledor.briefcase.sync.NoChange.class);
            log(ch, ch.handle(briefCase, baseState, newBaseState, progress));
        }
        
        progress.setMessage("");
    }

    /**
     * Sort order: folder changes first by ascending path depth, then other changes by ascending
     * priority, then FolderLaterChanges by descending depth. E.g. folders at depths 2 and 1, files
     * with priorities 3 and 1, and later-folders at depths 1 and 3 sort as d1, d2, p1, p3, later
     * d3, later d1.
     */
    private void sync11SortChanges(Change[] changes) {
        Log.log("(#11) sorting changes...");


        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                Change c1 = (Change)o1;
                Change c2 = (Change)o2;
                int result;
                if (c1 instanceof FolderLaterChange &&
                    c2 instanceof FolderLaterChange) {
                    result = new Integer(((FolderLaterChange)c2).getPathDepth(briefCase)).compareTo(
                        new Integer(((FolderLaterChange)c1).getPathDepth(briefCase)));
                } else if (c1 instanceof FolderLaterChange) {
                    result = 1;
                } else if (c2 instanceof FolderLaterChange) {
                    result = -1;
                } else if (c1.isFolderChange() && !c2.isFolderChange()) {
                    result = -1;
                } else if (!c1.isFolderChange() && c2.isFolderChange()) {
                    result = 1;
                } else if (c1.isFolderChange() && c2.isFolderChange()) {
                    // Any change reporting isFolderChange() that is not a FolderLaterChange must
                    // be a FolderChange for this cast.
                    final FolderChange fc1 = (FolderChange)o1;
                    final FolderChange fc2 = (FolderChange)o2;
                    result = new Integer(fc1.getPathDepth(briefCase)).compareTo(
                            new Integer(fc2.getPathDepth(briefCase)));
                } else {
                    result = new Integer(c1.getChangePriority()).compareTo(
                        new Integer(c2.getChangePriority()));
                }
                return result;
            }
        };
        ArrayUtil.sort(changes, comparator);
    }

    /**
     * Sets folder icons under the client path, then hides the base state file. Each failure is
     * logged without stopping the run.
     */
    private void sync20IconsFileAttributes(
            ProgressIndicator progress, float part) {

        Log.log("(#20) set icons and file attributes ...");

        progress.progress(part);
        progress.setMessage(Messages.getString("progress.updatingicons"));

        de.velledor.briefcase.Status status;
        status = FileUtil.setIcons(briefCase.getUser().getPathOnClient());

        log(null, status);
        progress.progress(part);
        progress.setMessage(Messages.getString("progress.settingfileattributes"));
		try {
            File baseStateFile = new File(briefCaseRoot, BASESTATE_FILE);
            if (baseStateFile.exists()) {
                FileNatives.setHidden(baseStateFile, true);
            }
		} catch (IOException e) {
			e.printStackTrace();
			log(null, new StatusError(
				Messages.getString("error.hidingfile", new String[]{BASESTATE_FILE}),
				e));
		}
        progress.progress("", part);
	}

    public boolean wasInterrupted() {
        return interrupted;
    }

    /**
     * True only after cancel(), which sets both flags.
     */
    public boolean wasInterruptedByUser() {
        return interrupted && canceledByUser;
    }

    /**
     * Releases the sync thread waiting for the user's selection, or lets it pass if it does not
     * wait yet.
     */
    public void startRealSync() {
        synchronized (synchronizedObject) {
            started = true;
            synchronizedObject.notify();
        }
    }
}
