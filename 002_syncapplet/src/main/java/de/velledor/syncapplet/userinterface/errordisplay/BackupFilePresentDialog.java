/*
 * Asks the user, in a modal dialog, whether to start a fresh sync state or to keep using the
 * backup that was found. shouldIDeleteTheBackupFile builds the dialog, centres it and shows it.
 * Showing blocks until one of the two buttons stores its choice in the static result field and
 * disposes the dialog. The method then turns that choice into a boolean that is true only for
 * starting new. Lazy getters build the components, each creating its widget once.
 */
package de.velledor.syncapplet.userinterface.errordisplay;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.resource.Messages;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class BackupFilePresentDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Static because shouldIDeleteTheBackupFile reads it after the dialog has been disposed; it
	 * holds -1 until a button is pressed.
	 */
	private static int result; //1 - Start new, 2 - Use backup
	
	private JPanel jContentPane = null;
	private JButton jButtonUseBackup = null;
	private JButton jButtonStartNew = null;
	private JTextArea jTextAreaMessage = null;
	
	private BackupFilePresentDialog(Frame argFrame) {
		super(argFrame);
		initialize();
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        this.setSize(450, 160);
        this.setModal(true);
        // Closing through the window frame does nothing, so the only way out is one of the two
        // buttons.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.setTitle(Messages.getString("BackupFilePresentDialog.BackupFileFoundHeading")); //$NON-NLS-1$
        this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			// The message spans all three columns of row 0 and takes all spare space; the buttons
			// sit below it in columns 0 and 2.
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.weightx = 1;
			gridBagConstraints2.weighty = 1;
			gridBagConstraints2.gridwidth = 3;
			gridBagConstraints2.gridx = 0;
			GridBagConstraints gridBagConstraints2a = new GridBagConstraints();
			gridBagConstraints2a.gridx = 2;
			gridBagConstraints2a.gridy = 2;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 2;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getJButtonUseBackup(), gridBagConstraints1);
			jContentPane.add(getJButtonStartNew(), gridBagConstraints2a);
			jContentPane.add(getJTextAreaMessage(), gridBagConstraints2);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jButtonUseBackup	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonUseBackup() {
		if (jButtonUseBackup == null) {
			jButtonUseBackup = new JButton();
			jButtonUseBackup.setText(Messages.getString("BackupFilePresentDialog.UseBackupButton")); //$NON-NLS-1$
			jButtonUseBackup.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					Log.log(this, "Use backup button pressed");
					//The use backup button was pressed
					result = 2;
					// Hiding the modal dialog lets setVisible(true) in shouldIDeleteTheBackupFile
					// return, and that method then reads the stored 2.
					setVisible(false);
					dispose();
				}
			});
		}
		return jButtonUseBackup;
	}

	/**
	 * This method initializes jButtonStartNew	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonStartNew() {
		if (jButtonStartNew == null) {
			jButtonStartNew = new JButton();
			jButtonStartNew.setText(Messages.getString("BackupFilePresentDialog.StartNewlyButton")); //$NON-NLS-1$
			jButtonStartNew.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					Log.log(this, "Start newly button pressed");
					result = 1;
					// Same release as the other button, here with 1 stored for starting new.
					setVisible(false);
					dispose();
				}
			});
		}
		return jButtonStartNew;
	}

	/**
	 * This method initializes jTextAreaMessage	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getJTextAreaMessage() {
		if (jTextAreaMessage == null) {
			jTextAreaMessage = new JTextArea();
			jTextAreaMessage.setText(Messages.getString("BackupFilePresentDialog.text1")  //$NON-NLS-1$
					+Messages.getString("BackupFilePresentDialog.text2")  //$NON-NLS-1$
					+Messages.getString("BackupFilePresentDialog.text3")  //$NON-NLS-1$
					+Messages.getString("BackupFilePresentDialog.text4")  //$NON-NLS-1$
					+Messages.getString("BackupFilePresentDialog.text5")  //$NON-NLS-1$
					+Messages.getString("BackupFilePresentDialog.text6"));  //$NON-NLS-1$
			// Read-only, so the text area serves only to show the joined message parts.
			jTextAreaMessage.setEditable(false);
		}
		return jTextAreaMessage;
	}

	
	public static boolean shouldIDeleteTheBackupFile() {
		// Reset before showing so a value left over from an earlier dialog cannot be taken as this
		// answer.
		result = -1;
		
		BackupFilePresentDialog dialog = new BackupFilePresentDialog(null);
		
		//Center the dialog on Screen
		Dimension dim = dialog.getToolkit().getScreenSize();
        Rectangle abounds = dialog.getBounds();
        // With the fixed 450 by 160 size, a 1024 by 768 screen puts the top-left corner at (287,
        // 304).
        dialog.setLocation((dim.width - abounds.width) / 2,
            (dim.height - abounds.height) / 2);

		//The modal dialog blocks until a button was pressed
		dialog.setVisible(true);
		
		// Start new maps to true; use backup, or no recorded choice, maps to false.
		if(result == 1) {
			//Start new
			return true;
		} else {
			return false;
		}
	}

	
	
}
