/*
 * Draws a TLFChanges table cell as the icon of its selected Command, centred, with the command's
 * localized name as tooltip; if the command gives no icon name or the icon cannot be loaded, the
 * name is shown as italic text instead.
 */
package de.velledor.briefcase.gui;

import de.velledor.briefcase.Messages;
import de.velledor.briefcase.icons.Icons;
import de.velledor.briefcase.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class TLFChangesRenderer extends JLabel implements TableCellRenderer {

	/**
	 * Derived once from the table font on first fallback and reused for every later cell.
	 */
	private Font uhOhFont;

	public TLFChangesRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
		// Without opacity the white background would not be painted.
		setOpaque(true);
		setBackground(Color.WHITE);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		TLFChanges changes = (TLFChanges) value;
		Command theCommand = changes.getSelectedCommand();
		String icon = theCommand != null ? theCommand.getIcon() : null;
		String hint = theCommand != null ? Messages.getString(theCommand.getName()) : "???";
		boolean noIcon = true;
		if (icon != null) {
			ImageIcon i = Icons.getIconByName(icon);
			if (i != null) {
				noIcon = false;
				setIcon(i);
				setToolTipText(hint);
				// One label serves every cell, so text from an earlier fallback must be cleared.
				setText("");
				setFont(table.getFont());
			}
		}
		if (noIcon) {
			Log.log("getTableCellRendererComponent() NO ICON " + hint);
			// Clears any icon left from a previously rendered cell.
			setIcon(null);
			setUhOhText(hint, table.getFont());
		}
		return this;
	}

	protected void setUhOhText(String newText, Font normalFont) {
		if (uhOhFont == null) {
			uhOhFont = normalFont.deriveFont(Font.ITALIC);
		}
		setFont(uhOhFont);
		setText(newText);
	}

}
