package de.velledor.briefcase.gui;

import de.velledor.briefcase.Messages;
import de.velledor.briefcase.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class FilteredTLFChanges {

	/**
	 * Both flags start true, so at first every change with remote or local changes is listed.
	 */
	private boolean updateBSCW = true;
	private boolean updateLocal = true;
	
	/**
	 * all_changes keeps every added change; filtered_changes is rebuilt from it and holds only
	 * what is shown.
	 */
	private ArrayList<TLFChanges> all_changes = new ArrayList<TLFChanges>();
	private ArrayList<TLFChanges> filtered_changes = new ArrayList<TLFChanges>();
	
	public void add(TLFChanges changes) {
		add(changes, true);
	}
	
	/**
	 * Passing false skips the rebuild so several changes can be added at once; createFilteredList
	 * must then be called or the new changes stay hidden.
	 */
	public void add(TLFChanges changes, boolean createNewFilteredList) {
		all_changes.add(changes);
		
		if (createNewFilteredList)
			createFilteredList();
	}
	
	public void setUpdateBSCW(boolean bscw) {
		// Setting the flag to its current value does not rebuild the list.
		if (updateBSCW == bscw)
			return;
		
		updateBSCW = bscw;
		createFilteredList();
	}
	
	public void setUpdateLocal(boolean local) {
		if (updateLocal == local)
			return;
		
		updateLocal = local;
		createFilteredList();
	}
	
	public void createFilteredList() {
		filtered_changes.clear();
		
		// Each change is added at most once, at the first rule it meets, so a change with both
		// remote and local changes stays visible while either flag is on.
		for(TLFChanges changes : all_changes) {
			// sync restriction and conflict changes are always shown
			if (changes.syncRestrictionChanged() || changes.hasConflicts())
				filtered_changes.add(changes);
			// BSCW side changes, the BSCW side is shown
			else if (updateBSCW && changes.hasRemoteChanges())
				filtered_changes.add(changes);	
			// Local Side changes, the local side is shown
			else if (updateLocal && changes.hasLocalChanges())
				filtered_changes.add(changes);
			// if no changes occurred on either side, the change is added
			else if(!(changes.hasLocalChanges() || changes.hasRemoteChanges()))
				filtered_changes.add(changes);
				
		}				
	}
	
	public String getInfo() {
		return Messages.getString("progress.choosedir");
	}
	
	public TLFChanges getChangeAtIndex(int index) {
		if (filtered_changes != null)
			return filtered_changes.get(index);
		else
			return null;
	}
	
	public int sizeFiltered() {
		if (filtered_changes != null)
			return filtered_changes.size();
		else
			return 0;
	}
	
	public void printDebugString(){
		Iterator<TLFChanges> it_fc = filtered_changes.iterator();
		
		while (it_fc.hasNext()) {
			Log.log(it_fc.next().toString());
			if (it_fc.hasNext()) {				
				Log.log("\nooooooooooooooooooo Next TLF Changes ooooooooooooooooooooooooooooooooooooooooooooooooooooooo\n\n");
			}			
		}
	}

	
	
}
