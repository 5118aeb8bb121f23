package de.velledor.syncapplet.userinterface.main;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.controller.commandmanager.Change;
import de.velledor.syncapplet.controller.commandmanager.FilteredChanges;
import de.velledor.syncapplet.controller.commands.Command;
import de.velledor.syncapplet.resource.Messages;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The ChangeTableModel class represents the data of a table that displays the
 * Changes reported by the synchronization engine and the corresponding commands
 * to be executed to synchronize the Changes in the Outlook folder and the BSCW
 * folder.
 * 
 */
public class ChangeTableModel
    extends AbstractTableModel {
    /**
     * Static so the static updateInfoField methods can reach it; each new model replaces the
     * changes of any earlier one.
     */
    private static FilteredChanges changes = null;
    private String outlookFolderName = ""; //$NON-NLS-1$
    private String bscwFolderName = ""; //$NON-NLS-1$
    private boolean isEditable = true;
    
    /**
     * Creates a ChangeTableModel object for given Changes.
     * 
     * @param changes
     *            the Changes returned by the synchronization engine
     */
    public ChangeTableModel(FilteredChanges changes) {
        // A null argument is replaced by an empty FilteredChanges, so getRowCount then gives 0 and
        // the info field has something to read.
        ChangeTableModel.changes = null;
        if (changes == null) {
            Log.log(this, "changes == null"); //$NON-NLS-1$
            ChangeTableModel.changes = new FilteredChanges();
        } else {
            ChangeTableModel.changes = changes;
            fireTableDataChanged();
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        if (changes == null) {
            return 0;
        } else {
            // Counts only the filtered changes; row indexes are positions in this filtered view.
            return changes.sizeFiltered();
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        // Fixed layout: 0 Outlook side, 1 action, 2 BSCW side.
        return 3;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int colNum) {
        switch (colNum) {
            case 0 :
                String outlook = ""; //$NON-NLS-1$
                // Folder name is appended only when set, e.g. "<OutlookSide> : Inbox"; empty
                // leaves the bare label.
                if (!outlookFolderName.equals("")) { //$NON-NLS-1$
                    outlook = " : " + outlookFolderName; //$NON-NLS-1$
                }
                return Messages.getString("ChangeTableModel.OutlookSide") + outlook; //$NON-NLS-1$
            case 1 :
                return Messages.getString("ChangeTableModel.Action"); //$NON-NLS-1$
            case 2 :
                String bscw = ""; //$NON-NLS-1$
                if (!bscwFolderName.equals("")) { //$NON-NLS-1$
                    bscw = " : " + bscwFolderName; //$NON-NLS-1$
                }
                return Messages.getString("ChangeTableModel.BSCWSide") + bscw; //$NON-NLS-1$
        }
        return "Unknown???"; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnClass()
     */
    public Class<?> getColumnClass(int columnIndex) {
        // Reads row 0 to find the type, so with zero rows this lookup runs on a missing change.
        Object o = getValueAt(0, columnIndex);
        if (o == null) {
            return String.class;
        }
        return o.getClass();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable()
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (isEditable == false) {
        	return false;
        }
    	// Only the action column can be edited, and only until disableEditable is called.
    	if (columnIndex == 1) {
            return true;
        } else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt()
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (changes.getChangeAtIndex(rowIndex) == null) {
        	Log.log(this,"change is null");
        }
        if (columnIndex == 0) {
        	JLabel label=new JLabel();
            label.setText(
                changes.getChangeAtIndex(rowIndex).getSelectedCommand()
                    .getOutlookItemName());
            // side state: deleted, changed or created
            switch (changes.getChangeAtIndex(rowIndex).getOutlookSide()) {
                case Change.DELETED :
                	label.setFont(label.getFont().deriveFont(Font.PLAIN));
                    label.setForeground(Color.GRAY);
                    // A deleted side shows the other side's name in gray, so both columns
                    // always show a name.
                    label.setText(changes.getChangeAtIndex(rowIndex)
                    .getSelectedCommand().getBSCWArtifactName());
                    break;
                case Change.CHANGED :
                	label.setFont(label.getFont().deriveFont(Font.ITALIC));
                    break;
                case Change.CREATED :
                	label.setFont(label.getFont().deriveFont(Font.BOLD));
                    break;
            }
            // This background only shows where the label is painted opaque.
            label.setBackground(changes.getChangeAtIndex(rowIndex).getSelectedCommand().getColor());
            
            return label;
        } else if (columnIndex == 2) {
        	JLabel label=new JLabel();
            label.setText(changes.getChangeAtIndex(rowIndex)
                    .getSelectedCommand().getBSCWArtifactName());
            switch (changes.getChangeAtIndex(rowIndex).getBscwSide()) {
                case Change.DELETED :
                	label.setFont(label.getFont().deriveFont(Font.PLAIN));
                    label.setForeground(Color.GRAY);
                    // As in column 0, a deleted BSCW side shows the Outlook name in gray.
                    label.setText(changes.getChangeAtIndex(rowIndex)
                    .getSelectedCommand().getOutlookItemName());
                    break;
                case Change.CHANGED :
                	label.setFont(label.getFont().deriveFont(Font.ITALIC));
                    break;
                case Change.CREATED :
                	label.setFont(label.getFont().deriveFont(Font.BOLD));
                    break;
            }
            label.setBackground(changes.getChangeAtIndex(rowIndex).getSelectedCommand().getColor());
            return label;
        } else if (columnIndex == 1) {
            // The action column hands back the Change itself for ChangeRenderer and ChangeEditor.
            return changes.getChangeAtIndex(rowIndex);
        } else {
            return "-"; //$NON-NLS-1$
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt()
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // aValue comes from ChangeEditor.getCellEditorValue and must be a Command.
        changes.getChangeAtIndex(rowIndex).setSelectedCommand((Command) aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
        // Refreshes the info field right away so it describes the newly chosen command.
        ChangeTableModel.updateInfoField(rowIndex);
    }

    /**
     * Update InfoField
     * 
     * @param listModel
     */
    public static void updateInfoField(ListSelectionModel listModel) {
        if (listModel != null) {
            if (listModel.isSelectionEmpty()) {
                // No selection, or no model, shows the overall info of all changes.
                MainDialog.infoFieldSetText(changes.getInfo());
            } else {
                // Find out which indexes are selected.
                int minIndex = listModel.getMinSelectionIndex();
                int maxIndex = listModel.getMaxSelectionIndex();

                // more than one selected
                if (minIndex != maxIndex) {
                    // Several rows selected clears the field, since no single command applies.
                    MainDialog.infoFieldSetText(""); //$NON-NLS-1$
                } else {
                    ChangeTableModel.updateInfoField(minIndex);
                }
            }
        } else {
            MainDialog.infoFieldSetText(changes.getInfo());
        }
    }

    /**
     * Update InfoField
     * 
     * @param index of selected row
     */
    public static void updateInfoField(int index) {
        // The index is a filtered row index, as given by the table selection.
        MainDialog.infoFieldSetText(changes.getChangeAtIndex(index)
            .getSelectedCommand().getInfo());
    }

    /**
     * Get last executed Change.
     * 
     * @return index of executed Change.
     */
    public int getLastExecutedChangeNumber() {
        return changes.getCurrentExecutedChange();
    }

    /**
     * Set name of BSCW folder.
     * 
     * @param bscwFolderName
     */
    public void setBscwFolderName(String bscwFolderName) {
        this.bscwFolderName = bscwFolderName;
        // Structure change makes the table reread the column headers that include the folder
        // names.
        fireTableStructureChanged();
    }

    /**
     * Set name of outlook folder.
     * 
     * @param outlookFolderName
     */
    public void setOutlookFolderName(String outlookFolderName) {
        this.outlookFolderName = outlookFolderName;
        fireTableStructureChanged();
    }

    /**
     * Disable editable Action Column
     */
    public void disableEditable() {
    	// One-way: nothing here turns editing back on.
    	isEditable=false;
    }
}
