/*
 * Loads Swing icons from resources stored beside this class and picks one for a numeric change
 * kind; getIconByChange resolves its chosen file name through getIconByName.
 */
package de.velledor.briefcase.icons;

import java.net.URL;

import javax.swing.ImageIcon;

public class Icons {

	/**
	 * The name is resolved relative to this class's package by Class.getResource; a missing
	 * resource yields null, so getIconByChange can also return null.
	 */
	public static ImageIcon getIconByName(String name) {
		URL u = Icons.class.getResource(name);
		if (u == null) {
			return null;
		}
		return new ImageIcon(u);
	}
	
	// unknown change kinds fall back to the info icon
	public static ImageIcon getIconByChange(int change) {
		ImageIcon i = null;
		String name = "case_info.gif";

		switch (change) {
		case 0:

			name = "s_case.gif";
			break;
		case 1:

			name = "sync_up.gif";
			break;
		case 2:

			name = "sync_conflict.gif";
			break;
		case 3:

			name = "sync_down.gif";
			break;
		case 4:

			name = "sync_down_and_up.gif";
			break;
		}
		if (name != null) {
			i = Icons.getIconByName(name);
		}
		return i;
	}
}
