package de.velledor.syncapplet.userinterface.main;

import de.velledor.syncapplet.controller.commandmanager.Change;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The ChangeRenderer class is meant for rendering cells of the table that
 * presents the Changes and the respective commands to be executed. This
 * ChangeRenderer class provides the Icon and tooltip representing the
 * command for each table cell.
 * 
 * @see Change
 * @see TableCellRenderer
 */
public class ChangeRenderer extends JLabel implements TableCellRenderer {
  /**
   * Derived once from the first table font it sees and reused for every later cell.
   */
  private Font uhOhFont;

  /**
   * Creates a ChangeRenderer object.
   */
  public ChangeRenderer() {
    setHorizontalAlignment(CENTER);
    setVerticalAlignment(CENTER);
    // we paint all the pixels that are *not* inside the icon by ourself
    setOpaque(true);
    setBackground(Color.white);

  }
  
  public Component getTableCellRendererComponent(JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int rowIndex,
      int vColIndex) {

      // Only used for the action column, whose value is a Change; any other value type fails this
      // cast.
      Change change = (Change) value;
      
      ImageIcon icon = change.getSelectedCommand().getIcon();
      String name = change.getSelectedCommand().getName();
      String errormessage = change.getSelectedCommand().getErrormessage();
      
      // Set even when null, so an icon and tooltip from an earlier cell are replaced on this
      // shared label. The name and error message are joined with no separator, so the tooltip
      // reads e.g. "Copy" plus the error text directly.
      setIcon(icon);
      setToolTipText(name + errormessage);
      if (icon != null) {
        setText("");
        // Resets the font, since this one label is shared by all cells and an earlier icon-less
        // cell may have left it italic.
        setFont(table.getFont());
      } else {
        // No icon: the command name shows in italics.
        setUhOhText(name , table.getFont());
      }

      // The same label instance is returned for every cell, so each property must be set on every
      // call.
      return this;
  }

  /**
   * Writes given Text in italics. Used if no Icon is available. 
   * 
   * @param text
   * @param normalFont
   */
  protected void setUhOhText(String text, Font normalFont) {
    if (uhOhFont == null) {
      uhOhFont = normalFont.deriveFont(Font.ITALIC);
    }
    setFont(uhOhFont);
    setText(text);
  }
}
