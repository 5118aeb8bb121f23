/*
 * Shows a ClientException's message above three buttons and turns the user's choice into either
 * closing only the dialog or shutting the applet down. A critical exception disables Ignore, and
 * closing its window also shuts the applet down, so every exit from such a dialog ends the applet.
 * Details opens a nested modal dialog for the same exception. Shutdown marks the applet as
 * shutting down before it writes the sync file, so ErrorWindow shows no further dialogs from that
 * point on.
 */
package de.velledor.syncapplet.userinterface.errordisplay;

import de.velledor.client.exceptions.ClientException;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.Synchronizer;
import de.velledor.syncapplet.userinterface.resource.Icons;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * A Dialog which shows Exception Information of an Exception to
 * the user.
 * 
 * The user can then choose to 
 * <ul>
 * <li> Abort (close applet)
 * <li> Ignore
 * <li> Show Details
 * </ul> 
 * 
 *
 */
public class ExceptionDialog extends JDialog {


	private JPanel e_jp_Options;
	private JButton e_jb_Details;
	private JButton e_jb_Abort;
	private JButton e_jb_Ignore;
	
	private JPanel e_jp_Exception;

	/**
	 * Exception on display; its seriousness decides which exits are open.
	 */
	private ClientException e_t_Exception;
	
	private JTextArea e_jt_Exception;
	
	public ExceptionDialog(JFrame parent, String title, boolean modal, ClientException t)
    {
        super(parent, title, modal);
        
        e_t_Exception = t;
        
        initComponents();
    }
	
	/*
	 * Erzeugt die Komponenten auf der GUI
	 */
    private void initComponents()
    {
        e_jp_Options = new JPanel(new FlowLayout(FlowLayout.CENTER));
        
        //Detail Button
        e_jb_Details = new JButton("Details");
    	ActionListener detailsButtonListener = new ActionListener() {
    	      public void actionPerformed(ActionEvent e) {
    	    	
    	    	  showExceptionDetail();
    	    	  
    	    	}
    	    };
    	    e_jb_Details.setIcon(Icons.getIconByName("inform.png"));
        e_jb_Details.addActionListener(detailsButtonListener);

        
        e_jb_Abort = new JButton("Abort");
        ActionListener abortButtonListener = new ActionListener() {
  	      public void actionPerformed(ActionEvent e) {
  	    	abortPressed();
  	      }
  	    };
  	    e_jb_Abort.setIcon(Icons.getIconByName("cancel.png"));
        e_jb_Abort.addActionListener(abortButtonListener);
        
        e_jb_Ignore = new JButton("Ignore");
        // Critical errors cannot be dismissed with Ignore.
        if ( e_t_Exception.getSeriousness() == ClientException.CRITICAL )
        	e_jb_Ignore.setEnabled(false);
        
        ActionListener ignoreButtonListener = new ActionListener() {
    	    public void actionPerformed(ActionEvent e) {
    	    
    	    	ignorePressed();
    	    }
    	};
    	e_jb_Ignore.setIcon(Icons.getIconByName("ignore.png"));
        e_jb_Ignore.addActionListener(ignoreButtonListener);
      
        
        // The buttons appear left to right as Abort, Ignore, Details.
        e_jp_Options.add(e_jb_Abort);

        e_jp_Options.add(e_jb_Ignore);
        
        e_jp_Options.add(e_jb_Details);

        
        /*******************************************/
        e_jp_Exception = new JPanel(new FlowLayout(FlowLayout.CENTER));
        e_jp_Exception.setBorder(new EmptyBorder(5, 5, 5, 5));
        e_jt_Exception = new JTextArea(e_t_Exception.getMessage());
        e_jt_Exception.setEditable(false);
        
        e_jp_Exception.add(e_jt_Exception);
        
        /*******************************************/
        
        
        getContentPane().add(e_jp_Exception, BorderLayout.CENTER);
        getContentPane().add(e_jp_Options, BorderLayout.SOUTH);
        
        setResizable(false);
        
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                // Closing the window counts as Abort for critical errors and as Ignore otherwise.
                if ( e_t_Exception.getSeriousness() == ClientException.CRITICAL ) { 
                	closeApplet();
                }
                else
                	closeDialog();
            }
        });
      
        // Enter triggers Abort, the choice that ends the applet.
        getRootPane().setDefaultButton(e_jb_Abort);
        
        // Packing here gives the dialog its size before ErrorWindow reads its width and height to
        // centre it.
        pack();
    }

    
    private void showExceptionDetail()
    {
    	// Modal and owned by this dialog, so this dialog stays open behind it until the detail
    	// window closes.
    	ExceptionDetailDialog detail = new ExceptionDetailDialog(this,
    													    	 true,
    													    	 e_t_Exception);
    	detail.setLocationRelativeTo(this);
    	detail.setVisible(true);
    }
    
    private void abortPressed() {
    	closeApplet();
    }
    
    private void closeApplet() {
        // The flag is set first so ErrorWindow suppresses any error raised while the sync file is
        // being written.
        OutlookSyncApplet.setShuttingDown();
   		Synchronizer.syncState.writeSyncFile();
    	
    	setVisible(false);
    	dispose();
    	
    	OutlookSyncApplet.closeWindow();
    }

    protected void ignorePressed() {
    	/*The ignore button is disabled when an exception with
    	 * severity "Critical" is displayed.
    	 */
    	closeDialog();
    }

    private void closeDialog() {
    	setVisible(false);
    	dispose();
    }
    
}
