package de.velledor.syncapplet.userinterface.result;

import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.resource.Icons;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** This Window displays the results after a synchronisation was done.
 * It displays the number of successfully synchronized items, and the number of failures.
 *
 */
public class ResultWindow extends JDialog {
	
	private JPanel jContentPane = null;
	private JButton jButtonOkay = null;
	private JLabel jLabelResultText = null;
	private JCheckBox jCheckBoxExitApplication = null;
	private JLabel jLabelIcon = null;
	
	/**
	 * This is the default constructor
	 */
	public ResultWindow() {
		super();
		initialize();
	}
	
	private void initialize(){
		this.setSize(380, 143);
		this.setResizable(false);
		Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
		// Offsets of 100 pixels put the dialog roughly centred. The frame is 380 wide, so it sits
		// slightly right of the exact centre.
		this.setLocation((screenSize.width/2)-100, (screenSize.height/2)-100);
		this.setContentPane(getJContentPane());
		// Makes Enter trigger the OK button, which runs the same close and exit logic as clicking
		// it.
		this.getRootPane().setDefaultButton(getJButtonOkay());
		this.setTitle(Messages.getString("ResultWindow.ResultsOfSynchronizing"));
		// Modal means setVisible(true) in setTextAndDisplay blocks the caller until the dialog is
		// hidden.
		this.setModal(true);
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				e.getWindow().setVisible(false);
				// Closing with the window button obeys the exit checkbox just as OK does, so both
				// ways out behave the same.
				if (jCheckBoxExitApplication.isSelected()){
					OutlookSyncApplet.closeWindow();
				}
			}
		});
		
		// pack() overrides the size set above. setTextAndDisplay packs again once the label text
		// is known.
		this.pack();
	}
	
	private JPanel getJContentPane(){
		if (jContentPane == null){
			
			// jContentPane
			jContentPane = new JPanel();
			
			// Layout for left side icon
			GridBagConstraints gridBagConstraintsIcon = new GridBagConstraints();
			gridBagConstraintsIcon.gridx = 0;
			gridBagConstraintsIcon.gridy = 0;
			// The icon spans the three rows (text, checkbox, button) in column 0.
			gridBagConstraintsIcon.gridheight = 3;
			
			this.jLabelIcon = new JLabel();
			this.jLabelIcon.setBorder(new EmptyBorder(20,20,20,20));
			this.jLabelIcon.setIcon(Icons.getIconByName("inform.png"));
			
			// jLabelResultText
			GridBagConstraints gridBagConstraintsResultText = new GridBagConstraints();
			gridBagConstraintsResultText.gridx = 1;
			gridBagConstraintsResultText.gridy = 0;
			gridBagConstraintsResultText.gridwidth = 2;
			gridBagConstraintsResultText.weighty = 0.3D;
			gridBagConstraintsResultText.insets = new Insets(5, 5, 3, 5);
			gridBagConstraintsResultText.fill = GridBagConstraints.HORIZONTAL;
			
			// CheckBox for exiting the Applet
			GridBagConstraints gridBagConstraintsCheckBox = new GridBagConstraints();
			gridBagConstraintsCheckBox.gridx = 1;
			gridBagConstraintsCheckBox.gridy = 1;
			gridBagConstraintsCheckBox.gridwidth = 2;
			gridBagConstraintsCheckBox.insets = new Insets(3, 5, 3, 5);
			gridBagConstraintsCheckBox.fill = GridBagConstraints.HORIZONTAL;
			
			// Buttons layout			
			GridBagConstraints gridBagConstraintsOkayButton = new GridBagConstraints();
			gridBagConstraintsOkayButton.gridx = 2;
			gridBagConstraintsOkayButton.insets = new Insets(3, 5, 5, 5);
			gridBagConstraintsOkayButton.anchor = GridBagConstraints.CENTER;
			gridBagConstraintsOkayButton.gridy = 2;
			
			// These constraints are never attached to any component.
			GridBagConstraints gridBagConstraintsCancelButton = new GridBagConstraints();
			gridBagConstraintsCancelButton.fill = GridBagConstraints.HORIZONTAL;
			
			// jLabelResultText (left-up)
			jLabelResultText = new JLabel();
			jLabelResultText.setText(""); //$NON-NLS-1$
			jContentPane.setLayout(new GridBagLayout());
			
			
			//Add all the components to the jContentPane
			jContentPane.add(jLabelResultText, gridBagConstraintsResultText);					
			jContentPane.add(getJCheckBoxExitApplication(), gridBagConstraintsCheckBox);
			
			// Buttons
			jContentPane.add(getJButtonOkay(), gridBagConstraintsOkayButton);
			
			// Icon
			jContentPane.add(jLabelIcon, gridBagConstraintsIcon);
		}
		return jContentPane;
	}	
	
	
	
	private JButton getJButtonOkay(){
		if (jButtonOkay == null){
			jButtonOkay = new JButton();
			jButtonOkay.setText(Messages.getString("ResultWindow.OkButton")); //$NON-NLS-1$
			// Focus requests made before the component is displayable usually have no effect.
			// setTextAndDisplay therefore requests focus again.
			jButtonOkay.requestFocusInWindow();
			
			jButtonOkay.addActionListener(new ActionListener(){
				/**
				 * Action when when the Button is clicked:
				 * Closes the Window.
				 */
				public void actionPerformed(ActionEvent e) {
					// Walks up the component hierarchy to the enclosing ResultWindow
					Object object = e.getSource();
					// Climbs parents from the button until it reaches the dialog. This relies on
					// the button sitting inside a ResultWindow; otherwise getParent ends in null
					// and the cast throws.
					while (!( object instanceof ResultWindow)){
						object = ((Container)object).getParent();
					}
					((ResultWindow)object).setVisible(false);
					
					if (
							jCheckBoxExitApplication.isSelected()
					){
						OutlookSyncApplet.closeWindow();
					}
				}
			});
		}
		return jButtonOkay;
	}
	
	private JCheckBox getJCheckBoxExitApplication() {
		if (jCheckBoxExitApplication == null){
			jCheckBoxExitApplication = new JCheckBox();
			jCheckBoxExitApplication.setText(Messages.getString("ResultWindow.closeAppletCheckbox")); //$NON-NLS-1$
		}
		return jCheckBoxExitApplication;
	}
	
	/**
	 * Adds the text about the number of failures and successes and prints it out
	 * @param	successes number of successfully synchronized objects
	 * @param	failures number of objects that failed to synchronize
	 */
	public void setTextAndDisplay(int successes, int failures){
		// Shows nothing once shutdown has begun, so no modal dialog appears over an exiting
		// applet.
		if (OutlookSyncApplet.isShuttingDown()){
			return;	
		}		
		
		// A run with no failures pre-ticks the exit checkbox. A run with failures leaves it as it
		// was, so the user can stay and inspect.
		if (failures == 0){
			jCheckBoxExitApplication.setSelected(true);
		}
		
		// FIXME: Number converting (using {0}, {1}, ... would be better)	
		jLabelResultText.setText(successes+Messages.getString("ResultWindow.objectsSuccess")+failures+Messages.getString("ResultWindow.objectsFailed")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jButtonOkay.requestFocusInWindow();
		
		// Resizes the dialog to fit the new text before it is shown.
		pack();	
		// Blocks here because the dialog is modal.
		this.setVisible(true);
	}
	
	
	/**	for testing only */
	public static void main(String[] args) {
		new ResultWindow().setTextAndDisplay(100000,2);
	}

}
