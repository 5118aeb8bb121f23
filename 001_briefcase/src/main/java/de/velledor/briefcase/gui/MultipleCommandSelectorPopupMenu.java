package de.velledor.briefcase.gui;

import de.velledor.briefcase.Messages;
import de.velledor.briefcase.icons.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * A Class that represents the pop up menu used 
 * to choose an action for all selected changes
 */
public class MultipleCommandSelectorPopupMenu extends JPopupMenu implements ActionListener{
	

	/**
	 * The popup writes the chosen command to every change in this list.
	 */
	private ArrayList<TLFChanges> changes = null;
	private ChangeTableModel changeTableModel = null;
	
	/**
	 * Inner class to combine commands with possibility.
	 *
	 */
	class CommandWithInfo{

		/** A command.
		 */
		public Command command;
		/**	True, if the command is available.
		 */
		public boolean available;
		
		/** Initializes CommandWithInfo object.
		 * @param command Command.
		 * @param available True, if command is available.
		 */
		public CommandWithInfo(
			Command command,
			boolean available) {
			this.command = command;
			this.available = available;
		}
	}
	
	/**
	 * Creates a new pop up menu.
	 */
	public MultipleCommandSelectorPopupMenu(ArrayList<TLFChanges> list, ChangeTableModel model){
		super();
		setOpaque(true);
		
		changes = list;
		changeTableModel = model;
		
		JLabel text = new JLabel(Messages.getString("MultipleCommandSelectorPopupMenu.ChooseActionForAllSelectedObjects"));
		text.setAlignmentX(.5f);
		add(text);
		add(new JSeparator());
		
		// A command stays enabled only when every change allows it; see
		// getPossibleCommandsWithImpossibleCommandsDisabled.
		LinkedList<CommandWithInfo> popupInfoObjects = getPossibleCommandsWithImpossibleCommandsDisabled(list);
		for (CommandWithInfo infoObject : popupInfoObjects) {
			
			ImageIcon icon = null;
			
			String icon_name = infoObject.command.getIcon();
				if (icon_name != null){ 
					icon = Icons.getIconByName(icon_name);
				}			

			JMenuItem item = new JMenuItem(Messages.getString(infoObject.command.getName()), icon);
			// The constant name is stored as the action command so actionPerformed can turn it
			// back with Command.valueOf.
			item.setActionCommand(infoObject.command.toString());
			item.setEnabled(infoObject.available);	
			item.addActionListener(this);
			add(item);
		}
	}


	/**
	 * Returns a list of all possible commands.
	 *
	 * @return a list of all possible commands.
	 */
	private LinkedList<CommandWithInfo> getAllPossibleCommands() {
		// INFO is never offered, and the menu lists the commands in this order.
		LinkedList<CommandWithInfo> commandWithInfoList = new LinkedList<CommandWithInfo>();
		
			commandWithInfoList.add(new CommandWithInfo(Command.ALL, true));
			commandWithInfoList.add(new CommandWithInfo(Command.LOCAL, true));
			commandWithInfoList.add(new CommandWithInfo(Command.REMOTE, true));
			commandWithInfoList.add(new CommandWithInfo(Command.SKIP, true));
			
		return commandWithInfoList;
	}
	
	/**
	 * Returns a list of commands where the commands not possible
	 * for all of the given changes are disabled.
	 *
	 * @param changes Changes.
	 * @return a list of possible commands with information about availability.
	 */
	private LinkedList<CommandWithInfo> getPossibleCommandsWithImpossibleCommandsDisabled(ArrayList<TLFChanges> changes) {
		LinkedList<CommandWithInfo> commandList = getAllPossibleCommands();
		
		
		
		// With no changes every command is disabled, so the menu cannot act on nothing.
		if (changes.size() == 0) {
			
			System.out.println("MultipleCommandSelectorPopupMenu: no changes!"); //$NON-NLS-1$
			
			for(CommandWithInfo commandWithInfo : commandList) {					
					commandWithInfo.available= false;
			}
			return commandList;
		}
			
		
		for (int i=0; i<changes.size(); i++) {
			
			TLFChanges change = changes.get(i);
			
			// A single change without options disables the whole menu.
			if (!change.hasOptions()) {
				System.out.println("MultipleCommandSelectorPopupMenu: found top level folder without options!"); //$NON-NLS-1$

				for(CommandWithInfo commandWithInfo : commandList) {					
						commandWithInfo.available= false;
				}
				
				return commandList;
			}
			
			
			List<Command> allowedOptionList = change.getPossibleCommands();
			
					
			// This keeps the intersection. For example, if one change allows ALL, LOCAL and SKIP
			// and another allows REMOTE and SKIP, only SKIP stays enabled.
			for(CommandWithInfo commandWithInfo : commandList) {	
				if (!allowedOptionList.contains(commandWithInfo.command)) {					
					commandWithInfo.available=false;	
				}					
			}
			

		}
		
		return commandList;
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt) {
		JMenuItem source = (JMenuItem) evt.getSource();
		String action = source.getActionCommand();
		// valueOf throws for a string that is not a constant name; the action commands set in the
		// constructor always are.
		Command command = Command.valueOf(action);
		
		for (int i=0; i< changes.size(); i++)			
			changes.get(i).setSelectedCommand(command);
				
		// Many rows change at once, so the whole table is told to redraw.
		changeTableModel.fireTableDataChanged();
    }
	
	
	/**
	 * A stand-alone demo: it opens a frame with an empty change table and a label that shows the
	 * popup on right click.
	 */
	public static void main(String[] args) {
		try{  
		      // If the system look and feel cannot be set, the default one is kept.
		      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception err){  
			
		}
		
	      JFrame frame = new JFrame("PopupMenuDemo");     //$NON-NLS-1$
	      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	      JTable table = new JTable();
	      table.setModel(new ChangeTableModel());
	      
	      JLabel instructions = new JLabel("Click here with right mouse button to see menu");     //$NON-NLS-1$
	      
	      frame.add(instructions);
	      // Make something to which to attach a MouseListener and a JPopupMenu
	      
	      instructions.addMouseListener(new PopUpListener(table));
	      
	      // Show the frame
	      frame.setSize(450,260);
	      frame.setVisible(true);
	}

}
