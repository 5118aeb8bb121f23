/*
 * Compares Outlook folders by name with case ignored, so "Inbox" and "inbox" compare equal; one
 * shared instance is enough because the comparator keeps no state.
 */
package de.velledor.syncapplet.userinterface.outlookfolderchooser;

import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

import java.util.Comparator;

/**
 * Orders Outlook folders by name, ignoring case.
 */
public class OutlookFolderComparator implements Comparator<OutlookFolder> {

	private static final OutlookFolderComparator INSTANCE = new OutlookFolderComparator();

	public static OutlookFolderComparator getInstance() {
		return INSTANCE;
	}

	public int compare(OutlookFolder a, OutlookFolder b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}
}
