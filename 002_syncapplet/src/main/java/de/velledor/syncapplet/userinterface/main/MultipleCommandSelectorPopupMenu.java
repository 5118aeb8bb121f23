package de.velledor.syncapplet.userinterface.main;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.controller.commandmanager.FilteredChanges;
import de.velledor.syncapplet.controller.commands.AbstractCommandFactory;
import de.velledor.syncapplet.controller.commands.Command;
import de.velledor.syncapplet.resource.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Popup offering one command to apply to every filtered change at once; a command is enabled only
 * if every change offers a command of the same class.
 */
public class MultipleCommandSelectorPopupMenu extends JPopupMenu implements ActionListener {

	private FilteredChanges changes = null;
	private ChangeTableModel changeTableModel = null;
	
	public MultipleCommandSelectorPopupMenu(FilteredChanges aChanges, ChangeTableModel aChangeTableModel)
	{
		super();
		
		this.setOpaque(true);
		changes = aChanges;
		changeTableModel = aChangeTableModel;
		
		JLabel label = new JLabel(Messages.getString("MultipleCommandSelectorPopupMenu.ChooseActionForAllSelectedObjects"));  //$NON-NLS-1$
		label.setAlignmentX(CENTER_ALIGNMENT);
		this.add(label);
		this.add(new JSeparator());
		
		// Items are added in the fixed order of getAllPossibleCommands, so the menu layout does
		// not depend on the selection.
		LinkedList<CommandWithInfo> allPossibleCommands = getPossibleCommandsWithImpossibleCommandsDisabled(aChanges);
		
		for (Iterator iterator = allPossibleCommands.iterator(); iterator.hasNext();) {
			CommandWithInfo commandWithInfo = (CommandWithInfo) iterator.next();
			ImageIcon icon = commandWithInfo.command.getIcon();
			
			JMenuItem item = new JMenuItem(commandWithInfo.command.getName(), icon);
			item.setEnabled(commandWithInfo.available);
			
			// All items share this listener; actionPerformed tells them apart only by the item's
			// text, which is the command name.
			item.addActionListener(this);
			this.add(item);
			
		}
	}
	
	/**
	 * Get all commands, that are theoritically possible.\
	 * All the commands wont be possible for the selection, but because of the
	 * way, how the commands work, all these commands should be in that some
	 * ChangeObject!
	 * @return
	 */
	private LinkedList<CommandWithInfo> getAllPossibleCommands()
	{
		// Commands are built with null so they serve only as templates for name, icon and class;
		// they are never executed here.
		final AbstractCommandFactory factory = AbstractCommandFactory.getConcreteFactory();
		LinkedList<CommandWithInfo> list = new LinkedList<CommandWithInfo>();
		list.add(new CommandWithInfo(factory.getCommandConflict(null), true));
		list.add(new CommandWithInfo(factory.getCommandCreateBSObject(null), true));
		list.add(new CommandWithInfo(factory.getCommandUpdateBSObject(null), true));
		list.add(new CommandWithInfo(factory.getCommandCreateOLObject(null), true));
		list.add(new CommandWithInfo(factory.getCommandUpdateOLObject(null), true));
		list.add(new CommandWithInfo(factory.getCommandDeleteOLObject(null), true));
		list.add(new CommandWithInfo(factory.getCommandDeleteBSObject(null), true));
		list.add(new CommandWithInfo(factory.getCommandNoAction(null), true));
		return list;
	}
	
	/***
	 * Get all commands with info about their availability.<br/>
	 * The information what commands are available will be set
	 * next to every command in the resulting collection, so the
	 * unavailable commands can be visualized by deactivating
	 * them.
	 * @return
	 */
	private LinkedList<CommandWithInfo> getPossibleCommandsWithImpossibleCommandsDisabled(FilteredChanges aChanges)
	{
		LinkedList<CommandWithInfo> list = getAllPossibleCommands();
		
		// With no filtered changes the loop below runs zero times, so without this every entry
		// would stay enabled.
		if (aChanges.sizeFiltered() == 0)
		{
			// nothing is changed, so nothing can be available
			for (Iterator visIterator = list.iterator(); visIterator.hasNext();) 
				((CommandWithInfo) visIterator.next()).available = false;
		}
		
		// An entry stays enabled only if every change offers it: one change without a matching
		// option disables it for good, e.g. options {A,B} and {B} leave only B enabled.
		for (int i = 0; i < aChanges.sizeFiltered(); i++) {
			LinkedList<Command> options = aChanges.getChangeAtIndex(i).getOptions();
			for (Iterator visIterator = list.iterator(); visIterator.hasNext();) {
				CommandWithInfo commandWithInfo = (CommandWithInfo) visIterator.next();
				// remember, if there is at least one matching command in the options
				boolean thisCommandsAvailable = false;
				
				// view what options are possible
				for (Iterator orIterator = options.iterator(); orIterator.hasNext();) {
					Command command = (Command) orIterator.next();
					
					// Matching is by exact runtime class, so a subclass of a command counts as a
					// different command.
					if (command.getClass().equals(commandWithInfo.command.getClass()))
					{
						thisCommandsAvailable = true;
					}
				}
				
				// if not happened, the command is not available for that 
				if (thisCommandsAvailable == false)
					commandWithInfo.available = false;
			}
		}
			
		return list;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Log.log(this, "Multiple commands are changed all together. Now updating.");
		
		// The command is chosen by its displayed name, so two commands with equal names would be
		// indistinguishable.
		final String commandName = ((JMenuItem)e.getSource()).getText();
		
		// try to set the new command
		for (int i = 0; i < changes.sizeFiltered(); i++) {
			// Every filtered change receives the name, including ones where it is not an option;
			// what setSelectedCommand does with those is up to the change.
			changes.getChangeAtIndex(i).setSelectedCommand(commandName);
		}
		
		// change the data in the table
		changeTableModel.fireTableDataChanged();
	}
	
	
	
    /**
     * Stand-alone demo showing a label with a popup listener.
     */
    public static void main(String[] args) {

        //Use the default L&F on our OS.
        try {
            UIManager.setLookAndFeel(
                UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {

        }
        
        //Create and set up the window.
        JFrame frame = new JFrame("PopupMenuDemo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JTable commandTable = new JTable();
        JLabel label = new JLabel("Click here with right mouse button to see menu");
        frame.add(label);

        //Add listener to components that can bring up popup menus.
        MouseListener popupListener = new PopUpListener(commandTable);
        label.addMouseListener(popupListener);

        //Display the window.
        frame.setSize(450, 260);
        frame.setVisible(true);
    }
	
	/**
	 * Pairs a template command with whether it is enabled in the menu; the flag is only ever
	 * switched from true to false.
	 */
	class CommandWithInfo
	{
		public Command command;
		public boolean available;
		public CommandWithInfo(Command aCommand, boolean aAvailable)
		{
			command = aCommand;
			available = aAvailable;
		}
	}
}
