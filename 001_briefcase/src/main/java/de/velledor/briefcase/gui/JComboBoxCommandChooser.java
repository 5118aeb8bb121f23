package de.velledor.briefcase.gui;

import de.velledor.briefcase.Messages;
import de.velledor.briefcase.icons.Icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;

/**
 * Edits the command of one TLFChanges inside a JTable and writes every selection straight back to
 * it.
 */
public class JComboBoxCommandChooser extends JComboBox<Command> implements ItemListener {
	
	
	
	TLFChanges folderchanges = null;
	private JTable jtable = null;
	
	
  public JComboBoxCommandChooser() {
	  
  }
  
  
  /** Creates new JComboBox for selecting the options.
   * @param change covered change.
   * @param jt the JTable where this JComboBox is placed in.
   */
  public JComboBoxCommandChooser(TLFChanges change, JTable jt) {
	  folderchanges = change;
	  jtable = jt;
	  		  
	  // Filling combobox 
	  for (Command action: change.getPossibleCommands()) {	      
	      // The list holds only the commands this change allows, in the order getPossibleCommands
	      // returns them.
	      addItem(action);
	  }
	  
	  ComboBoxRenderer renderer = new ComboBoxRenderer();
	  // 30 by 23 pixels fits one command icon with no text.
	  renderer.setPreferredSize(new Dimension(30, 23));
	  setRenderer(renderer);
	  setMaximumRowCount(6);
	  
	  addItemListener(this);
  }
  
  
//Methods required by the item Listener interface.
  /**
   * Listener for choosing option from combobox.
   */
  public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
          
      	// The no-argument constructor leaves folderchanges and jtable null, so this listener only
      	// works for boxes made with the other constructor.
      	if (e.getSource() != this)
      		return;
      	
      	Command action = (Command) getSelectedItem();
      	// This writes the command without firing a table event; the cell is redrawn once editing
      	// stops.
      	folderchanges.setSelectedCommand(action);
      	
      	// after the action is set by the user, the information field has to be updated
      	ChangeTableModel.updateInfoField(jtable.getSelectionModel());
      }
  }
  

  /**
   * Renderer for combo box with command icons and commands names.
   *
   */
  class ComboBoxRenderer extends JLabel implements ListCellRenderer<Command> {
      
      private Font uhOhFont;
      
      /**
       * Creates new renderer.
       */
      public ComboBoxRenderer() {
          setOpaque(true);
          setHorizontalAlignment(CENTER);
          setVerticalAlignment(CENTER);
      }

      /*
       * This method finds the image and text corresponding
       * to the selected value and returns the label, set up
       * to display the text and image.
       */
      @SuppressWarnings("rawtypes")
	public Component getListCellRendererComponent(
                                         JList list,
                                         Command value,
                                         int index,
                                         boolean isSelected,
                                         boolean cellHasFocus) {
          
          // Selection colours come from the list, so the popup matches the look and feel in use.
          if (isSelected) {
              setBackground(list.getSelectionBackground());
              setForeground(list.getSelectionForeground());
          } else {
              setBackground(list.getBackground());
              setForeground(list.getForeground());
          }

          //Set the icon and text.  If icon was null, say so.
          String icon = value.getIcon();
          // The name is a message key; it is shown only as a tooltip, or as raw text when no icon
          // is found.
          String commandName = value.getName();
          boolean icon_found = true;
          
          if (icon!= null) { 
        	  ImageIcon img= Icons.getIconByName(icon);
        	  setIcon(img);
        	  
        	  if (img != null) {
        		  setToolTipText(Messages.getString(commandName));
        		  // With an icon the text is blanked, so only the icon shows in the cell.
        		  setText("");
        		  setFont(list.getFont());
        	  } else
        		  icon_found = false;
        	  
          } else
        	  icon_found=false;
          
          if (!icon_found) {
            setUhOhText(commandName,
                        list.getFont());
          }
          return this;
      }
      

      //Set the font and text when no image was found.
      protected void setUhOhText(String uhOhText, Font normalFont) {
          // The italic font is derived from the font first passed in and kept, so later font
          // changes of the list do not reach it.
          if (uhOhFont == null) { //lazily create this font
              uhOhFont = normalFont.deriveFont(Font.ITALIC);
          }
          setFont(uhOhFont);
          setText(uhOhText);
      }
      
  }


	
}
