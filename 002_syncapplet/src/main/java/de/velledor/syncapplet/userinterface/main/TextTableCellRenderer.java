package de.velledor.syncapplet.userinterface.main;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Can be used for texttable cells. Just change the text of the given label.<br/>
 * Text, colors and font are copied from the label passed as the cell value.
 */
public class TextTableCellRenderer extends JLabel implements TableCellRenderer
{
	public TextTableCellRenderer()
	{
		setOpaque(true);
	}

	/**
	 * The cell value must be a JLabel, otherwise the cast throws ClassCastException; the renderer
	 * copies that label's look instead of using the value's text.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex)
	{
		JLabel label = (JLabel)value;
	
		if (!isSelected)
		{
			setBackground(label.getBackground());
		}
		else
		{
			// Fixed selection colour, the cell's own background is ignored while selected.
			setBackground(new Color(184,207,229));
		}
		
		setText(label.getText());
		setForeground(label.getForeground());
		setFont(label.getFont());
	    
	    // One shared instance is returned for every cell, so all state must be set on each call.
	    return this;
	}
	
	
}
