package de.velledor.syncapplet.userinterface.main;

import com.moyosoft.connector.ms.outlook.item.OutlookItemID;

import de.velledor.client.objects.BSCWContact;
import de.velledor.syncapplet.controller.commandmanager.Change;
import de.velledor.syncapplet.controller.commandmanager.FilteredChanges;
import de.velledor.syncapplet.syncstatemodel.SyncItem;

import java.util.Date;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * This SwingWorker is a helper class to get asyncronously data into
 * the changes for testing purposes.
 * 
 *
 */
class TableSwingWorker extends SwingWorker<FilteredChanges, Change> {
	
	private final FilteredChanges changes;
	
	/**
	 * Sets the changes structurte, which shall be populated.
	 * @param _changes
	 * 		Change Datastructure to collect and display all Changes.
	 */
	public TableSwingWorker(final FilteredChanges _changes) {
		changes = _changes;
	}
	
	@Override
	protected FilteredChanges doInBackground() throws Exception {
		Thread.sleep(2000);
		System.out.println("Start polulating");
		Date start = new Date();
		for (int i = 0; i < 20000; i++) {
			SyncItem item = new SyncItem();
			item.BSCWID = "bscw"+i;
			item.outlookID = new OutlookItemID("ol"+i);
			item.name = "Test "+i;
			item.myBSCWArtifact = new BSCWContact(item.name, "bscw"+i);
			item.floating = false;
			item.lastBSCWSyncDate = start;
			item.lastOutlookSyncDate = start;
			if (i % 500 == 0) System.out.println(i+"/"+20000+" > dummy="+item);
			Change dummy = new Change(item, false);
			dummy.setupDummyCommandList();
			publish(dummy);
			// Yielding after each item gives the event thread a chance to process published chunks
			// while the loop runs.
			Thread.yield();
		}
		return changes;
	}
	
	@Override 
	protected void process(final List<Change> chunks) {
		System.out.println("Adding "+chunks.size()+" rows");
		for(Change c:chunks) {
			changes.add(c);
		}
	}
}
