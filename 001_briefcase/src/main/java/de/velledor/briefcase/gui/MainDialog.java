/*
 * Builds the synchronizer's Swing panel: filter check boxes, a card area that switches from the
 * change table to the result log, an info area, a progress bar, and Start and Cancel. The sync
 * thread feeds rows in through addChanges and reports progress through the ProgressIndicator
 * methods. It reads the user's choices back with computeSelectedChanges followed by
 * getSelectedChanges or getNotSelectedChanges. It ends with done(LogEntry[]), which shows the log.
 * Methods the sync thread calls hand their widget updates to invokeLater. The counters max, value
 * and stageSize are kept on the calling thread.
 */
package de.velledor.briefcase.gui;

import de.velledor.briefcase.BriefcaseApplet;
import de.velledor.briefcase.LogEntry;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.sync.Change;
import de.velledor.briefcase.sync.Synchronizer;
import de.velledor.briefcase.util.ArrayUtil;
import de.velledor.briefcase.util.Interruptable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The applet's window: the changes per top level folder with the action chosen for each, the
 * info field, the progress, Start and Cancel, and at the end the result log. The synchronizer
 * calls it from its own thread, so Swing is only touched through invokeLater.
 */
public class MainDialog extends JPanel implements ProgressIndicator {

	/** The applet showing this window. */
	public BriefcaseApplet theApplet = null;

	/** Multi-line information on the selected row; static for the table models. */
	private static JTextArea infoField;

	/** Every row, also those the filters hide; the selected changes are taken from here. */
	private ArrayList<TLFChanges> allChanges = new ArrayList<TLFChanges>();
	/**
	 * Replaced by addChanges on the event thread, together with changeTableModel.init, so the
	 * filter check boxes act on the list the table shows.
	 */
	private FilteredTLFChanges filteredChanges = new FilteredTLFChanges();
	private ChangeTableModel changeTableModel = new ChangeTableModel(filteredChanges);
	private LogTableModel logTableModel = new LogTableModel();

	private JTable changeTable = new JTable(changeTableModel);
	private JTable logTable = new JTable(logTableModel);
	private JPanel cards = new JPanel(new CardLayout());
	private JCheckBox updateBSCWBox = new JCheckBox(Messages.getString("maindialog.updatebscw"), true);
	private JCheckBox updateLocalBox = new JCheckBox(Messages.getString("maindialog.updatelocal"), true);
	/**
	 * Fixed range of 0 to 1000; showProgress scales value/max into it.
	 */
	private JProgressBar progressBar = new JProgressBar(0, 1000);
	private JLabel messageLabel = new JLabel(" ");
	private JButton startButton = new JButton(Messages.getString("maindialog.start"));
	private JButton cancelButton = new JButton(Messages.getString("maindialog.cancel"));

	/**
	 * Set through setInterruptable; Cancel after Start and wasInterrupted call it, so it must be
	 * set before either can happen.
	 */
	private Interruptable interruptable = null;
	/** True once the user pressed Start. */
	private boolean started = false;
	/**
	 * setMax keeps max at least 1, so showProgress never divides by zero. value is the sum of
	 * progress increments. stageSize is only stored for callers, and reset puts it back to 1.
	 */
	private float max = 1;
	private float value = 0;
	private float stageSize = 1;

	public MainDialog() {
		super(new BorderLayout());
		infoField = new JTextArea(4, 40);
		infoField.setEditable(false);
		infoField.setLineWrap(true);
		infoField.setWrapStyleWord(true);

		changeTable.setRowHeight(25);
		changeTable.setDefaultRenderer(JLabel.class, new TextTableCellRenderer());
		changeTable.setDefaultRenderer(TLFChanges.class, new TLFChangesRenderer());
		changeTable.setDefaultEditor(TLFChanges.class, new TLFChangesEditor());
		// Column 1 holds the row's TLFChanges (PopUpListener reads it from there) and is rendered
		// and edited as the action choice.
		changeTable.getColumnModel().getColumn(1).setMaxWidth(70);
		changeTable.addMouseListener(new PopUpListener(changeTable));
		changeTable.getSelectionModel().addListSelectionListener(new ChangeTableListSelectionListener());
		logTable.setRowHeight(20);
		logTable.setDefaultRenderer(JLabel.class, new TextTableCellRenderer());
		logTable.getColumnModel().getColumn(0).setMaxWidth(50);
		logTable.getSelectionModel().addListSelectionListener(new LogTableListSelectionListener());

		JScrollPane changePane = new JScrollPane(changeTable);
		changePane.setBorder(new TitledBorder(Messages.getString("maindialog.changes")));
		JScrollPane logPane = new JScrollPane(logTable);
		logPane.setBorder(new TitledBorder(Messages.getString("maindialog.result")));
		cards.add(changePane, "changes");
		cards.add(logPane, "log");

		updateBSCWBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Any cell still being edited is committed before the rows are refiltered;
				// fireTableDataChanged then rebuilds the table from the new filter state.
				stopEditing();
				filteredChanges.setUpdateBSCW(updateBSCWBox.isSelected());
				changeTableModel.fireTableDataChanged();
			}
		});
		updateLocalBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				stopEditing();
				filteredChanges.setUpdateLocal(updateLocalBox.isSelected());
				changeTableModel.fireTableDataChanged();
			}
		});
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				// Locks the choices before the sync thread starts reading them.
				changeTableModel.disableEditable();
				started = true;
				setMainWindowEnabled(false);
				// after the disabling that setMainWindowEnabled queues
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						cancelButton.setEnabled(true);
					}
				});
				Synchronizer.getInstance().startRealSync();
			}
		});
		// Before Start nothing has been changed yet, so the new base state is dropped (cancel);
		// once the changes are being made it is kept and merged by the next sync (interrupt).
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startButton.setEnabled(false);
				cancelButton.setEnabled(false);
				if (started)
					interruptable.interrupt();
				else
					Synchronizer.getInstance().cancel();
			}
		});

		JPanel filters = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filters.add(updateBSCWBox);
		filters.add(updateLocalBox);
		JScrollPane infoPane = new JScrollPane(infoField);
		infoPane.setBorder(new TitledBorder(Messages.getString("maindialog.info")));
		JPanel buttons = new JPanel();
		buttons.add(startButton);
		buttons.add(cancelButton);
		JPanel progressPanel = new JPanel(new BorderLayout());
		progressPanel.add(messageLabel, BorderLayout.NORTH);
		progressPanel.add(progressBar, BorderLayout.CENTER);
		progressPanel.add(buttons, BorderLayout.EAST);
		JPanel south = new JPanel(new BorderLayout());
		south.add(infoPane, BorderLayout.CENTER);
		south.add(progressPanel, BorderLayout.SOUTH);
		add(filters, BorderLayout.NORTH);
		add(cards, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/**
	 * stopCellEditing commits the editor's value into the model; when no cell is being edited
	 * nothing happens.
	 */
	private void stopEditing() {
		if (changeTable.isEditing())
			changeTable.getCellEditor().stopCellEditing();
	}

	/** Enables or disables the choices: filters, change table, Start and Cancel. */
	public void setMainWindowEnabled(final boolean enabled) {
		// Queued, so it may be called from any thread. The Start handler relies on this queueing
		// to re-enable Cancel afterwards.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateBSCWBox.setEnabled(enabled);
				updateLocalBox.setEnabled(enabled);
				changeTable.setEnabled(enabled);
				startButton.setEnabled(enabled);
				cancelButton.setEnabled(enabled);
			}
		});
	}

	/**
	 * Static so the table models can call it without a reference to the dialog. Resetting the
	 * caret scrolls long text back to its first line.
	 */
	public static void infoFieldSetText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				infoField.setText(text);
				infoField.setCaretPosition(0);
			}
		});
	}

	public void setInterruptable(Interruptable interruptable) {
		this.interruptable = interruptable;
	}

	public Interruptable getInterruptable() {
		return interruptable;
	}

	/** Shows one row per top level folder, in path order. */
	public void addChanges(HashMap<File, ArrayList<Change>> changes, File root) {
		// Rows are built on the caller's thread into a fresh list. The TreeMap orders the folders
		// by File comparison, which is path order. Every row also goes into allChanges, so
		// selections can be read later even for rows a filter hides.
		final FilteredTLFChanges filtered = new FilteredTLFChanges();
		for (Map.Entry<File, ArrayList<Change>> entry : new TreeMap<File, ArrayList<Change>>(changes).entrySet()) {
			TLFChanges row = new TLFChanges(entry.getKey(), entry.getValue().toArray(new Change[0]), root);
			allChanges.add(row);
			filtered.add(row, false);
		}
		filtered.createFilteredList();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				filteredChanges = filtered;
				changeTableModel.init(filtered);
				infoFieldSetText(filtered.getInfo());
			}
		});
	}

	/**
	 * Must run before getSelectedChanges and getNotSelectedChanges, which only collect what each
	 * row computed here.
	 */
	public void computeSelectedChanges() {
		for (TLFChanges row : allChanges)
			row.computeSelectedChanges();
	}

	public Change[] getSelectedChanges() {
		ArrayList<Change> list = new ArrayList<Change>();
		// Walks allChanges, not the filtered list, so rows hidden by the check boxes still
		// contribute. A row returning null adds nothing.
		for (TLFChanges row : allChanges)
			if (row.getSelectedChanges() != null)
				list.addAll(row.getSelectedChanges());
		return list.toArray(new Change[list.size()]);
	}

	public Change[] getNotSelectedChanges() {
		ArrayList<Change> list = new ArrayList<Change>();
		for (TLFChanges row : allChanges)
			if (row.getUnSelectedChanges() != null)
				list.addAll(row.getUnSelectedChanges());
		return list.toArray(new Change[list.size()]);
	}

	private void showProgress() {
		// Computed on the calling thread and passed to the event thread as a final int. Example:
		// value 50 and max 200 give 1000*50/200 = 250. A value of 260 is clamped to 200, which
		// gives a full bar of 1000.
		final int v = (int) (1000 * Math.min(value, max) / max);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(v);
			}
		});
	}

	public void setMax(int max) {
		// setMax(0) or a negative max becomes 1, so the bar stays defined.
		this.max = Math.max(1, max);
		showProgress();
	}

	public void progress(float value) {
		// Adds an increment rather than setting a position; only reset and done set value
		// outright.
		this.value += value;
		showProgress();
	}

	public void progress(String message, float value) {
		setMessage(message);
		progress(value);
	}

	public void setStageSize(float value) {
		stageSize = value;
	}

	public float getStageSize() {
		return stageSize;
	}

	public boolean wasInterrupted() {
		return interruptable.wasInterrupted();
	}

	public void setMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// An empty or null message becomes the same single space the label starts with, so
				// the label keeps its line height.
				messageLabel.setText(message == null || message.length() == 0 ? " " : message);
			}
		});
	}

	public void reset() {
		// Starts a new stage at 0 with stageSize 1. max is left as it was.
		value = 0;
		stageSize = 1;
		setMessage("");
		showProgress();
	}

	public void done() {
		// Setting value to max shows a full bar, 1000.
		value = max;
		showProgress();
	}

	/** Shows the result log, most severe entries first, instead of the changes. */
	public void done(LogEntry[] logList) {
		// The array is sorted in place by LogEntryComparator. It is then copied into a list before
		// being handed to the event thread.
		done();
		ArrayUtil.sort(logList, new BriefcaseApplet.LogEntryComparator());
		final ArrayList<LogEntry> list = new ArrayList<LogEntry>(Arrays.asList(logList));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Called from the event thread, this queues another runnable, so all controls,
				// Start and Cancel included, are disabled in a later event and stay disabled.
				setMainWindowEnabled(false);
				logTableModel.init(list);
				((CardLayout) cards.getLayout()).show(cards, "log");
				infoField.setText("");
			}
		});
	}
}
