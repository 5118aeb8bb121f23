package de.velledor.briefcase.gui;

import de.velledor.briefcase.LogEntry;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.icons.Icons;
import de.velledor.briefcase.util.Log;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Log table model.
 * 
 */
public class LogTableModel extends AbstractTableModel {
	
	/**
	 * Static and shared by every instance, so a new model or init replaces the entries every
	 * instance shows.
	 */
	private static ArrayList<LogEntry> logEntriesList = null;
		
	/**
	 * Constructor of model.
	 */
	public LogTableModel() {
		init(null);
	}

	/**
	 * Creates new Table Model object.
	 * @param logEntriesList List of log entries.
	 */
	public LogTableModel(ArrayList<LogEntry> logEntriesList) {
		init(logEntriesList);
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
	 */
	public void init(ArrayList<LogEntry> list) {
		
		// A null list is swapped below for an empty one, so row lookups need no null check after
		// init.
		logEntriesList = list;
		
		if (list == null) {
			Log.log("logEntriesList is NULL");
			logEntriesList = new ArrayList<LogEntry>();
		} else {
			logEntriesList = list;
			fireTableDataChanged();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int column) {	
		return false;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getRowCount()
	 */
	public int getRowCount() {
		if (logEntriesList == null)
			return 0;
		else
			return logEntriesList.size();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 2;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
	    switch (column) {
	    case 0 :
	    	return Messages.getString("logtablemodel.Action");
	    case 1 :
	    	return Messages.getString("logtablemodel.Name");
	      
	    }
	    return "?Unknown?"; //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int column) {
		switch (column) {			
			case 0 : return JLabel.class;
			case 1 : return JLabel.class;     	
		}
		
		// Only columns 0 and 1 exist, and any other index gives null.
		return null;
	}
	
	   
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
	 */
    public Object getValueAt(int row, int column) {						
    	// Throws when the row is outside the list; only a null stored in the list reaches the
    	// check below.
    	LogEntry entry = logEntriesList.get(row);
    	JLabel value = new JLabel();
    	value.setText("");
    	
    	if (entry == null) {
			Log.log("LogTableModel: entry is NULL"); //$NON-NLS-1$
			value.setText("?");
			return value;
		}
    	
    	if (entry.isSeparator()) {    		
    		// The hex string is read as an RGB number for the light background that marks
    		// separator entries.
    		Color color = new Color(Integer.parseInt("F1F7FD",16));
    		value.setBackground(color);
    	} else 
    		value.setBackground(Color.WHITE);
    	
    	
	    switch (column) {
		    case 0 :
		    	// set icon which indicates the priority of the change
		    	value.setIcon(Icons.getIconByChange(entry.getChangePriority()));
		    	value.setToolTipText(entry.getChangeHint());
		    	break;
		    
		    case 1 :
		    	// show the path of the change
		    	// if no path is available, some information should be
		    	// visualized 
		    	String path = entry.getPath();
		    	String resultMessage = entry.getResultMessage();
		    	// An entry without a path shows its result message instead, so lines that are only
		    	// messages still get text.
		    	if (path != null) { 
		    		value.setText(path);
		    		value.setToolTipText(path);
		    	} else {
		    		value.setText(resultMessage);
		    		value.setToolTipText(resultMessage);
		    	}
		    		
		    	break;
		    default: 
		    // unknown column
		    		System.err.println("Error wrong column Index:" + column);
		    		value.setText("Error"); //$NON-NLS-1$
	    }
	    
	    return value;
    }
    
    
    /**
	 * Updates info field of MainDialog.
	 */
	public static void updateInfoField(ListSelectionModel lsm){
		
		// more than one (or none) selected: 
		// reset info field.
		if (lsm != null) {
			// The info field is filled only when exactly one row is selected; an empty or multiple
			// selection clears it.
			if (lsm.isSelectionEmpty())
				MainDialog.infoFieldSetText(""); //$NON-NLS-1$
			
			else if (lsm.getMinSelectionIndex() != lsm.getMaxSelectionIndex())
				MainDialog.infoFieldSetText(""); //$NON-NLS-1$
			
			else // exactly one selected: update info field:  
				updateInfoField(lsm.getMinSelectionIndex());			
			
		} // no selection model, reset info field
		else
			MainDialog.infoFieldSetText("");		
	}
	   
    
    /**
	 * Updates info field of MainDialog.
	 */
	public static void updateInfoField(int selectedRow){
		
		// Throws when the row is outside the list, so the index must come from the current
		// selection.
		LogEntry entry = logEntriesList.get(selectedRow);
		
		if (entry == null) {
			System.err.println("Error: currentchange is NULL"); //$NON-NLS-1$
			return;
		}
		
		MainDialog.infoFieldSetText(entry.getInfoMessage());
	}
    
}
