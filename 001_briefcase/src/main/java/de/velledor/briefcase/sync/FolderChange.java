package de.velledor.briefcase.sync;

import de.velledor.briefcase.Briefcase;

/**
 * Any change applying to a folder.
 *  
 *
 */
public interface FolderChange {
	/**
	 * Depth of this folder's path, used to order folder changes.
	 */
	public int getPathDepth(Briefcase briefcase);
}
