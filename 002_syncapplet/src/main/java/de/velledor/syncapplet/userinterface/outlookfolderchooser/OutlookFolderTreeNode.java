package de.velledor.syncapplet.userinterface.outlookfolderchooser;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.folder.FoldersCollection;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base for folder tree nodes with lazily built children; children are built at most once after a
 * success.
 */
public abstract class OutlookFolderTreeNode extends DefaultMutableTreeNode
{
    private boolean childrensCreated = false;

	public OutlookFolderTreeNode(String name)
	{
		super(name);
	}
	
	abstract public OutlookFolder getFolder();
	
	abstract void createChildrens();
	
	/**
	 * Helper method for OutlookFolderNode and OutlookFolderRootNode classes
	 * to create their children nodes
	 * @param children
	 */
	protected void createChildrens(FoldersCollection children) {
		// already created 
		if (childrensCreated) {
			return;
		}

		try {
			// A null or empty collection still counts as done, so it is not asked again.
			if (children != null && children.size() > 0) {
				List<OutlookFolder> folderChildren = new ArrayList<OutlookFolder>();

				for (Iterator needsToBeDoneBecauseTheIteratorIsNotGeneric= 
					children.iterator(); needsToBeDoneBecauseTheIteratorIsNotGeneric.hasNext();) {
					OutlookFolder tmp = (OutlookFolder)needsToBeDoneBecauseTheIteratorIsNotGeneric.next();
					folderChildren.add(tmp);
				}

				// sort the folders by name, so it is consistant
				Collections.sort(folderChildren, OutlookFolderComparator.getInstance());

				for (OutlookFolder folder : folderChildren) {
					boolean thisFolderMayBeCreated = true;
					// not again when the folder chooser already added the node of a folder it created
					for (int i = 0; i < getChildCount(); i++) {
						thisFolderMayBeCreated &= !folder.getName().equals(getChildAt(i).toString());
					}
					if (thisFolderMayBeCreated)
					{
						add(new OutlookFolderNode(folder));
					}
				}
			}
			
			// remember that the children have been created
			childrensCreated = true;
		} catch (ComponentObjectModelException e) {
			Log.log(this, "Error in OutlookFolderNode.folderHasChildren(): " + e.getMessage());
			Log.logStackTrace(e);
			System.err.println("ComponentObjectModelException: " + e.getMessage()); //$NON-NLS-1$
			// After a COM failure the flag is reset and partial children removed, so the next
			// expansion retries from scratch.
			childrensCreated = false;
			removeAllChildren();
		} catch (Exception e) {
			// Other errors leave the flag and any added children as they are, so a retry would add
			// the remaining nodes after them.
			new ErrorWindow(new ClientException("Unknown error",
												e,
												ErrorWindow.CRITICAL));
		}
	}
	

}
