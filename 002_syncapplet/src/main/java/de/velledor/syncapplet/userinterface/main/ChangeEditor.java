package de.velledor.syncapplet.userinterface.main;

import de.velledor.syncapplet.controller.commandmanager.Change;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * The ChangeEditor class contains code for editing TableCells with JComboBoxes
 * to change the command to execute on synchronization for a given change.
 * 
 * @see Change
 * @see JComboBoxCommandChooser
 * @see AbstractCellEditor
 * @see TableCellEditor
 */
public class ChangeEditor
    extends AbstractCellEditor
    implements TableCellEditor {

    /**
     * Replaced on every edit start, so getCellEditorValue reads the combo box of the cell being
     * edited; it stays null until a cell with options is edited.
     */
    private JComboBoxCommandChooser jComboBoxCommandChooser = null;

    // This method is called when a cell value is edited by the user.
    public Component getTableCellEditorComponent(
        JTable table,
        Object value,
        boolean isSelected,
        int rowIndex,
        int vColIndex) {

        // 'value' is value contained in the cell located at
        // (rowIndex, vColIndex)

        if (((Change) value).hasOptions() == false) {
            // no options, can't be edited
            return null;
        } else {
            // A fresh combo box per edit, filled only with this change's options, so entries never
            // carry over from another row.
            jComboBoxCommandChooser =
                new JComboBoxCommandChooser((Change) value);
            return jComboBoxCommandChooser;
        }
    }
    // This method is called when editing is completed.
    // It must return the new value to be stored in the cell.
    public Object getCellEditorValue() {
        // The selected Command, not a Change, is handed back; ChangeTableModel.setValueAt casts it
        // to Command.
        return jComboBoxCommandChooser.getSelectedItem();
    }
}
