package de.velledor.briefcase.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * A custom cell renderer that displays Strings and information icons in a JTable cell.
 */

public class TextTableCellRenderer extends JLabel implements TableCellRenderer {

	public TextTableCellRenderer() {
		super();
		setOpaque(true);
	}

	// This method is called each time a cell in a column using this renderer needs
	// to be rendered.
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Cell values in this column must be JLabel instances; anything else fails the cast.
		JLabel labelToBeDisplayed = (JLabel) value;
		
		// 'value' is the JLabel that is in the diffTable. It can contain 
		// the label for the first column or an icon.
		
		if (!isSelected) {
			// Without a selection the stored label's own background is used, so per-row colours
			// set on the labels show through.
			setBackground(labelToBeDisplayed.getBackground());
		} else {
			// highlight selected rows because JLabel does
			// not highlight selected rows itself
			setBackground(new Color(184, 207, 229));
		}
		// an icon is shown centered without text, otherwise the text is shown left-aligned
		Icon ico = labelToBeDisplayed.getIcon();
		if (ico != null) {
			// Icon and text are both set in each branch because this single label is reused for
			// every cell and would otherwise keep the values of the previous cell.
			setIcon(ico);
			setHorizontalAlignment(SwingConstants.CENTER);
			setText("");
		} else {
			setIcon(null);
			setText(labelToBeDisplayed.getText());
			setHorizontalAlignment(SwingConstants.LEFT);
		}

		setToolTipText(labelToBeDisplayed.getToolTipText());
		setVerticalAlignment(SwingConstants.CENTER);
		setForeground(labelToBeDisplayed.getForeground());
		setFont(labelToBeDisplayed.getFont());

		return this;
	}
}
