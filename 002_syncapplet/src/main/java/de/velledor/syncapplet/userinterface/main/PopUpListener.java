package de.velledor.syncapplet.userinterface.main;

import de.velledor.syncapplet.controller.commandmanager.Change;
import de.velledor.syncapplet.controller.commandmanager.FilteredChanges;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Opens the MultipleCommandSelectorPopupMenu for the selected rows of the change table on a
 * right click.
 */
public class PopUpListener extends MouseAdapter {

	/** false once the changes are being executed: no more popups */
	public static boolean displayPopup = true;

	/**
	 * Its model must be a ChangeTableModel with the Change in column 1.
	 */
	private JTable table;

	public PopUpListener(JTable table) {
		this.table = table;
	}

	/**
	 * Both press and release are checked, because platforms differ on which of them is the popup
	 * trigger.
	 */
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		// displayPopup is static, so switching it off stops the popups of every table.
		if (!displayPopup || !e.isPopupTrigger()) {
			return;
		}
		// With no row selected, the menu opens with an empty set.
		FilteredChanges selected = new FilteredChanges();
		for (int row : table.getSelectedRows()) {
			// column 1 holds the Change itself
			selected.add((Change) table.getModel().getValueAt(row, 1));
		}
		new MultipleCommandSelectorPopupMenu(selected, (ChangeTableModel) table.getModel())
				.show(e.getComponent(), e.getX(), e.getY());
	}
}
