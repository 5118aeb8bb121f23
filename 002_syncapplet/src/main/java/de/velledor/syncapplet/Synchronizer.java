package de.velledor.syncapplet;

import de.velledor.client.api.HighLevelAPI;
import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.controller.commandmanager.FilteredChanges;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncState;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;
import de.velledor.syncapplet.userinterface.main.MainDialog;
import de.velledor.syncapplet.userinterface.result.ResultWindow;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * This class controles the synchronization between Outlook and BSCW. It takes
 * of the reading of the sync file, of the reading of all data out of BSCW and
 * Outlook, of building the <code>FilteredChanges</code> based upon it and of
 * executing the commands to synchronize the two systems.
 */
public class Synchronizer {
  /**
   * Stores all the important information about the last synchronization which
   * are needed to figure out the changes since the last sync (Is every object
   * XY in BSCW and Outlook - where are the differences caused to the last
   * sync).
   */
  public static SyncState syncState;

  /**
   * Contains all the changes which induced themselves from the differences
   * between the two systems BSCW and Outlook (when comparing them to the
   * syncState).
   */
  public static FilteredChanges changes;

  /** The applet who did call this method. */
  public static OutlookSyncApplet applet;

  /** The main dialog. */
  public static MainDialog mainDialog;

  /** The progress bar to update. */
  private static JProgressBar progressBar = null;

  /** Stop execution if true. */
  public static boolean requestToStop;

  /**
   * Does the real work of synchronizing Outlook with BSCW and vice versa. It
   * takes following five steps:
   *
   * <ol>
   * <li>a) Display user interface</li>
   * <li>b) Read BSCW Sync File and Setup Outlook Connection</li>
   * <li>c) Read Data from BSCW and Outlook</li>
   * <li>d) Generate Differences between systems and extract changes</li>
   * <li>e) Display the changes to the user</li>
   * </ol>
   *
   * @param theApplet The applet used for the synchronization.
   */
  public static void synchronize(final OutlookSyncApplet theApplet) {
      // === 0) prepare variables, ui

      applet = theApplet;

      // A fresh state and change set are created on every call, replacing anything left from a
      // previous run.
      syncState = new SyncState();

      changes = new FilteredChanges();

      // === a) Display user interface to user

      // create window (without content ...)

      Log.log(
          "de.velledor.syncapplet.Synchronizer", "Displaying user interface"); //$NON-NLS-1$ //$NON-NLS-2$

      // Runs on the caller's thread. mainDialog must exist before the worker thread starts,
      // because the worker reads its progress bar right away.
      showUserInterfaceStartup(applet);

      // start the real action in a new thread ...
      new Thread() {
              @Override
            public void run() {
                  Log.log("de.velledor.syncapplet.Synchronizer", "Starting Sync Thread"); //$NON-NLS-1$ //$NON-NLS-2$
                  // This relies on showUserInterfaceStartup having already set mainDialog.
                  progressBar = mainDialog.getJProgressBarSyncProgress();

                  progressBar.setIndeterminate(true);
                  try {
                      // === b) Read BSCW Sync File and Setup Outlook Connection
                      MainDialog.infoFieldSetText(Messages.getString("Synchronizer.readingXMLfile"));
                      // The pause only gives the user time to read the status text and adds 650 ms
                      // per step. Removing it does not change the result.
                      Thread.sleep(650);

                      // Sync-file reading and Outlook access run on the event dispatch thread, and
                      // the worker waits for each one to finish before going on.
                      EventQueue.invokeAndWait(new Runnable() {
                              public void run() {
                                  syncState.readSyncFile();
                              }
                          });

                      // === c) Setup Outlook connection
                      MainDialog.infoFieldSetText(Messages.getString("Synchronizer.creatingOutlookConnection"));
                      Thread.sleep(650);

                      EventQueue.invokeAndWait(new Runnable() {
                              public void run() {
                                  syncState.checkOutlookConnection();
                              }
                          });

                      // When there is no outlook connection_ right from the
                      // beginning (i.e. creating the Outlook connection failed)
                      // let the user choose the outlook folder for the connection
                      if (!syncState.hasOutlookConnection()) {

                          Log.log("de.velledor.syncapplet.Synchronizer", "chooseFolder..."); //$NON-NLS-1$ //$NON-NLS-2$

                          // Update progress bar
                          MainDialog.infoFieldSetText(Messages.getString("Synchronizer.chooseOutlookFolder"));
                          
                          
                          // The native Outlook picker is called directly on the worker thread. The
                          // Java chooser is a Swing dialog and so runs on the event dispatch
                          // thread.
                          if( applet.useNativeOutlookFileChooser() ) {
                            syncState.chooseOutlookConnectionNative(); // let the user choose the Outlook folder
                          } else {
                            EventQueue.invokeAndWait(new Runnable() {
                                    public void run() {
                                        syncState.chooseOutlookConnection(); // let the user choose the Outlook folder
                                    }
                                });
                          }

                      }

                      // Checked again because the user may have cancelled the folder picker. The
                      // worker then closes the window and ends without reading any data.
                      if (!syncState.hasOutlookConnection()) {
                          // If the user did not chose a folder (clicking on the
                          // cancel button) we are done. => close Applet Window
                          OutlookSyncApplet.setShuttingDown();
                          OutlookSyncApplet.closeWindow();
                          return;
                      }

                      // === d) Read Data from Outlook and BSCW
                      MainDialog.infoFieldSetText(Messages.getString("Synchronizer.readingOutlookData"));
                      Thread.sleep(650);

                      EventQueue.invokeAndWait(new Runnable() {
                              public void run() {
                                  syncState.readOutlook();
                              }
                          });

                      // Reading BSCW data does network work, so it stays on the worker thread to
                      // keep the UI responsive.
                      MainDialog.infoFieldSetText(Messages.getString("Synchronizer.readingBSCWData"));
                      Thread.sleep(650);

                      // BSCW data is read in this thread
                      syncState.readBSCW();

                      MainDialog.infoFieldSetText(Messages.getString("Synchronizer.cleaningUp"));
                      Thread.sleep(650);

                      // Must run after both Outlook and BSCW have been read, and before changes
                      // are generated from the sync state.
                      syncState.destroyObsoleteSyncitems();

                      // ===// e) Generate differences between Systems (computing
                      // changes)
                      MainDialog.infoFieldSetText(Messages.getString("Synchronizer.computingChanges"));
                      Thread.sleep(650);

                      EventQueue.invokeAndWait(new Runnable() {
                              public void run() {
                                  // The result replaces the static field that the following UI
                                  // steps and startAction use.
                                  changes = syncState.generateChanges(changes);
                              }
                          });

                      // == f) Update Userinterface with changes which have been generated.
                      EventQueue.invokeAndWait(new Runnable() {
                              // The dialog is filled first, so the "nothing to do" notice below
                              // appears over a populated window.
                              public void run() {
                                  Log.log("de.velledor.syncapplet.Synchronizer", //$NON-NLS-1$
                                      "Update userinterface with " + //$NON-NLS-1$
                                          "all information of the objects " + //$NON-NLS-1$
                                          "in it"); //$NON-NLS-1$

                                  MainDialog.infoFieldSetText("");
                                  showUserInterfaceForCommands(changes, applet);
                              }
                          });

                      // g) If there is nothing to do: destroy applet.
                      EventQueue.invokeAndWait(new Runnable() {
                              public void run() {
                              	// If nothing needs to be done, this writes the sync file and
                              	// closes the window; otherwise it waits for the user to start the
                              	// action.
                              	showMessageWindowIfEverythingIsInSync(changes);
                              }
                          });


              } catch (InterruptedException iex) {
                  // Each of these exceptions ends the worker after reporting the problem as
                  // critical; the steps after the failure are skipped.
                  new ErrorWindow(
                      new ClientException("Interrupted Thread Exception",
                          iex, ErrorWindow.CRITICAL));
              } catch (InvocationTargetException itex) {
                  new ErrorWindow(
                      new ClientException("Invocation Target Exception",
                          itex, ErrorWindow.CRITICAL));
              }
                  // This is also logged after a failure; it is skipped only on the early return
                  // when no folder was chosen.
                  Log.log("de.velledor.syncapplet.Synchronizer", "Ending Sync Thread"); //$NON-NLS-1$ //$NON-NLS-2$
              }
          }.start();
  }

  /**
   * Runs the commands the user selected. Editing is disabled first so the change set cannot change
   * while it runs, and requestToStop is cleared so earlier stop requests do not apply.
   */
  public static void startAction(final JProgressBar progressbar) {
	    // disable user interface events
	    mainDialog.disableEditing();
	    // reset stop request
	    requestToStop = false;
	    
	    // === a) execute actions.
	    
	    // BEGIN Debug info: output changes
	    
	    Log.log("de.velledor.syncapplet.Synchronizer", "#######################################################");
	    Log.log("de.velledor.syncapplet.Synchronizer", "# OVERVIEW OVER THE CHANGES BEFORE REAL ACTION STARTS # ");
	    Log.log("de.velledor.syncapplet.Synchronizer", "#######################################################");
	    // Debug dump of the change set just before execution.
	    changes.printDebugString();
	    Log.log("de.velledor.syncapplet.Synchronizer", "#######################################################");
	    Log.log("de.velledor.syncapplet.Synchronizer", "# END OF OVERVIEW                                     #");
	    Log.log("de.velledor.syncapplet.Synchronizer", "#######################################################");
	    
	    // END Debug info: output changes
	    
	    // take care that backup of old XMLfile contents is taken
	    syncState.createXMLFileBackupCopy(null);
	    
	    // execute all commands with changes.
	    changes.executeActive(progressbar);
	    
	    
	    // write sync file
	    syncState.writeSyncFile();
	    
	    // The counts are read only after executeActive has finished and the sync file has been
	    // written.
	    makeAppletReadyForExit(changes.getSuccessfullyExecutedCommands(), 
	                           changes.getFailedCommands());
	  }	
  
  /**
   * Shows the user interface of the applet to the user: In this case the
   * applet window is opened and nothing or very few information is displayed
   * first: only prepares display without computing anything.
   *
   * @param theApplet The applet for which the display is initialized.
   */
  private static void showUserInterfaceStartup(final OutlookSyncApplet theApplet) {
      // The dialog is created with the still-empty change set and starts disabled until
      // showUserInterfaceForCommands enables it.
      mainDialog = new MainDialog(changes);
      mainDialog.setMainWindowEnabled(false);
      theApplet.setLayout(new BorderLayout());
      // Uses the "Center" constraint, matching the BorderLayout set just above.
      theApplet.add("Center", mainDialog); //$NON-NLS-1$
      // Gives the dialog a reference back to the applet that hosts it.
      mainDialog.theApplet = theApplet;
  }

  /**
   * Displays/Refreshes the user interface after the changes have been
   * generated. It shows the user the computed changes.
   *
   * @param changes The changes which have been computed during the
   *        synchronization process.
   * @param theApplet The applet for which the information is displayed.
   */
  private static void showUserInterfaceForCommands(
          final FilteredChanges changes, final OutlookSyncApplet theApplet) {

      // Debug dump of the change set before it is shown to the user.
      Log.log("de.velledor.syncapplet.Synchronizer", //$NON-NLS-1$
          "############################################################################"); //$NON-NLS-1$
      Log.log("de.velledor.syncapplet.Synchronizer", //$NON-NLS-1$
          "# OVERVIEW OVER THE CHANGES WHICH WERE GENERATED " + //$NON-NLS-1$
          "BEFORE THEY ARE DISPLAYED #"); //$NON-NLS-1$
      Log.log("de.velledor.syncapplet.Synchronizer", //$NON-NLS-1$
          "############################################################################"); //$NON-NLS-1$
      changes.printDebugString();
      Log.log("de.velledor.syncapplet.Synchronizer", //$NON-NLS-1$
          "############################################################################"); //$NON-NLS-1$
      Log.log("de.velledor.syncapplet.Synchronizer", //$NON-NLS-1$
          "# END OF OVERVIEW                                                          #"); //$NON-NLS-1$
      Log.log("de.velledor.syncapplet.Synchronizer",
          "###################################+########################################");

      // A BSCW connection must exist here; start() only starts synchronizing after creating one.
      final HighLevelAPI bscwHighLevelAPI =
              OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();

      // An empty name is the fallback when the BSCW lookup fails. In that case the error is shown
      // and the table still gets labelled.
      String bscwSyncfolderName = "";
      try {
          bscwSyncfolderName = bscwHighLevelAPI.getName(OutlookSyncApplet.getConnection().
                  getBSCWSyncContainerID());
      } catch (final ClientException e) {
          new ErrorWindow(e);
      }
      mainDialog.setTableFolderNames(
              OutlookSyncApplet.getOutlookconnection().getOutlookFolder().getName(), 
              bscwSyncfolderName);

      // update the user interface with all changes
      Log.log("de.velledor.syncapplet.Synchronizer", "Passing computed changes to the dialog window...");
      
      // Replaces the dialog's change set with the generated one.
      mainDialog.resetChanges(changes);
      
      Log.log("de.velledor.syncapplet.Synchronizer", "Passed computed changes to the dialog window");
      
      // set progress bar to 0 percent
      mainDialog.getJProgressBarSyncProgress().setIndeterminate(false);
      // Switches the bar from indeterminate to a determinate bar at 0, ready for the progress of
      // executing the commands.
      mainDialog.getJProgressBarSyncProgress().setValue(0);
      
      
      // enable user interface again
      mainDialog.setMainWindowEnabled(true);
  }
  
  /**
   * Checks if the synchronization generated any changes which require an
   * action. If not, the sync is already finished: the user is informed, the
   * sync file is written and the applet is closed.
   */
  private static void showMessageWindowIfEverythingIsInSync(
		  final FilteredChanges changes) {
	  
	  // Only changes that call for an action count; when there are none the sync file is written
	  // without running any command.
	  Log.log("de.velledor.syncapplet.Synchronizer", "sizeWithoutNoActionChanges()=" + changes.sizeWithoutNoActionChanges());
	  
	  // Writes the sync file so that the state from this run, including cleaned-up sync items, is
	  // kept even though no command ran.
	  if( changes.sizeWithoutNoActionChanges() == 0) {
		  
		  // show a notice to the user that there is nothing to do.
		  
		  JOptionPane.showMessageDialog(Synchronizer.mainDialog, 
				  						Messages.getString("Synchronizer.NothingToDoText"), 
				  						Messages.getString("Synchronizer.NothingToDoTitleBar"), 
				  						JOptionPane.INFORMATION_MESSAGE);
		    
		  // write sync file
		  syncState.writeSyncFile();
		  
		  // exit applet.
		  OutlookSyncApplet.closeWindow();  		  
	  }
  }

  /**
   * This method performs tasks that must be done before the applet changes its
   * state towards the end: User informs by displaying a message which contains
   * information about the number of successful and errornuous changes.
   */
  private static void makeAppletReadyForExit(final int successfulCommands,
              final int failedCommands) {
      
    // inform BSCW that this thread has finished (in particular: re-read BSCW
    // folder)
    OutlookSyncApplet.refreshBSCW();

    // set progress bar to 100% if not stopped via user
    if (!requestToStop) {
        // When the user stops the run, the bar keeps the value it had when stopped, so partial
        // progress stays visible.
        mainDialog.getJProgressBarSyncProgress().setValue(
                mainDialog.getJProgressBarSyncProgress().getMaximum());
    }

    // Shows the counts of successful and failed commands after the BSCW page has been asked to
    // reload.
    new ResultWindow().setTextAndDisplay(successfulCommands, failedCommands);
  }
}
