package de.velledor.syncapplet.userinterface.main;

import de.velledor.syncapplet.controller.commandmanager.Change;
import de.velledor.syncapplet.controller.commands.Command;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The JComboBoxCommandChooser class contains code for a JComboBox to change
 * the command to execute on synchronization for a given change.
 * 
 * @see ChangeEditor
 * @see Change
 * @see Command
 */
public class JComboBoxCommandChooser
    extends JComboBox {
    
    // the change whose options are offered
    Change change = null;
    
    public JComboBoxCommandChooser() {
        super();
    }
    
    public JComboBoxCommandChooser(Change change) {
        this.change=change;
        // Options are added in sorted order, so the list order is fixed by
        // getOptionsAsSortedArray.
        Command[] c = change.getOptionsAsSortedArray();
        for (int index=0; index<c.length;index++) {
            this.addItem(c[index]);
        }

        ComboBoxRenderer cr = new ComboBoxRenderer();
        // Fixed 95 by 23 size for each entry so icon-only entries stay large enough to pick.
        cr.setPreferredSize(new Dimension(95,23));
        this.setRenderer(cr);
        // At most 6 entries show before the popup scrolls.
        this.setMaximumRowCount(6);
    }
    
    /**
     * The renderer renders Icons for every command in the list.
     */
    class ComboBoxRenderer extends JLabel
        implements ListCellRenderer {
        
        private Font uhOhFont;
        
        public ComboBoxRenderer() {
            setOpaque(true);
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
            
        }
        
        /*
         * This method finds the image and text corresponding to the selected
         * value and returns the label, set up to display the text and image.
         */
        
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
            
            Command command = (Command) value;
            
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            // Set the icon and text. If icon was null, say so.
            
            
            ImageIcon icon = command.getIcon();
            String name = command.getName();
            
            // Set even when null, so an icon and tooltip from an earlier entry are replaced on
            // this shared label.
            setIcon(icon);
            setToolTipText(name);
            if (icon != null) {
                setText("");
                // Resets the font, which the italic fallback of an earlier entry may have changed.
                setFont(list.getFont());
            } else {
                setUhOhText(name , list.getFont());
            }
            
            return this;
        }
        
        // Set the font and text when no image was found.
        
        protected void setUhOhText(String uhOhString, Font normalFont) {
            // The italic font is derived once from the first list font and kept.
            if (uhOhFont == null) {
                uhOhFont = normalFont.deriveFont(Font.ITALIC);
            }
            setFont(uhOhFont);
            setText(uhOhString);
        }

    }
}
