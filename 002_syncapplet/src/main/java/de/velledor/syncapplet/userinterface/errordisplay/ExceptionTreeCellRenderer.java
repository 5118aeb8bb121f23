/*
 * Draws the nodes of an exception tree, choosing each node's icon by the kind of object the node
 * holds.
 */
package de.velledor.syncapplet.userinterface.errordisplay;

import de.velledor.syncapplet.userinterface.resource.Icons;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ExceptionTreeCellRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value,
				   boolean sel,
				   boolean expanded,
				   boolean leaf, int row,
				   boolean hasFocus) {
	    JLabel superComponent;
	    
	    superComponent = (JLabel) super.getTreeCellRendererComponent(tree, value, sel,
	               expanded, leaf, row,
	               hasFocus);
	               
	    // The label text is always the value's own toString.
	    superComponent.setText(value.toString());
	    
        // Make sure we have a node.
        if (value instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node;
            Object userObject;
            ImageIcon image = null;      
  
            node = ((DefaultMutableTreeNode)value);
            userObject = node.getUserObject();
            
            //Assign the correct Icon to the corresponding value.
            
            if ( userObject instanceof Throwable ) {
                image = Icons.getIconByName("caution.png");
            } else if ( userObject instanceof StackTraceElement ) {
                image = Icons.getIconByName("yellowcircle.png");

            } else {
                image = Icons.getIconByName("redflag.png");
            }

            // set the icon
            superComponent.setIcon(image);
        }

	    return superComponent;

	}

}
