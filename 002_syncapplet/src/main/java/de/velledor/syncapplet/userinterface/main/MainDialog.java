package de.velledor.syncapplet.userinterface.main;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.Synchronizer;
import de.velledor.syncapplet.controller.commandmanager.Change;
import de.velledor.syncapplet.controller.commandmanager.FilteredChanges;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.resource.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to display the changes and handle actions, which is displayed to the
 * user the first time.
 * It  displays also the current progress while syncronisation.
 *
 */
public class MainDialog extends JPanel {

	/**
	 * Identification for this class.
	 */
	private static final String CLASS =
									"de.velledor.syncapplet.userinterface.main.MainDialog";
	
	/**
	 * Data Structure to hold all changes.
	 */
	private FilteredChanges changes = null;

	/**
	 * Main panel - does the work.
	 */
	private JPanel jPanelMain = null;  
	/**
	 * Panel to select the preferences like whether the BSCW-able should be
	 * deleted from the BSCW server too.
	 */
	private JPanel cumulatedActionPanel = null;

	/**
	 * Checkbox to select, if the user wants that contacts of outlook are
	 * added to BSCW.
	 */
	private JCheckBox jCheckBoxAddUpdateBSCW = null;
	
	/**
	 * Checkbox to select, if the user wants that contacts of the BSCW become
	 * added to Outlook.
	 */
	private JCheckBox jCheckBoxAddUpdateOutlook = null;
	
	/**
	 * Checkbox to select, if the user wants that deleted contacts of Outlook are
	 * deleted on BSCW.
	 */
	private JCheckBox jCheckBoxDeleteOnBSCW = null;
	
	/**
	 * Checkbox to select, if the user wants that deleted contacts of BSCW are
	 * deleted on Outlook.
	 */
	private JCheckBox jCheckBoxDeleteOnOutlook = null;
	
	/**
	 * Panel to contain the pressbuttons Synchronisation/Ready and Cancel and
	 * the progressbar.
	 */
	private JPanel jPanelExitAndStartSync = null; 

	/**
	 * Button to start synchronisation, that what to do when it's pressed
	 * changes while synchronisation.
	 */
	private JButton jButtonStartSyncReadySync = null;
	
	/**
	 * Button to end the synchronisation.
	 */
	private JButton jButtonExit;

	private JPanel jPanelChangeInfo = null;

	/**
	 * Scrollable Table to display the changes with their preferences.
	 */
	private JScrollPane jScrollPaneChangesTable = null;
	
	private JTable jTableChangesTable = null;
	
	/**
	 * Label, which displays the actual edited entry.
	 */
	private static JLabel jLabelChangeInfo = null;
	
	/**
	 * Label, which displays in the second line of the information field
	 * more information.
	 */
	private static JLabel jLabelChangeInfoSecondLine = null;
	
	/**
	 * Label, which displays in the third line of the information field
	 * more information.
	 */
	private static JLabel jLabelChangeInfoThirdLine = null;

	/**
	 * Label to display the fact, that there are new outlook items to be
	 * added to the BSCW.
	 */
	private JLabel jLabelAddUpdateBSCW = null;

	/**
	 * Label to display the fact, that there are new BSCW items to add to outlook.
	 */
	private JLabel jLabelAddUpdateOutlook = null;
	
	/**
	 * Label to display the fact, that there is one or more outlook items which wants
	 * to be deleted on the BSCW.
	 */
	private JLabel jLabelDeleteOnBSCW = null;

	/**
	 * Label to display the fact, that there is one or more BSCW items, which wanst
	 * to be deleted on outlook.
	 */
	private JLabel jLabelDeleteOnOutlook = null;

	/**
	 * Holds the progressbar, which shows how much has been done and how much
	 * more will be done.
	 */
	private JProgressBar jProgressBarSyncProgress = null;
	
	/**
	 * Reference to listeners which react to clicks into the change table.
	 */
	private ChangeTableListSelectionListener changeTableListSelectionListener = null;
	
	/**
	 * Reference to the applet, which called this dialog.
	 */
	public OutlookSyncApplet theApplet = null;

	/**
	 * Holds true, once the synchronisation has been started.
	 * Decides whether the buttons start or cancel the synchronisation, or
	 * close the window.
	 */
	private boolean syncRunningOrRunned = false;
/***********           METHODS FOR THIS DIALOG                         ***********/
	
	/**
	 * Creates the dialog for the given changes.
	 */
	public MainDialog(final FilteredChanges changes) {
		super();
		this.changes = changes;
		initialize();
	}

	/**
	 * This method initializes this dialog with all its components.
	 */
	private void initialize() {
		setLayout(new BorderLayout());
		add(this.getJPanelMain(), BorderLayout.CENTER);
		add(this.getCumulatedActionPanel(), BorderLayout.NORTH);
		add(this.getJPanelExitAndStartSync(), BorderLayout.SOUTH);
	}

	/**
	 * This method initializes JPanelMain	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelMain() {
		if (jPanelMain == null) {
			jPanelMain = new JPanel();
			jPanelMain.setLayout(new BorderLayout());
			jPanelMain.setBorder(new TitledBorder(
										Messages.getString(
												"MainDialog.Changes")));
			jPanelMain.add(getJPanelChangeInfo(), BorderLayout.SOUTH);
			jPanelMain.add(getJScrollPaneChangesTable(), BorderLayout.CENTER);
			
		}
		return jPanelMain;
	}
	
	/**
	 * This method initializes the cumulatedActionPanel.
	 * @return javax.swing.JPanel.
	 */
	private JPanel getCumulatedActionPanel()
	{
		if(cumulatedActionPanel == null)
		{
			jLabelDeleteOnOutlook = new JLabel();
			jLabelDeleteOnOutlook
				.setToolTipText(
							Messages.getString("MainDialog.DeleteOnOutlook"));
			jLabelDeleteOnOutlook.setIcon(
							Icons.getIconByName("outlookdelete.png"));
			jLabelDeleteOnBSCW = new JLabel();
			jLabelDeleteOnBSCW.
				setToolTipText(Messages.getString("MainDialog.DeleteOnBSCW"));
			jLabelDeleteOnBSCW.setIcon(Icons.getIconByName("bscwdelete.png"));
			jLabelAddUpdateBSCW = new JLabel();
			jLabelAddUpdateBSCW.setToolTipText(
					Messages.getString("MainDialog.AddOrUpdateBSCW"));
			jLabelAddUpdateBSCW.setIcon(Icons.getIconByName("tobscw.png"));
			jLabelAddUpdateOutlook = new JLabel();
			jLabelAddUpdateOutlook
				.setToolTipText(
						Messages.getString("MainDialog.AddOrUpdateOutlook"));
			jLabelAddUpdateOutlook.setIcon(Icons.getIconByName("tooutlook.png"));
			cumulatedActionPanel = new JPanel();
			cumulatedActionPanel.setBorder(
							new TitledBorder(
									Messages.getString(
											"MainDialog.SelectedChanges")));
			cumulatedActionPanel.setLayout(
							new FlowLayout(FlowLayout.LEADING, 30, 0));
			JPanel quad11 = new JPanel();
			quad11.setLayout(new FlowLayout());
			quad11.add(this.getJCheckBoxAddUpdateBSCW(), null);
			quad11.add(jLabelAddUpdateBSCW, null);
			cumulatedActionPanel.add(quad11);
			JPanel quad12 = new JPanel();
			quad12.setLayout(new FlowLayout());
			quad12.add(this.getJCheckBoxAddUpdateOutlook(), null);
			quad12.add(jLabelAddUpdateOutlook, null);
			cumulatedActionPanel.add(quad12);
			JPanel quad21 = new JPanel();
			quad21.setLayout(new FlowLayout());
			quad21.add(this.getJCheckBoxDeleteOnOutlook(), null);
			quad21.add(jLabelDeleteOnOutlook, null);
			cumulatedActionPanel.add(quad21);
			JPanel quad22 = new JPanel();
			quad22.setLayout(new FlowLayout());
			quad22.add(this.getJCheckBoxDeleteOnBSCW(), null);
			quad22.add(jLabelDeleteOnBSCW, null);
			cumulatedActionPanel.add(quad22);
		}
		
		return cumulatedActionPanel;
	}

	private JCheckBox getJCheckBoxAddUpdateBSCW() {
		if (jCheckBoxAddUpdateBSCW == null) {
			jCheckBoxAddUpdateBSCW = new JCheckBox();
			jCheckBoxAddUpdateBSCW.setSelected(true);
			jCheckBoxAddUpdateBSCW
				.addChangeListener(new javax.swing.event.ChangeListener() { 
					public void stateChanged(ChangeEvent e) {
						// Walk up to the enclosing dialog:
						Container source = (JCheckBox) e.getSource();
						while(!(source instanceof MainDialog))
						{
							source = source.getParent();
						}
						((MainDialog) source).updateFilter();
					}
				});
		}
		return jCheckBoxAddUpdateBSCW;
	}

	private JCheckBox getJCheckBoxAddUpdateOutlook() {
		if (jCheckBoxAddUpdateOutlook == null) {
			jCheckBoxAddUpdateOutlook = new JCheckBox();
			jCheckBoxAddUpdateOutlook.setSelected(true);
			
			jCheckBoxAddUpdateOutlook.addChangeListener(
												new javax.swing.event.ChangeListener() {
								public void stateChanged(ChangeEvent e) {
									Container source = (JCheckBox) e.getSource();
									while(!(source instanceof MainDialog))
									{
										source = source.getParent();
									}
									((MainDialog) source).updateFilter();
								}
							});
		}
		return jCheckBoxAddUpdateOutlook;
	}
	
	private JCheckBox getJCheckBoxDeleteOnBSCW() {
		if(jCheckBoxDeleteOnBSCW == null) {
			jCheckBoxDeleteOnBSCW = new JCheckBox();
			jCheckBoxDeleteOnBSCW.setSelected(true);
			jCheckBoxDeleteOnBSCW.addChangeListener(
					new javax.swing.event.ChangeListener() {
						public void stateChanged(
								javax.swing.event.ChangeEvent e) {
							Container source = (JCheckBox) e.getSource();
							while(!(source instanceof MainDialog))
							{
								source = source.getParent();
							}
							((MainDialog) source).updateFilter();
						}
					}
					);
		}
		return jCheckBoxDeleteOnBSCW;
	}
	
	private JCheckBox getJCheckBoxDeleteOnOutlook() {
		if(jCheckBoxDeleteOnOutlook == null) {
			jCheckBoxDeleteOnOutlook = new JCheckBox();
			jCheckBoxDeleteOnOutlook.setSelected(true);
			jCheckBoxDeleteOnOutlook.addChangeListener(
					new javax.swing.event.ChangeListener() {
						public void stateChanged(
								javax.swing.event.ChangeEvent e) {
							Container source = (JCheckBox) e.getSource();
							while(!(source instanceof MainDialog))
							{
								source = source.getParent();
							}
							((MainDialog) source).updateFilter();
						}
					}
					);
		}
		return jCheckBoxDeleteOnOutlook;
	}

	/**
	 * This method initializes the Panel with exit and synchronize button.	
	 * @return JPanel
	 */
	private JPanel getJPanelExitAndStartSync() {
		if (jPanelExitAndStartSync == null) {
			
			jPanelExitAndStartSync = new JPanel();
			GridBagConstraints constraintsJProgress = new GridBagConstraints();
			constraintsJProgress.fill = GridBagConstraints.HORIZONTAL;
			constraintsJProgress.gridx = 0; // Spalte
			constraintsJProgress.gridy = 0; // Zeile
			constraintsJProgress.weighty = .33;
			constraintsJProgress.weightx = .8;
			constraintsJProgress.insets = new Insets(3,3,3,3);
			GridBagConstraints constraintsJButtonSync = new GridBagConstraints();
			constraintsJButtonSync.fill = GridBagConstraints.HORIZONTAL;
			constraintsJButtonSync.gridx = 1;
			constraintsJButtonSync.gridy = 0;
			constraintsJButtonSync.weighty = .33;
			constraintsJButtonSync.weightx = .1;
			constraintsJButtonSync.insets = new Insets(3,3,3,3);
			GridBagConstraints constraintsJButtonExit = new GridBagConstraints();
			constraintsJButtonExit.fill = GridBagConstraints.HORIZONTAL;
			constraintsJButtonExit.gridx = 2; // Spalte
			constraintsJButtonExit.gridy = 0; // Zeile
			constraintsJButtonExit.weighty = .33;
			constraintsJButtonExit.weightx = .1;
			constraintsJButtonExit.insets = new Insets(3,3,3,3);
			jPanelExitAndStartSync.setLayout(new GridBagLayout());
			jPanelExitAndStartSync.add(this.getJProgressBarSyncProgress(), constraintsJProgress);
			jPanelExitAndStartSync.add(this.getJButtonStartSyncReadySync(), constraintsJButtonSync);
			jPanelExitAndStartSync.add(this.getJButtonExit(), constraintsJButtonExit);
		}
		return jPanelExitAndStartSync;
	}

	/**
	 * This method initialises the Canel Button.	
	 * 
	 * @return JButton	
	 */
	private JButton getJButtonExit() {
		if (jButtonExit == null) {
			jButtonExit = new JButton();
			jButtonExit.setText(Messages.getString("MainDialog.Cancel"));
			jButtonExit.setIcon(Icons.getIconByName("cancel.png"));
			
			jButtonExit.addActionListener(
					new java.awt.event.ActionListener() { 
						public void actionPerformed(java.awt.event.ActionEvent e) {   
							Log.log(this, "Cancel Button pressed");
							// If synchronization already run, only inform synchronizer, that window is closing and it should stop:
							if(!syncRunningOrRunned) {
								OutlookSyncApplet.handleCancel();
							}
							else {
								// Once synchronisation has started, cancel only sets a flag that
								// the synchronizer polls; it does not close the window or abort at
								// once.
								Synchronizer.requestToStop = true;
							}
						}
					});
		}
		return jButtonExit;
	}
	
	/**
	 * This method initialises the Start Synchronisation / Ready Button.	
	 * 
	 * @return JButton	
	 */
	private JButton getJButtonStartSyncReadySync() {
		if (jButtonStartSyncReadySync == null) {
			jButtonStartSyncReadySync = new JButton();
			jButtonStartSyncReadySync.setText(Messages.getString("MainDialog.Ok"));
			jButtonStartSyncReadySync.setIcon(Icons.getIconByName("ok.png"));
			 
			jButtonStartSyncReadySync
					.addActionListener(new java.awt.event.ActionListener() { 
						public void actionPerformed(
									java.awt.event.ActionEvent e) {
								Log.log(this, "START SYNCRONISATION BUTTON / READY BUTTON PRESSED");
								// There are two possibilities:
								// Synchronisation should start or synchronisation
								//  completed and the window can get closed.
								Container source = (JButton) e.getSource();
								while(!(source instanceof MainDialog))
								{
									source = source.getParent();
								}
								final MainDialog dialog = (MainDialog) source;
								// This flag decides the button's role: the first press starts
								// synchronisation, every later press closes the window.
								if(!syncRunningOrRunned) {
									// Disable Main Window:
									dialog.setMainWindowEnabled(false);
									// Update Filter, so preferences of user will be reflected in the creation of the commands for
									// synchronisation:
									dialog.updateFilter();
									// Start synchronisation:
									MainDialog.this.syncRunningOrRunned = true;
									// Re-enabled right after setMainWindowEnabled(false) so the
									// user can still request a stop during the run.
									dialog.getJButtonExit().setEnabled(true);
									// The synchronisation runs off the event thread so the
									// progress bar can repaint while it works; the button state
									// changes that follow are handed back to the event thread
									// once startAction returns.
									new Thread() {
										public void run() {
											// Start Action:
											Synchronizer.startAction(getJProgressBarSyncProgress());
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {
													// After the run there is nothing left to cancel, so
													// only the button showing "Ready" stays active.
													getJButtonExit().setEnabled(false);
													getJButtonStartSyncReadySync().setText(Messages.getString("MainDialog.Ready"));
													getJButtonStartSyncReadySync().setEnabled(true);
													// Enable table again with single selection:
													MainDialog.this.getJTableChangesTable().setEnabled(true);
													MainDialog.this.getJTableChangesTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
												}
											});
										}
									}.start();
								}
								else { // Synchronisation is completed:
									// Close JDialog
									OutlookSyncApplet.closeWindow();
								}
							}
						});
		}
		return jButtonStartSyncReadySync;
	}
	
	protected void updateFilter() {
		// Ends any cell edit still open, so the edited value reaches the model before the filter
		// is rebuilt.
		getJTableChangesTable().editingStopped(new ChangeEvent(getJTableChangesTable()));
		// All four checkboxes must already exist; they are created in initialize(), before any
		// listener can call this.
		changes.setAddOrUpdateBSCW(jCheckBoxAddUpdateBSCW.isSelected());
		changes.setAddOrUpdateOutlook(jCheckBoxAddUpdateOutlook.isSelected());
		changes.setDeleteOnBSCW(jCheckBoxDeleteOnBSCW.isSelected());
		changes.setDeleteOnOutlook(jCheckBoxDeleteOnOutlook.isSelected());
		updateTable();	
		// The selection may no longer match a visible row after filtering, so the info field is
		// cleared.
		ChangeTableModel.updateInfoField(null);
	}
	
	/**
	 * Updates the table.
	 */
	public void updateTable() {
		ChangeTableModel dtm = (ChangeTableModel)jTableChangesTable.getModel();
		dtm.fireTableDataChanged();	
		
		// The offset uses 27 pixels per row, the row height set in getJTableChangesTable, plus 100
		// pixels of lookahead. For example, change number 10 scrolls to y = 10*27+100 = 370. Both
		// numbers must change together with the row height.
		jTableChangesTable.scrollRectToVisible(
						new Rectangle(new Point(
								0, 
								(dtm.getLastExecutedChangeNumber()*27)+100)));
		jScrollPaneChangesTable.repaint();
	}
	
	/**
	 * Enables/Disables the diffrent parts of this window, to avoid the users
	 * to change any preferences and to get the idea, that syncronisation take
	 * place.
	 * @param enablePreferences
	 * 		Indicates if the checkboxes, their labels, the table and the
	 * 		buttons get enabled or disabled
	 */
	public void setMainWindowEnabled(final boolean enablePreferences) {
		getJCheckBoxAddUpdateBSCW().setEnabled(enablePreferences);
		jLabelAddUpdateBSCW.setEnabled(enablePreferences);
		getJCheckBoxAddUpdateOutlook().setEnabled(enablePreferences);
		jLabelAddUpdateOutlook.setEnabled(enablePreferences);
		getJCheckBoxDeleteOnBSCW().setEnabled(enablePreferences);
		jLabelDeleteOnBSCW.setEnabled(enablePreferences);
		getJCheckBoxDeleteOnOutlook().setEnabled(enablePreferences);
		jLabelDeleteOnOutlook.setEnabled(enablePreferences);
		getJTableChangesTable().setEnabled(enablePreferences);
		getJButtonExit().setEnabled(enablePreferences);
		getJButtonStartSyncReadySync().setEnabled(enablePreferences);
	}
	
	/**
	 * This method initializes JPanelChangeInfo	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelChangeInfo() {
		if (jPanelChangeInfo == null) {
			// The labels start with "\n" instead of empty text so they keep a line's height and
			// the info panel does not collapse.
			jLabelChangeInfo = new JLabel("\n");
			jLabelChangeInfoSecondLine = new JLabel("\n");
			jLabelChangeInfoThirdLine = new JLabel("\n");
			jPanelChangeInfo = new JPanel();
			jPanelChangeInfo.setLayout(new BorderLayout());
			jPanelChangeInfo.setBorder(new TitledBorder(Messages.getString("MainDialog.InfoAboutSelectedChange")));
			jPanelChangeInfo.add(jLabelChangeInfo, BorderLayout.NORTH);
			jPanelChangeInfo.add(jLabelChangeInfoSecondLine, BorderLayout.CENTER);
			jPanelChangeInfo.add(jLabelChangeInfoThirdLine, BorderLayout.SOUTH);
		}
		return jPanelChangeInfo;
	}

	/**
	 * This method initializes jScrollPaneChangesTable	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPaneChangesTable() {
		if (jScrollPaneChangesTable == null) {
			jScrollPaneChangesTable = new JScrollPane();
			jScrollPaneChangesTable.setViewportView(getJTableChangesTable());
			jScrollPaneChangesTable.getViewport().setBackground(Color.WHITE);
		}
		return jScrollPaneChangesTable;
	}

	/**
	 * This method initializes jTableChangesTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getJTableChangesTable() {
		if (jTableChangesTable == null) {
			jTableChangesTable = new JTable();
			jTableChangesTable.setModel(new ChangeTableModel(changes));
			// The row height of 27 is also used as the pixel-per-row step in updateTable's scroll
			// calculation.
			jTableChangesTable.setRowHeight(27);
			jTableChangesTable.setDefaultRenderer(Change.class, new ChangeRenderer());
			jTableChangesTable.setDefaultEditor(Change.class, new ChangeEditor());
			jTableChangesTable.setDefaultRenderer(JLabel.class, new TextTableCellRenderer());
			
			PopUpListener popUpListener = new PopUpListener(jTableChangesTable); // Show popup menu, if User clicks it right.
			jTableChangesTable.addMouseListener(popUpListener);
			
			// Determine Text for information field according to the selected element:
			jTableChangesTable.getSelectionModel().addListSelectionListener(getChangeTableListSelectionListener(jLabelChangeInfo, changes));	
		}
		return jTableChangesTable;
	}

	/**
	 * Disable the editing concerning the popup menu, which enables the user to
	 * chose an action to perform.
	 */
	public void disableEditing() {
		Log.log(this, "Removing mouse listener.");
		// This is a static flag, so it turns off the popup for every table, not only this one.
		PopUpListener.displayPopup = false;
		((ChangeTableModel)getJTableChangesTable().getModel()).disableEditable();
	}

	/**
	 * Sets the Text in the information field.
	 * The String must be keeped small so it can be easily readed.<br>
	 * Up to three lines can be given, seperated by the newline
	 * character (\n).
	 * @param _text
	 * 		the text to display in the information field.
	 */
	public static void infoFieldSetText(final String _text) {
		Log.log(CLASS, "Setting infofield to: " + _text);
		String[] lines = null;
		// Splitting into at most 3 parts keeps any further newlines inside the third line. A null
		// text leaves all three lines blank.
		if(_text != null) lines = _text.split("\n", 3);
		String text1 = null;
		String text2 = null;
		String text3 = null;
		if(lines != null && lines.length > 0) text1 = lines[0];
		if(lines != null && lines.length > 1) text2 = lines[1];
		if(lines != null && lines.length > 2) text3 = lines[2];
		if(text1 != null) {
			jLabelChangeInfo.setText(text1);
		}
		else {
			// Missing lines get "\n" rather than empty text, for the same reason the labels are
			// created with it.
			jLabelChangeInfo.setText("\n");
		}
		if(text2 != null) {
			jLabelChangeInfoSecondLine.setText(text2);
		}
		else {
			jLabelChangeInfoSecondLine.setText("\n");
		}
		if(text3 != null) {
			jLabelChangeInfoThirdLine.setText(text3);
		}
		else {
			jLabelChangeInfoThirdLine.setText("\n");
		}
	}
	
	/**
	 * Returns the reference to the <code>ListSelectionListener</code>,
	 * creating it on first use.
	 * @param jLabel
	 * 		Label (not used)
	 * @param listModel
	 * 		Changes (not used)
	 * @return 
	 * 		Reference to this ListSelectionListener
	 */
	private ListSelectionListener getChangeTableListSelectionListener(
														final JLabel jLabel,
														final FilteredChanges listModel) {
		if(this.changeTableListSelectionListener == null) {
			this.changeTableListSelectionListener = new 
							ChangeTableListSelectionListener();
		}

		return this.changeTableListSelectionListener;
	}

	/**
	 * Returns the progress bar.
	 */
	public JProgressBar getJProgressBarSyncProgress() {
		if(this.jProgressBarSyncProgress == null) {
			this.jProgressBarSyncProgress = new JProgressBar();
		}
		return this.jProgressBarSyncProgress;
	}
	
	/**
	 * Resets the changes.
	 * @param changes
	 * 		Changes to set.
	 */
	public void resetChanges(final FilteredChanges changes) {
		ChangeTableModel dtm = (ChangeTableModel)jTableChangesTable.getModel();
		// Notifies the table of inserted rows from 0 to the last filtered one; the end index is
		// inclusive in Swing.
		dtm.fireTableRowsInserted(0, changes.sizeFiltered() - 1);
		// Columns 0 and 2 each get two fifths of the current table width, leaving about one fifth
		// for the rest. For example, a width of 500 gives 500/5*2 = 200 each. Integer division
		// rounds down, and a table not laid out yet has width 0.
		jTableChangesTable.getColumnModel().getColumn(0).
			setPreferredWidth(jTableChangesTable.getWidth()/5*2);
		jTableChangesTable.getColumnModel().getColumn(2).
			setPreferredWidth(jTableChangesTable.getWidth()/5*2);
	}
	
	/**
	 * Sets the folder names in the table model.
	 * @param _outlookFolderName
	 * 		The name of the Outlook folder.
	 * @param _bscwFolderName
	 * 		The name of the BSCW folder.
	 */
	public void setTableFolderNames(
				final String _outlookFolderName,
				final String _bscwFolderName) {
		ChangeTableModel ctm = ((ChangeTableModel)this.getJTableChangesTable().getModel());
		ctm.setOutlookFolderName(_outlookFolderName);
		ctm.setBscwFolderName(_bscwFolderName);
	}
	
	/**
	 * Main for Testing Purpose.
	 * @param _args
	 */
	public static void main(final String[] _args) {
		SwingUtilities.invokeLater(
				new Runnable(
						) {
					public void run() {
						try {
							UIManager.setLookAndFeel(
									UIManager.getSystemLookAndFeelClassName());
						}catch (Exception e) {
							// do nothing
						}
						FilteredChanges changes = new FilteredChanges();
						final MainDialog dlgPreviewChanges = new MainDialog(changes);
						JFrame frame = new JFrame("Testing Table");
						frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
						frame.add(dlgPreviewChanges);
						frame.setSize(600, 400);
						frame.setVisible(true);
						// pack() after setVisible resizes the frame to its preferred size,
						// overriding the 600x400 set above.
						frame.pack();
						TableSwingWorker tsw = new TableSwingWorker(changes);
						tsw.execute();
						System.out.println("Runner done");
					}
				});
		// Printed before the frame appears, because the Runnable above runs later on the event
		// thread.
		System.out.println("Main done");
	}

} // @jve:decl-index=0:visual-constraint="10,10"
