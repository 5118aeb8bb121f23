package de.velledor.syncapplet.userinterface.main;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener for Selection of a row. The rows correspond to Changes
 * Writes some Text to InfoField, which tells the user what action would be
 * executed if synchronized and what errors occurred if some did occur. 
 * 
 * @see ChangeTableModel
 * @see ListSelectionListener
 * @see ListSelectionEvent
 * @see ListSelectionModel
 *
 */
public class ChangeTableListSelectionListener
    implements ListSelectionListener {

    /*
     * (non-Javadoc)
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent event) {
        // Ignores intermediate events while the selection is still being dragged and updates only
        // on the final one.
        if (event.getValueIsAdjusting()) {
            return;
        }
        // The event source is the table's ListSelectionModel, which the cast relies on.
        ChangeTableModel.updateInfoField((ListSelectionModel) event.getSource());
    }
}
