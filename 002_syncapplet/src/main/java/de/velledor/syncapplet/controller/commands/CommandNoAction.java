package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.syncstatemodel.SyncItem;
import de.velledor.syncapplet.userinterface.resource.Icons;

import javax.swing.ImageIcon;

/**
 * Placeholder for items that need no change; it only reports its preset result.
 */
public class CommandNoAction extends Command {
	
	protected CommandNoAction(SyncItem syncItem) {
		super(syncItem);
		// Set in the constructor so that getInfo or callers reading result before or without
		// execute already see it.
		result = NOT_EXECUTABLE; //if we jump in later, we want to have already set it!
	}

	@Override
	public int execute() {
		return result;
	}

	@Override
	public String getName() {
		return Messages.getString("CommandNoAction.NoAction");
	}

	@Override
	public int getPriority() {
		return 100;
	}

	@Override
	public ImageIcon getIcon() {
		return Icons.getIconByName("noaction.png");
	}

	@Override
	public String getInfo() {
		return getName()+": " + syncItem.getBSCWArtifactName()+getErrormessage();
	}


}
