/*
 * Lets the user pick, or create, the Outlook folder to synchronise with, in a modal dialog. The
 * constructor reads the top-level folders, builds a lazily filled tree whose root is hidden, and
 * then blocks in setVisible until a button disposes the dialog; the caller then reads the choice
 * through getFolder. Selecting a node stores its folder in mSelectedFolder and enables the OK
 * button only for folders the applet accepts as targets. Creating a folder needs both a typed name
 * and a selected parent; it makes a contacts or calendar folder depending on the usage mode and
 * inserts a node for it unless the parent already shows one of that name.
 */
package de.velledor.syncapplet.userinterface.outlookfolderchooser;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.FoldersCollection;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;
import de.velledor.syncapplet.userinterface.resource.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class JDialogFolderChooser extends JDialog implements TreeSelectionListener, TreeWillExpandListener   
{
	
	private JPanel jContentPane = null;
	private JPanel jPanelFolderList = null;
	private JPanel jPanelNewFolder = null;
	private JPanel jPanelButtons = null;
	private JButton jButtonOkay = null;
	private JButton jButtonExitApplication = null;
	private JTextField jTextFieldNameOfNewFolder = null;
	private JButton jButtonCreateFolder = null;
	private JScrollPane jScrollPaneListOfFolders = null;
	private JTree jTreeFolderTree = null; 
	private DefaultTreeCellRenderer defaultTreeCellRenderer = null;
	/**
	 * Folder of the currently selected node, or null when no folder node is selected; getFolder
	 * returns it and new folders are created inside it.
	 */
	private OutlookFolder mSelectedFolder = null;
	private FoldersCollection mRootFolders = null;
	/**
	 * Set to the newest instance by the constructor; the button listeners and valueChanged act on
	 * the dialog stored here rather than on their enclosing instance.
	 */
	private static JDialogFolderChooser theDialog = null;
	private Outlook outlook;
	
	/**
	 * Creates the folder chooser dialog and shows it
	 * @param owner the calling frame
	 */
	public JDialogFolderChooser(Frame owner) {
		super(owner);
		theDialog = this;
		
		// During shutdown the dialog is neither built nor shown, so getFolder then returns null.
		if (OutlookSyncApplet.isShuttingDown()) {
			return;
		}
		
		// place this dialog near the middle of the screen
		Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
		// Puts the top-left corner 100 pixels up and left of the screen centre, e.g. on a
		// 1920x1080 screen at (860, 440).
		setLocation(screenDimension.width/2 - 100, screenDimension.height/2 - 100);
		
		// block input to other windows while this dialog is open
		setModal(true);		
	
		// On a COM failure an error window is shown and mRootFolders stays null; the root node
		// then adds no children, so the tree is empty.
		try {
			outlook = OutlookSyncApplet.getOutlookconnection().getOutlook();
			mRootFolders = outlook.getFolders();
		} catch (ComponentObjectModelException e) {
			new ErrorWindow(new ClientException("Component Object Model Exception - Unable to read Outlook",
					e,
					ErrorWindow.CRITICAL));
		}
		initialize();
		// Because the dialog is modal, this call blocks until dispose, so the constructor returns
		// only after the user has chosen or exited.
		setVisible(true);

	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(356, 362);
		this.setTitle(Messages.getString("JDialogFolderChooser.WindowTitle")); //$NON-NLS-1$
		this.setContentPane(getJContentPane());
		
		// Closing with the window button closes the applet window, the same as the exit button.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				Log.log(this, "Folder Chooser Dialog closed by the X in the upper right corner"); //$NON-NLS-1$
				OutlookSyncApplet.closeWindow();
			}
		});
		
		try {
			// Top-level folders are loaded eagerly because the hidden root is never expanded by
			// the user; expandPath makes them visible. The expansion listener is added afterwards,
			// so this expansion does not pass through treeWillExpand.
			OutlookFolderTreeNode rootNode = new OutlookFolderRootNode(mRootFolders);
			rootNode.createChildrens();
			getJTreeFolderTree().setModel(new DefaultTreeModel(rootNode));
			getJTreeFolderTree().expandPath(new TreePath(new Object[]{rootNode}));
		} catch (ComponentObjectModelException e) {
			new ErrorWindow(new ClientException("Component Object Model Exception - Unable to read Outlook",
					e,
					ErrorWindow.CRITICAL));
		}
		getJTreeFolderTree().addTreeWillExpandListener(this);
		getJTreeFolderTree().addTreeSelectionListener(this);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// The three panels stack in one column, ordered by gridy rather than by add order.
			// Spare height is split 0.9 : 0.2 : 0.1 between folder list, new-folder panel and
			// buttons, e.g. of 120 spare pixels the list gets 90, the new-folder panel 20 and the
			// buttons 10.
			GridBagConstraints constraints3 = new GridBagConstraints();
			constraints3.fill = GridBagConstraints.BOTH;
			constraints3.gridx = 1;
			constraints3.gridy = 1;
			constraints3.weighty = 0.2;
			constraints3.weightx = 0.1;
			GridBagConstraints constraints2 = new GridBagConstraints();
			constraints2.fill = GridBagConstraints.BOTH;
			constraints2.gridx = 1;
			constraints2.gridy = 2;
			constraints2.weighty = 0.1;
			constraints2.weightx = 0.1;
			GridBagConstraints constraints1 = new GridBagConstraints();
			constraints1.fill = GridBagConstraints.BOTH;
			constraints1.gridx = 1;
			constraints1.gridy = 0;
			constraints1.weighty = 0.9;
			constraints1.weightx = 0.1;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getJPanelFolderList(), constraints1);
			jContentPane.add(getJPanelNewFolder(), constraints3);
			jContentPane.add(getJPanelButtons(), constraints2);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelFolderList	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelFolderList() {
		if (jPanelFolderList == null) {
			jPanelFolderList = new JPanel();
			jPanelFolderList.setBorder(new TitledBorder(Messages.getString("JDialogFolderChooser.AvailableFolders"))); //$NON-NLS-1$
			jPanelFolderList.setLayout(new BorderLayout());
			jPanelFolderList.add(getJScrollPaneListOfFolders(), BorderLayout.CENTER);

		}
		return jPanelFolderList;
	}

	/**
	 * This method initializes jPanelNewFolder	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelNewFolder() {
		if (jPanelNewFolder == null) {
			jPanelNewFolder = new JPanel();
			jPanelNewFolder.setBorder(new TitledBorder(Messages.getString("JDialogFolderChooser.NewFolder"))); //$NON-NLS-1$
			jPanelNewFolder.setLayout(new GridBagLayout());

			// The name field spans three columns and two rows; the create button sits below it in
			// row 2, anchored at the bottom right.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 0.2;
			constraints.gridheight = 2;
			constraints.gridwidth = 3;
			constraints.gridx = 0;
			constraints.gridy = 0;

			jPanelNewFolder.add(getJTextFieldNameOfNewFolder(), constraints);

			GridBagConstraints constraints4 = new GridBagConstraints();
			constraints4.fill = 13;
			constraints4.anchor = GridBagConstraints.LAST_LINE_END;
			constraints4.weightx = 0.1;
			constraints4.gridx = 0;
			constraints4.gridy = 2;

			jPanelNewFolder.add(getJButtonCreateFolder(), constraints4);
		}
		return jPanelNewFolder;
	}

	/**
	 * This method initializes jPanelButtons	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelButtons() {
		if (jPanelButtons == null) {
			jPanelButtons = new JPanel();
			jPanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
			jPanelButtons.add(getJButtonOkay(), null);
			jPanelButtons.add(getJButtonExitApplication(), null);
		}
		return jPanelButtons;
	}

	/**
	 * This method initializes jButtonOkay	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonOkay() {
		if (jButtonOkay == null) {
			jButtonOkay = new JButton(Messages.getString("JDialogFolderChooser.UseChoosenFolder")); //$NON-NLS-1$
			jButtonOkay.setIcon(Icons.getIconByName("ok.png")); //$NON-NLS-1$
			// Stays disabled until valueChanged sees a folder that OutlookSyncApplet accepts as a
			// target.
			jButtonOkay.setEnabled(false);
			jButtonOkay.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {			
					// Disposing ends the modal wait in the constructor; mSelectedFolder keeps the
					// chosen folder for getFolder.
					theDialog.dispose();
				}
			});
		}
		return jButtonOkay;
	}

	/**
	 * This method initializes jButtonExitApplication	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonExitApplication() {
		if (jButtonExitApplication == null) {
			jButtonExitApplication = new JButton(Messages.getString("JDialogFolderChooser.ExitApplication")); //$NON-NLS-1$
			jButtonExitApplication.setIcon(Icons.getIconByName("cancel.png")); //$NON-NLS-1$

			jButtonExitApplication.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Log.log(this, "Application closed because Exit-Application-button was pressed in folder chooser window."); //$NON-NLS-1$

					// The dialog is disposed first, so the constructor's modal wait ends, and then
					// the applet window is closed.
					theDialog.dispose();
					OutlookSyncApplet.closeWindow();
				}
			});
		}
		return jButtonExitApplication;
	}

	/**
	 * This method initializes jTextFieldNameOfNewFolder	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldNameOfNewFolder() {
		if (jTextFieldNameOfNewFolder == null) {
			jTextFieldNameOfNewFolder = new JTextField();
		}
		return jTextFieldNameOfNewFolder;
	}

	/**
	 * This method initializes jButtonCreateFolder	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonCreateFolder() {
		if (jButtonCreateFolder == null) {
			jButtonCreateFolder = new JButton();
			jButtonCreateFolder.setText(Messages.getString("JDialogFolderChooser.CreateFolder")); //$NON-NLS-1$
			jButtonCreateFolder.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String newFolderName = theDialog.getJTextFieldNameOfNewFolder().getText();
					Log.log(this, "The name of the new folder will be: " + newFolderName); //$NON-NLS-1$
					// Only an exactly empty name is rejected; a name of spaces passes this check.
					if (newFolderName.equals("")) //$NON-NLS-1$
					{
						JOptionPane.showMessageDialog(
								null,
								Messages.getString("JDialogFolderChooser.MessagePleaseEnterNameOfNewFolder"), //$NON-NLS-1$
								Messages.getString("JDialogFolderChooser.MessageWindowTitleSayingError"), //$NON-NLS-1$
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					else if (mSelectedFolder==null)
					{
						JOptionPane.showMessageDialog(
								null,
								Messages.getString("JDialogFolderChooser.MessageChooseParentFolderFirst"), //$NON-NLS-1$
								Messages.getString("JDialogFolderChooser.MessageWindowTitleSayingError2"), //$NON-NLS-1$
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					
					OutlookFolder newFolder = null;
					try {
						// Expanding the parent first makes treeWillExpand load its existing
						// subfolders, so the name check below sees them and the new node is
						// appended after them.
						OutlookFolderTreeNode parentNode = (OutlookFolderTreeNode) getJTreeFolderTree().getSelectionPath().getLastPathComponent();
						getJTreeFolderTree().expandPath(new TreePath(parentNode.getPath()));
						
						// contacts mode creates a contacts folder, appointments mode a calendar folder
						if (OutlookSyncApplet.getUsagemode() == OutlookSyncApplet.CONTACTS)
						{
							newFolder = mSelectedFolder.createFolder(newFolderName, FolderType.CONTACTS);
						}
						if (OutlookSyncApplet.getUsagemode() == OutlookSyncApplet.APPOINTMENTS)
						{
							newFolder = mSelectedFolder.createFolder(newFolderName, FolderType.CALENDAR);
						}
						// Any usage mode other than contacts or appointments leaves newFolder
						// null, so nothing is added to the tree.
						if (newFolder==null)
						{
							Log.log(this, "could not create new Outlook folder named <" + newFolderName + "> - possible reason: invalid BSCW class"); //$NON-NLS-1$ //$NON-NLS-2$
							return;
						}
						Log.log(this, "Created a folder named <" + newFolderName + "> in the folder " + mSelectedFolder.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				
						// If the parent already shows a child with the same name, e.g. a folder
						// "Team" next to a new "Team", no second node is inserted.
						boolean addNewFolderAsNode = true;
						for (int i=0; i<parentNode.getChildCount(); i++)
						{
							OutlookFolder childFolder = ((OutlookFolderTreeNode)parentNode.getChildAt(i)).getFolder();
							if (childFolder.getName().equals(newFolderName))
							{
								addNewFolderAsNode = false;
							}
						}
						if (addNewFolderAsNode)
						{
							// insertNodeInto notifies the tree of the new child; selecting it
							// fires valueChanged, which makes the new folder the selection and
							// re-evaluates the OK button.
							OutlookFolderNode newTreeNode = new OutlookFolderNode(newFolder);
							((DefaultTreeModel)getJTreeFolderTree().getModel()).insertNodeInto(newTreeNode, parentNode, parentNode.getChildCount());
							getJTreeFolderTree().setSelectionPath(new TreePath(newTreeNode.getPath()));
						}
					} catch (ComponentObjectModelException e1)
					{
						// A COM failure while expanding, creating or checking names is reported to
						// the user together with the folder name.
						JOptionPane.showMessageDialog(
								null,
								Messages.getString("JDialogFolderChooser.unableToCreateFolder1")+newFolderName+Messages.getString("JDialogFolderChooser.unableToCreateFolder2"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								Messages.getString("JDialogFolderChooser.unableToCreateFolderWindowTitle"), //$NON-NLS-1$
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		return jButtonCreateFolder;
	}

	/**
	 * This method initializes jScrollPaneListOfFolders	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPaneListOfFolders() {
		if (jScrollPaneListOfFolders == null) {
			jScrollPaneListOfFolders = new JScrollPane(getJTreeFolderTree());
			// The preferred size is taken when the scroll pane is first built, before initialize
			// installs the Outlook model, so it reflects the tree's content at that moment.
			jScrollPaneListOfFolders.setPreferredSize(getJTreeFolderTree().getPreferredSize());
		}
		return jScrollPaneListOfFolders;
	}

	/**
	 * This method initializes jTreeFolderTree	
	 * 	
	 * @return javax.swing.JTree	
	 */
	private JTree getJTreeFolderTree() {
		if (jTreeFolderTree == null) {
			defaultTreeCellRenderer = new DefaultTreeCellRenderer();
			
			jTreeFolderTree = new JTree();
			jTreeFolderTree.setName("Folder Tree"); //$NON-NLS-1$
			
			// With the root hidden and root handles shown, the top-level folders appear as the
			// first level, each with an expand handle.
			jTreeFolderTree.setRootVisible(false);
			jTreeFolderTree.setShowsRootHandles(true);
			jTreeFolderTree.setCellRenderer(defaultTreeCellRenderer);
		}
		return jTreeFolderTree;
	}
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// A failure to set the system look and feel is only logged; the dialog still opens with no
		// owner frame.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch (Exception e){ Log.logStackTrace(e); }
		new JDialogFolderChooser(null);
	}

	/**
	 * Collapsing is never vetoed.
	 */
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
	}

	/**
	 * Loads a node's subfolders just before it expands; the flag in OutlookFolderTreeNode makes
	 * this happen once per node.
	 */
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		if(event.getSource() == getJTreeFolderTree()) {
			Object comp = event.getPath().getLastPathComponent();
			if(comp instanceof OutlookFolderTreeNode)
				((OutlookFolderTreeNode)comp).createChildrens();
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent event) {
		try {
			// Throws when the selection is cleared, and no folder is chosen then.
			mSelectedFolder = ((OutlookFolderTreeNode)getJTreeFolderTree().getSelectionPath().getLastPathComponent()).getFolder();
		} catch (Throwable t) { 
			// no usable selection
			mSelectedFolder = null;
		}
		Log.log(this, "Selected Folder is " + (mSelectedFolder == null ? null : mSelectedFolder.getName())); //$NON-NLS-1$
		JButton okButton = theDialog.getJButtonOkay();
		// OK is enabled only when OutlookSyncApplet accepts the folder; a null folder is passed on
		// to that check as well.
		okButton.setEnabled(OutlookSyncApplet.isProperTargetFolder(mSelectedFolder));
	}
	
	/**
	 * Returns the folder selected when the dialog closed; null if the dialog was skipped during
	 * shutdown or no folder node was selected.
	 */
	public OutlookFolder getFolder() {
		return mSelectedFolder;
	}
}
