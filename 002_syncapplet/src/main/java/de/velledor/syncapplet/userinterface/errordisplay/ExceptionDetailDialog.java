/*
 * Shows a chain of exceptions as a fully expanded tree: each throwable is a node holding its stack
 * frames as children, and its cause is added after those frames, so every cause sits one level
 * deeper than the one before.
 */
package de.velledor.syncapplet.userinterface.errordisplay;

import de.velledor.client.exceptions.ClientException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Shows an exception as a tree: the exception with its stack frames, and below it its cause, the
 * cause's frames, and so on.
 */
public class ExceptionDetailDialog extends JDialog {

	public ExceptionDetailDialog(JDialog owner, boolean modal, ClientException exception) {
		super(owner, "Details", modal);

		DefaultMutableTreeNode root = null;
		DefaultMutableTreeNode parent = null;
		for (Throwable t = exception; t != null; t = t.getCause()) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(t);
			for (StackTraceElement frame : t.getStackTrace()) {
				node.add(new DefaultMutableTreeNode(frame));
			}
			if (parent == null) {
				root = node;
			} else {
				parent.add(node);
			}
			parent = node;
		}

		JTree tree = new JTree(root);
		tree.setCellRenderer(new ExceptionTreeCellRenderer());
		// getRowCount is read again on each pass because expanding a row adds its children as new
		// rows below it, so the loop also reaches the nested cause nodes.
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}

		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(close);

		getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// As the default button, Close is also pressed by Enter.
		getRootPane().setDefaultButton(close);
		setSize(700, 450);
	}
}
