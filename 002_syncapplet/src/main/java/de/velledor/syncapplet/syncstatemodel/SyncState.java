package de.velledor.syncapplet.syncstatemodel;

import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolderID;
import com.moyosoft.connector.ms.outlook.item.ItemsCollection;
import com.moyosoft.connector.ms.outlook.item.ItemsIterator;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.item.OutlookItemID;

import de.velledor.client.api.HighLevelAPI;
import de.velledor.client.exceptions.ClientException;
import de.velledor.client.objects.BSCWAppointment;
import de.velledor.client.objects.BSCWArtifact;
import de.velledor.client.objects.BSCWContact;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.controller.commandmanager.Change;
import de.velledor.syncapplet.controller.commandmanager.FilteredChanges;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookAppointment;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookContact;
import de.velledor.syncapplet.userinterface.errordisplay.BackupFilePresentDialog;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;
import de.velledor.syncapplet.userinterface.outlookfolderchooser.JDialogFolderChooser;
import de.velledor.syncapplet.util.OutlookConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * SyncState holds the current set of all objects that are synchronized. It is,
 * effectively the main model in the model-view programming style.
 */
public class SyncState {

	/**
	 * This is the list of all objects hat are being synchronized
	 * 
	 */
	private LinkedList<SyncItem> syncItems;

	/**
	 * The OUTLOOK folder as selected by the user during the outlook connection
	 * process
	 */
	private OutlookFolder outlookFolder;

	/**
	 * The EntryID of the OUTLOOKfolder as selected by the user in his project
	 * to be saved in a file
	 */
	private String outlookFolderEntryID;

	/**
	 * The StoreID of the OUTLOOKfolder as selected by the user in his project
	 * to be saved in a file
	 */
	private String outlookFolderStoreID;

	/**
	 * the outlook folder exists
	 */
	private boolean outlookFolderExists;

	public SyncState() {
		reset();
	}

	/**
	 * add an element to the SyncState
	 * 
	 * @param syncItem
	 *            the new SyncItem
	 * 
	 */
	public void add(SyncItem syncItem) {
		syncItem.setSyncState(this);
		syncItems.add(syncItem);
	}


	/**
	 * remove element from the SyncState
	 * 
	 * @param syncItem
	 *            the SyncItem to remove
	 * 
	 */
	public boolean remove(SyncItem syncItem) {
		return syncItems.remove(syncItem);
	}


	/**
	 * check if an Outlook connection exists to a user-defined folder
	 * 
	 * @return true if an Outlook Connection exists
	 */
	public boolean checkOutlookConnection() {
		Log.log(this,"SyncState.createOutlookConnection() - outlookFolderEntryID="+outlookFolderEntryID+" outlookFolderStoreID="+outlookFolderStoreID);
		outlookFolderExists=false;
		if(outlookFolderEntryID!=null && outlookFolderStoreID!=null){
			OutlookFolderID oFID=new OutlookFolderID(outlookFolderEntryID,outlookFolderStoreID);
			outlookFolderExists=OutlookSyncApplet.getOutlookconnection().setFolder(oFID);
		}
		return outlookFolderExists;
	}

	/**
	 * does there exist an Outlook Connection?
	 * @return true if an Outlook Connection exists
	 */
	public boolean hasOutlookConnection() {
		return outlookFolderExists;
	}



	/**
	 * Choose an Outlook connection with the native dialogue of Outlook (no
	 * SubFolder selection)
	 * 
	 * @return true if a folder was selected and set
	 */
	public boolean chooseOutlookConnectionNative() {
		do {
			Log.log(this, "SyncState: choose a folder with native dialogue (...)");
			outlookFolder= OutlookSyncApplet.getOutlookconnection().chooseFolder();
		} while (outlookFolder != null && !OutlookSyncApplet.isProperTargetFolder(outlookFolder));
		if (outlookFolder != null) {
			outlookFolderExists =OutlookSyncApplet.getOutlookconnection().setFolder(outlookFolder.getFolderId());
		} else {
			Log.log(this, "WARNING: no OutlookFolder selected - Exiting.");
			outlookFolderExists = false;
		}
		return outlookFolderExists;
	}


	/**
	 * Choose an Outlook connection with the JDialogfolderchooser (SubFolder
	 * capable)
	 * 
	 * @return true if a folder was selected and set
	 */
	public boolean chooseOutlookConnection() {
		Log.log(this,"SyncState: choose a folder with JDialogFolderChooser (...)");
		outlookFolder= new JDialogFolderChooser(null).getFolder();
		Log.log(this,"SyncState: folder is"+outlookFolder);
		if (outlookFolder != null) {
			outlookFolderExists =OutlookSyncApplet.getOutlookconnection().setFolder(outlookFolder.getFolderId());
		} else {
			Log.log(this, "WARNING: no OutlookFolder selected - Exiting.");
			outlookFolderExists = false;
		}
		return outlookFolderExists;
	}
	


	/**
	 * Read OUTLOOK items.
	 * 
	 * @return always true; errors are passed to the OutlookConnection handler
	 */
	public boolean readOutlook() {
		Log.log(this, "Reading OUTLOOK");

		outlookFolder = OutlookSyncApplet.getOutlookconnection().getOutlookFolder();
		SyncItem currentItem;
		try {
			ItemsCollection itemsCollection = outlookFolder.getItems();
			int nth = 0;
			for (ItemsIterator iterator = itemsCollection.iterator(); iterator.hasNext();) {
				OutlookItem outlookItem = iterator.nextItem();
				OutlookItemID outlookItemID = outlookItem.getItemId();
				nth++;
				Log.log(this, "Reading object " + outlookItemID.toString() + " . This is the " + nth + "th object I read.");
				currentItem = null;
				// No break, so if several items share this Outlook ID the last one in the list is
				// matched.
				for (SyncItem item : syncItems) {
					if (outlookItemID.equals(item.outlookID)) {
						currentItem = item;
					}
				}
				if (currentItem != null) {
					if (outlookItem instanceof OutlookContact) {
						OutlookContact oc=(OutlookContact)outlookItem;

						currentItem.lastOutlookModificationDate = oc.getLastModificationTime();
						// The lightweight copy replaces any earlier one, so each read refreshes
						// the in-memory Outlook data.
						currentItem.outlookItem = new LwOutlookContact(oc);
					}else {
						OutlookAppointment oa=(OutlookAppointment)outlookItem;

						currentItem.lastOutlookModificationDate = oa.getLastModificationTime();
						currentItem.outlookItem = new LwOutlookAppointment(oa);
					}
				} else {
					currentItem = new SyncItem();
					currentItem.outlookID = outlookItem.getItemId();
					if (outlookItem instanceof OutlookContact) {
						OutlookContact oc=(OutlookContact)outlookItem;

						currentItem.lastOutlookModificationDate = oc.getLastModificationTime();
						currentItem.outlookItem = new LwOutlookContact(oc);
					}else {
						OutlookAppointment oa=(OutlookAppointment)outlookItem;

						currentItem.lastOutlookModificationDate = oa.getLastModificationTime();
						currentItem.outlookItem = new LwOutlookAppointment(oa);
					}
					add(currentItem);
				}
			}
		} catch (Exception t) {
			OutlookConnection.handleException(t);
		}
		return true;
	}

	/**
	 * Read BSCW items.
	 */
	public void readBSCW() {
		Log.log(this, "Reading BSCW");
		// Any other mode than contacts reads appointments.
		if(OutlookSyncApplet.getUsagemode()==OutlookSyncApplet.CONTACTS) {//DISTINGUISH APOINTMENT AND CONTACT
			readBSCWContacts();
		}else {
			readBSCWAppointments();
		}
	}

	/**
	 * Read the contacts of the BSCW contact list and match them to sync items
	 */
	private void readBSCWContacts() {
		HighLevelAPI con=OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();
		List<BSCWContact> allContactsInOneContactList = null;
		try {//get all Contacts from the ContactList
			allContactsInOneContactList = con.getBSCWContactsOfContactList(OutlookSyncApplet.getConnection().getBSCWSyncContainerID());
		} catch (ClientException e) {
			// A failed fetch shows an error window and leaves the list null, so the method returns
			// without touching any sync item.
			new ErrorWindow(e);
		}
		//show:
		if(allContactsInOneContactList!=null){
			Log.log(this, "------------ Contacts: "+allContactsInOneContactList.size()+" elements ----------------------");
			for(BSCWArtifact c:allContactsInOneContactList){
				Log.log(this, "Contact: "+c);
			}
			Log.log(this, "--------------------------------------------------------");
		}
		if(allContactsInOneContactList==null){
			return;
		}
		SyncItem currentItem;
		for (BSCWContact contact:allContactsInOneContactList) {
			//check, if there is an associated passive syncItem	
			currentItem = null;
			for (SyncItem item : syncItems) {
				String identifier=contact.getIdentifier();
				String itemBSCWid=item.BSCWID;
				// Items created from Outlook have a null BSCWID, so they never match here; the
				// first matching item wins.
				if (identifier.equals(itemBSCWid)) {
					currentItem = item;
					break;
				}
			}
			if (currentItem != null) {
				currentItem.myBSCWArtifact =contact;
				currentItem.lastBSCWModificationDate=contact.getLastModified();
			} else {
				currentItem=new SyncItem();
				currentItem.BSCWID = contact.getIdentifier();
				currentItem.myBSCWArtifact =contact;
				currentItem.lastBSCWModificationDate=contact.getLastModified();				
				add(currentItem);
			}
		}	
	}


	/**
	 * Read the appointments of the BSCW appointment list and match them to sync items
	 */
	private void readBSCWAppointments() {
		HighLevelAPI con=OutlookSyncApplet.getConnection().getBSCWHighLevelAPI();
		List<BSCWAppointment> allAppointmentsInOneAppointmentList = null;
		try {//get all Appointments from the AppointmentList
			allAppointmentsInOneAppointmentList = con.getAppointmentsAsAppointmentList(OutlookSyncApplet.getConnection().getBSCWSyncContainerID());
		} catch (ClientException e) {
			new ErrorWindow(e);
		}
		//show:
		if(allAppointmentsInOneAppointmentList!=null){
			Log.log(this, "------------ Appointments: "+allAppointmentsInOneAppointmentList.size()+" elements ----------------------");
			for(BSCWArtifact c:allAppointmentsInOneAppointmentList){
				Log.log(this, "Appointment: "+c);
			}
			Log.log(this, "--------------------------------------------------------");
		}
		if(allAppointmentsInOneAppointmentList==null){
			return;
		}
		SyncItem currentItem;
		for (BSCWAppointment appointment:allAppointmentsInOneAppointmentList) {
			//check, if there is an associated passive syncItem	
			currentItem = null;
			// Unlike the contact loop there is no break, so with duplicate BSCW IDs the last
			// matching item wins.
			for (SyncItem item : syncItems) {
				String identifier=appointment.getIdentifier();
				String itemBSCWid=item.BSCWID;
				if (identifier.equals(itemBSCWid)) {
					currentItem = item;
				}
			}
			if (currentItem != null) {
				currentItem.myBSCWArtifact =appointment;
				currentItem.lastBSCWModificationDate=appointment.getLastModified();
			} else {
				currentItem=new SyncItem();
				currentItem.BSCWID = appointment.getIdentifier();
				currentItem.myBSCWArtifact =appointment;
				currentItem.lastBSCWModificationDate=appointment.getLastModified();				
				add(currentItem);
			}
		}	
	}

	/**
	 * generate the necessary changes depending on the work-space connection
	 * status of the SyncItem, found in the SyncState
	 * 
	 * @return the given FilteredChanges, filled with the generated Changes
	 */
	public FilteredChanges generateChanges(FilteredChanges fchanges){
		Log.log(this, "GENERATING CHANGES");
		for(SyncItem item:syncItems){
			// Every item, synchronized or not, becomes a Change; the filtered queue is built only
			// after all are added.
			fchanges.add(new Change(item),false);
		}
		fchanges.createFilteredQueue();
		return fchanges;
	}	

	/**
	 * Reads the local sync file that defines, which object was synchronized
	 * between OV and OUTLOOK.
	 * 
	 * @return success of reading the file
	 */
	public boolean readSyncFile(){
		String saveFile = getSaveFile();
		Log.log(this, "Reading SYNCFILE from " + saveFile);
		// A leftover backup means an earlier write did not finish; the user picks between
		// discarding it and restoring it over the current file before parsing.
		if(new File(saveFile+".backup").exists()){
			Log.log(this,"Backup of SyncFile found.");
			//ask the user, whether he wants to revert to the older version:
			if(BackupFilePresentDialog.shouldIDeleteTheBackupFile()){
				deleteBackupFile(null);
			}else{
				restoreBackupFile(null);
			}
		}
		new SyncStateSaxXmlReader(this).parseXml(saveFile);
		return true;		
	}

	/**
	 * Escape XML-characters in strings: < -> &lt; > -> &gt; " -> &quot; & ->
	 * &amp;
	 * 
	 * @param s
	 * @return the escaped string, empty for null or empty input
	 */
	private String escapeXmlString(String s) {
		String escaped = "";
		// Null and empty both give "", so a missing name is written as an empty element rather
		// than "null".
		if (s != null && s.length() != 0) {
			int length = s.length();
			for (int i = 0; i < length; i++) {
				char ch = s.charAt(i);
				switch (ch) {
				case '<':
					escaped += "&lt;";
					break;
				case '>':
					escaped += "&gt;";
					break;
				case '&':
					escaped += "&amp;";
					break;
				case '"':
					escaped += "&quot;";
					break;
				default:
					escaped += ch;
				}
			}
		}

		return escaped;
	}

	/**
	 * Writes the local sync file that defines, which object was synchronized
	 * between OV and OUTLOOK.
	 * 
	 * @return success of writing the file
	 */
	public boolean writeSyncFile() {

		String saveFile = getSaveFile();
		Log.log(this, "Writing SYNCFILE to " + saveFile);
		SimpleDateFormat fmt = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss:SSS Z");
		try (FileWriter fw = new FileWriter(new File(saveFile));
				BufferedWriter bw = new BufferedWriter(fw)) {

			// The declared encoding is whatever the FileWriter uses, so the XML header matches the
			// bytes actually written.
			bw.write("<?xml version='1.0' encoding='" + fw.getEncoding() + "'?>");
			bw.newLine();
			bw.write("<root>");
			bw.newLine();
			bw.write("<version>1.0</version>");
			bw.newLine();
			bw.write("<lastsync>");
			bw.write(fmt.format(new Date()));
			bw.write("</lastsync>");
			bw.newLine();
			if (outlookFolder != null) {
				bw.write("<outlookfolderentryid>");
				bw.write(outlookFolder.getFolderId().getEntryId());
				bw.write("</outlookfolderentryid>");
				bw.newLine();
				bw.write("<outlookfolderstoreid>");
				bw.write(outlookFolder.getFolderId().getStoreId());
				bw.write("</outlookfolderstoreid>");
				bw.newLine();
			}
			bw.write("<syncitems>");
			bw.newLine();
			for (SyncItem item : syncItems) {
				if(item.lastBSCWSyncDate == null || item.lastOutlookSyncDate == null){
					// skip items that have not been synchronized on both sides
					continue;
				}
				bw.write("<syncitem>");
				bw.newLine();

				bw.write("   <name>" + escapeXmlString(item.getName()) + "</name>");
				bw.newLine();
				// BSCW and Outlook IDs are written unescaped, unlike the name; a missing ID is
				// written as the text "null".
				bw.write("   <bscwid>" + item.BSCWID + "</bscwid>");
				bw.newLine();
				bw.write("   <outlookid>" + item.outlookID+ "</outlookid>");
				bw.newLine();
				bw.write("   <lastbscwsync>" + fmt.format(item.lastBSCWSyncDate) + "</lastbscwsync>");
				bw.newLine();
				bw.write("   <lastoutlooksync>" + fmt.format(item.lastOutlookSyncDate) + "</lastoutlooksync>");
				bw.newLine();
				// The floating flag is written only for appointments; other modes leave it out.
				if(OutlookSyncApplet.getUsagemode()==OutlookSyncApplet.APPOINTMENTS){
					bw.write("   <floating>" + item.isFloating() + "</floating>");
					bw.newLine();				
				}
				bw.write("</syncitem>");
				bw.newLine();
			}
			bw.write("</syncitems>");
			bw.newLine();
			bw.write("</root>");
			bw.close();
		} catch (IOException e) {
			String err = e.getMessage();
			String stacktrace = Log.getStackTrace(e);
			Log.log(this, "PROBLEMS WRITING XML-FILE");
			Log.log(this, stacktrace);
			System.err.println("IOException while writing " + saveFile + " - "
					+ err);
			System.err.println(stacktrace);
			return false;
		}
		// The backup is removed only after the new file was fully written and closed; on an
		// IOException it is kept for the next read.
		return deleteBackupFile(saveFile);
	}

	/**
	 * Delete the Backup File, if it exists
	 * @return always true
	 */
	public boolean deleteBackupFile(String saveFile) {
		if(saveFile == null){
			saveFile=getSaveFile();
		}
		saveFile+=".backup";
		Log.log(this, "Delete Backup SYNCFILE at " + saveFile);
		File backupFile=new File(saveFile);
		// The delete result is ignored, so a missing or locked backup still reports success.
		backupFile.delete();
		return true;
	}

	/**
	 * Restore the Backup File
	 * @param saveFile
	 * @return true if a backup file existed and was restored
	 */
	public boolean restoreBackupFile(String saveFile) {
		if(saveFile == null){
			saveFile=getSaveFile();
		}
		String realSaveFile=saveFile;
		saveFile+=".backup";
		File backupFile=new File(saveFile);
		if(backupFile.exists()){
			Log.log(this, "Restore Backup SYNCFILE from " + saveFile);
			// A save file left by an unfinished write is removed first, since renameTo may fail
			// when the target already exists.
			new File(realSaveFile).delete();
			return backupFile.renameTo(new File(realSaveFile));
		}else{
			return false;
		}
	}	

	/**
	 * Determine the location of the local file that defines, which BSCW object
	 * was synchronized with which OUTLOOK object
	 * 
	 * @return the file location
	 */
	protected String getSaveFile() {
		String filename;
		String syncDirectory = getSaveDirectory();
		// Null here means the sync directory could not be created; callers then pass null on to
		// File and the writers.
		if (syncDirectory == null) {
			Log.log(this, "Problems to generate the directory for saving the XML-File");
			return null;
		}

		filename = OutlookSyncApplet.getServerroot().toLowerCase();
		// Only the first colon, the port separator, becomes "@"; slashes and dots turn into dashes
		// so the name is a single path segment.
		filename = filename.replaceFirst("https?://", "");
		filename = filename.replaceFirst(":", "@");
		filename = filename.replace("/", "-");
		filename = filename.replace(".", "-");
		filename = syncDirectory + filename;
		// Ensures exactly one dash before the container ID when the root did not end with a slash.
		if (!(filename.endsWith("-")))
			filename += "-";
		filename += OutlookSyncApplet.getConnection().getBSCWSyncContainerID() + ".xml";
		return filename;
	}

	private String getSaveDirectory() {
		String homeDirectory = System.getProperty("user.home") + System.getProperty("file.separator") + "BSCWoutlooksync" + System.getProperty("file.separator");
		boolean dirExists = false;
		if (!new File(homeDirectory).exists()) {
			// mkdir creates only the last level; the home directory must already exist.
			dirExists = new File(homeDirectory).mkdir();
		} else {
			dirExists = true;
		}
		if (dirExists) {
			return homeDirectory;
		}
		return null;
	}

	/**
	 * Destroy obsolete items in the sync state. Objects are obsolete when
	 * neither BSCW nor OUTLOOK has a corresponding object.
	 */
	public void destroyObsoleteSyncitems() {
		Log.log(this, "Destroying obsolete syncitems (objects which have been deleted on both sides by the user)");

		LinkedList<SyncItem> obsoleteItems = new LinkedList<SyncItem>();
		for (SyncItem item : syncItems) {
			// Matches items with neither side's object attached, meaning both sides were deleted
			// or neither was read.
			if (item.myBSCWArtifact == null && item.outlookItem == null) {
				obsoleteItems.add(item);
			}
		}
		// Removal runs in a second pass because removing inside the first loop would break the
		// list iteration.
		for (SyncItem item : obsoleteItems) {
			item.removeFromSyncState();
		}
	}



	/**
	 * Set the Outlook Folder EntryID
	 * @param outlookFolderEntryID the entryID of the Outlook folder
	 */
	public void setOutlookFolderEntryID(String outlookFolderEntryID) {
		this.outlookFolderEntryID = outlookFolderEntryID;
	}
	
	/**
	 * Set the Outlook Folder StoreID
	 * @param outlookFolderStoreID the StoreID of the Outlook folder
	 */
	public void setOutlookFolderStoreID(String outlookFolderStoreID) {
		this.outlookFolderStoreID = outlookFolderStoreID;
	}	

	/**
	 * Reset the list of syncItems
	 */
	public void reset() {
		// Replaces the list rather than clearing it, so items keep pointing to this SyncState but
		// are no longer in it.
		syncItems = new LinkedList<SyncItem>();
	}

	/**
	 * creates an XML-File Backup Copy (*.xml.backup) by renaming the SaveFile.
	 * If no Save File is named, the default SaveFile is used.
	 * @param saveFileArg the SaveFile to be backed up
	 * 
	 */
	public void createXMLFileBackupCopy(String saveFileArg) {
		if(saveFileArg==null){
			saveFileArg=getSaveFile();
		}
		File xmlFile=new File(saveFileArg);
		// The rename result is ignored; if no save file exists no backup is made, and an existing
		// backup may block the rename.
		xmlFile.renameTo(new File(saveFileArg+".backup"));
		Log.log(this, "rename "+saveFileArg+" --> "+saveFileArg+".backup");
	}



}
