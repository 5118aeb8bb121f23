package de.velledor.briefcase.gui;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A class, that implements a list selection listener for the log table.
 */
public class LogTableListSelectionListener implements ListSelectionListener {
	
	/**
	 * Creates new selection listener.
	 */
	public LogTableListSelectionListener() {
		
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e) {
		//Ignore extra messages.
		if (e.getValueIsAdjusting()) 
			return;
		
		// The event source is the table's selection model, so the cast holds only while this
		// listener is registered on a ListSelectionModel.
		ListSelectionModel lsm  = (ListSelectionModel)e.getSource();
		
		// The entry list is static and shared, so the update reads whichever log list was last
		// initialised.
		LogTableModel.updateInfoField(lsm);
	}

}
