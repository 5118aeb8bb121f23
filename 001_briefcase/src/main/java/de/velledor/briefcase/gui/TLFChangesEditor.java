package de.velledor.briefcase.gui;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class TLFChangesEditor extends AbstractCellEditor implements TableCellEditor {

	private JComboBoxCommandChooser jComboBoxCommandChooser = null;

	public TLFChangesEditor() {

	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {

		// Returning null leaves unselected rows without an editor.
		if (!isSelected) {
			// only the selected row can be edited
			// change editor component only if it is selected
			return null;
		}
		TLFChanges tlfChanges = (TLFChanges)value;
		if (!tlfChanges.hasOptions()) {
			// no choice => no editor
			return null;
		}
		else {
		  // A new chooser is made per edit; getCellEditorValue reads the one made last and would
		  // fail if none was made yet.
		  this.jComboBoxCommandChooser = new JComboBoxCommandChooser(tlfChanges, table);
		  return this.jComboBoxCommandChooser;
		}
	}

	public Object getCellEditorValue() {
		return this.jComboBoxCommandChooser.getSelectedItem();
	}

}
