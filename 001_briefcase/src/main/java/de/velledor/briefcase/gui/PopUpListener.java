package de.velledor.briefcase.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTable;

/**
 * Opens the MultipleCommandSelectorPopupMenu for the selected rows of the change table when the
 * user clicks with the right mouse button.
 */
public class PopUpListener extends MouseAdapter {

	private JTable table;

	public PopUpListener(JTable table) {
		this.table = table;
	}

	/**
	 * Both press and release are checked because platforms differ in which of them is the popup
	 * trigger.
	 */
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		// No popup while the table is disabled, that is after Start or at the end.
		if (!e.isPopupTrigger() || !table.isEnabled())
			return;
		ArrayList<TLFChanges> list = new ArrayList<TLFChanges>();
		for (int row : table.getSelectedRows())
			list.add((TLFChanges) table.getModel().getValueAt(row, 1));
		new MultipleCommandSelectorPopupMenu(list, (ChangeTableModel) table.getModel())
				.show(e.getComponent(), e.getX(), e.getY());
	}
}
