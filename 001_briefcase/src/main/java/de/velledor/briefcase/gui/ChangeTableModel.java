package de.velledor.briefcase.gui;

import de.velledor.briefcase.Messages;
import de.velledor.briefcase.util.Log;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for the folder changes.
 * 
 */
public class ChangeTableModel extends AbstractTableModel {
	/* Each Row is a TLFChanges. */
	private static FilteredTLFChanges folderchanges = null;
	
	/**
	 * Cleared by disableEditable and set back to true on every init, so a reset makes the action
	 * column editable again.
	 */
	private boolean isEditable = true;
		
	/**
	 * Constructor of model.
	 */
	public ChangeTableModel() {
		init(null);
	}

	/**
	 * Creates new Table Model object.
	 * @param list List of changes.
	 */
	public ChangeTableModel(FilteredTLFChanges list) {
		init(list);
	}

	/**
	 * Resets the current state of the table model and fires TableDataChanged event.
	 *
	 */
	public void reset() {
		init(null);
		fireTableDataChanged();
	}

	
	/**
	 * Creates new objects.
	 * @param list new list of changes.
	 */
	public void init(FilteredTLFChanges list) {
		isEditable = true;
		// The static list is shared by every instance, so constructing a second model replaces the
		// rows that every other instance shows.
		folderchanges = null;
		
		if (list == null) {
			// A null list gives an empty list rather than null, so getRowCount and getValueAt need
			// no null check after init.
			folderchanges = new FilteredTLFChanges();
		} else {
			folderchanges = list;
			// No event is fired for the null case; reset fires it itself after calling init.
			fireTableDataChanged();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getRowCount()
	 */
	public int getRowCount() {
		if (folderchanges == null)
			return 0;
		else
			return folderchanges.sizeFiltered();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnCount()
	 */
	public int getColumnCount() {
		// Columns are 0 local side, 1 action and 2 remote side, and getValueAt and getColumnName
		// follow this order.
		return 3;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
	    switch (column) {
	    case 0 :
	    	return Messages.getString("changetablemodel.localSide"); //$NON-NLS-1$
	    case 1 :
	    	return Messages.getString("changetablemodel.Action");
	    case 2 :
	    	return Messages.getString("changetablemodel.remoteSide");
	    }
	    return "?Unknown?"; //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int column) {
		// The action column returns the TLFChanges itself, so the table can pick the renderer and
		// editor registered for that class.
		if (column == 1)
			return TLFChanges.class;
		else
			return JLabel.class;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int column) {
		if (!isEditable ) 
			return false;
		
		// only the action column is editable
		if (column == 1) 
			return true;
		else 
			return false;
	}
	
	   
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
	 */
    public Object getValueAt(int row, int column) {						
    	// The row indexes the filtered list, not the full list of changes.
    	TLFChanges change= folderchanges.getChangeAtIndex(row);
    	
    	Object view = null;
    	  	
    	//---------------------first Column and third Column-------------------------
		if (column == 0 || column == 2) {
					
			JLabel jl = new JLabel();
			String text= "";
			
			if (change == null) {
				Log.log("!change is NULL"); //$NON-NLS-1$
				jl.setText("???"); //$NON-NLS-1$
				return jl;
			} else  {
				text = change.directory.getName();
			}
	        
			String fullpath= change.getPath();
			Command action = change.getSelectedCommand();
							
			jl.setBackground(Color.WHITE);
				
			if (column == 0)
				text = fullpath;
			
			// A new folder on top level has no remote side, so the remote column stays blank.
			if (column == 2 && change.newFolderOnTopLevel)
				text = ""; //$NON-NLS-1$
			
			// The leading space pads the text away from the cell border.
			jl.setText(" " + text); //$NON-NLS-1$
			
			// The font shows the chosen command: italic for one direction, grey for skip, bold
			// only when both directions are chosen and there are conflicts.
			switch (action) {
				case LOCAL: jl.setFont(jl.getFont().deriveFont(Font.ITALIC)); break;
				case REMOTE:  jl.setFont(jl.getFont().deriveFont(Font.ITALIC)); break;
				case SKIP:  jl.setFont(jl.getFont().deriveFont(Font.PLAIN));
				            jl.setForeground(Color.GRAY); break;
				case ALL: if (change.hasConflicts()){
					jl.setFont(jl.getFont().deriveFont(Font.BOLD));
				}
				  break;
			}
			view = jl;

		} 
		//---------------------second Column------------------------
		else if (column == 1) {
			
			if (change == null) {
				Log.log("!change is NULL"); //$NON-NLS-1$
				return null;
			} else 
				view = change;

		} else 			    	 
			view = "-"; //$NON-NLS-1$

		
	    
	
	    return view;
		
		
    }
       
    
    /* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
    public void setValueAt(Object value, int row, int column) {
    	// The row indexes the filtered list, so changing the filter between events changes which
    	// change is edited.
    	TLFChanges currentchanges = folderchanges.getChangeAtIndex(row);
        if (currentchanges == null) {
			System.err.println("Error: currentchanges is NULL"); //$NON-NLS-1$
			return;
		}
		
		// The editor must hand back a Command; any other value fails the cast.
		currentchanges.setSelectedCommand((Command) value);
		fireTableCellUpdated(row, column);
		updateInfoField(row);
		
    }
    
    
    
  
    
    /**
	 * Updates info field of MainDialog.
	 */
	public static void updateInfoField(ListSelectionModel lsm){
		
		// more than one (or none) selected: 
		// reset info field.
		if (lsm != null) {
			// An empty selection shows the general prompt, two or more selected rows clear the
			// field, and exactly one row shows its own info.
			if (lsm.isSelectionEmpty())
				MainDialog.infoFieldSetText(folderchanges.getInfo());
			else if (lsm.getMinSelectionIndex() != lsm.getMaxSelectionIndex())
				MainDialog.infoFieldSetText(""); //$NON-NLS-1$
			// exactly one selected: update info field:
			else 
				updateInfoField(lsm.getMinSelectionIndex());
		} // no selection model, reset info field
		else
			MainDialog.infoFieldSetText(folderchanges.getInfo());		
	}
	   
    
    /**
	 * Updates info field of MainDialog.
	 */
	public static void updateInfoField(int selectedRow){
		
		// The static list must be initialised first; a row outside the filtered list throws rather
		// than returning null.
		TLFChanges currentchanges = folderchanges.getChangeAtIndex(selectedRow);
		if (currentchanges == null) {
			System.err.println("Error: currentchanges is NULL"); //$NON-NLS-1$
			return;
		}
		
		MainDialog.infoFieldSetText(currentchanges.getInfo());
	}
    
    
    /**
	 * Disables everything that is editable.
	 *
	 */
	public void disableEditable() {
		isEditable = false;
	}
	
}
