package de.velledor.syncapplet.userinterface.outlookfolderchooser;

import com.moyosoft.connector.ms.outlook.folder.FoldersCollection;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

/**
 * Hidden root holding the top level folder collection; it has no folder of its own.
 */
class OutlookFolderRootNode extends OutlookFolderTreeNode {

    private FoldersCollection mFolders;

	/**
	 * Creates the unnamed root node for the given top level folders
	 * @param folders
	 */
	public OutlookFolderRootNode(FoldersCollection folders) {
		// Empty label, since the tree does not display the root.
		super(""); //$NON-NLS-1$
		mFolders = folders;
	}

	@Override
	void createChildrens() {
		createChildrens(mFolders);
	}

	@Override
	public boolean isLeaf() {
		// root node is never leaf
		return false;
	}

	@Override
	public OutlookFolder getFolder() {
		// Null means the root is never a valid selection or parent for new folders.
		return null;
	}
}
