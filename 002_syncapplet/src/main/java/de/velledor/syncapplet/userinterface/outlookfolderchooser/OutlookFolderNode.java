/*
 * Wraps one Outlook folder as a tree node named after it, loads its subfolders lazily on request
 * and answers leaf queries by asking the folder whether it has children.
 */
package de.velledor.syncapplet.userinterface.outlookfolderchooser;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.folder.FoldersCollection;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

import de.velledor.client.util.Log;

class OutlookFolderNode extends OutlookFolderTreeNode {
    
    private OutlookFolder mFolder;

	/**
	 * Creates a node named after the given folder
	 * @param folder
	 */
	public OutlookFolderNode(OutlookFolder folder) {
		// The node's text is the folder name, which the parent's duplicate check compares against.
		super(folder.getName());
		mFolder = folder;
	}
	
	/**
	 * A COM failure is logged and counted as no children, so the node shows as a leaf and
	 * createChildrens adds nothing.
	 */
	private boolean folderHasChildren() {
		boolean result = false;
		
		try {
			if (mFolder != null) {
				result = mFolder.hasChildren();						
			}
		} catch(ComponentObjectModelException e) {
			Log.log(this, "Error in OutlookFolderNode.folderHasChildren(): " + e.getMessage());
			Log.logStackTrace(e);
		}
		
		return result;
	}

	@Override
	public void createChildrens() {
		if (mFolder != null) {
			if (folderHasChildren()) {
				FoldersCollection folderChildren = mFolder.getFolders();
				createChildrens(folderChildren);
			}
		}
	}

	@Override
	public OutlookFolder getFolder() {
		return mFolder;
	}

	/**
	 * Asks the folder again on each call instead of caching the answer.
	 */
	@Override
	public boolean isLeaf() {
		// a node without folder is not treated as a leaf
		if (mFolder != null) {
			return !folderHasChildren();
		}
		else {
			return false;
		}
	}
}
