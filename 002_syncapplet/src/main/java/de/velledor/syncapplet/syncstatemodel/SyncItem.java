package de.velledor.syncapplet.syncstatemodel;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.item.OutlookItemID;

import de.velledor.client.objects.BSCWAppointment;
import de.velledor.client.objects.BSCWArtifact;
import de.velledor.client.objects.BSCWContact;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookAppointment;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookContact;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookItem;
import de.velledor.syncapplet.resource.Messages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This object represents an item that is synchronized between
 * Outlook and BSCW
 */
public class SyncItem {

	/**
	 * The date of the last BSCW synchronization
	 */
	public Date lastBSCWSyncDate;

	/**
	 * The date of the last Outlook synchronization
	 */
	public Date lastOutlookSyncDate;

	/**
	 * The date of the last Outlook modification
	 */
	public Date lastOutlookModificationDate;

	/**
	 * The date of the last BSCW modification
	 */
	public Date lastBSCWModificationDate;

	/**
	 * The ID of the Outlook resident object. We need this id to refer to the
	 * object.
	 */
	public OutlookItemID outlookID;

	/**
	 * the corresponding outlookItem in memory;
	 */
	public LwOutlookItem outlookItem;

	/**
	 * The BSCW service resident object ID.
	 */
	public String BSCWID;

	/**
	 * The corresponding BSCWArtifact
	 */
	public BSCWArtifact myBSCWArtifact;

	/**
	 * The name of the BSCW object. If the object is deleted, then the
	 * corresponding object has this name
	 */
	public String name;

	/**
	 * The SyncState this item belongs to
	 */
	private SyncState syncState;

	/**
	 * The appointment is a floating appointment. This has only an effect if
	 * there is no {@link BSCWArtifact} object pointed to by
	 * {@link #myBSCWArtifact}
	 */
	public boolean floating = false;


	/**
	 * checks if there are both Outlook and BSCW references to corresponding
	 * items
	 * 
	 * @return true if both BSCW and Outlook objects exist
	 */
	public boolean checkIfBothItemsExist() {
		if (outlookItem == null || myBSCWArtifact == null) {
			return false;
		}
		return true;
	}


	/**
	 * Returns the identifier of the corresponding BSCWArtifact
	 * 
	 * @return the BSCW artifact ID
	 */
	public String getBSCWArtifactIdentifier() {
		if(myBSCWArtifact!=null){
			return myBSCWArtifact.getIdentifier();
		}else{
			return null;
		}
	}
	
	/**
	 * Returns a display name for the corresponding BSCWArtifact
	 * 
	 * @return the display name of the artifact
	 */
	public String getBSCWArtifactName() {
		String name="";
		if(myBSCWArtifact!=null){
			if(myBSCWArtifact instanceof BSCWContact) {
				BSCWContact bc=(BSCWContact)myBSCWArtifact;
				// BSCW reports unset name parts as the literal string "None", so both null and
				// "None" are skipped; each kept part gets a trailing space that the final trim
				// removes.
				if(bc.getHonor_praefix()!=null && !bc.getHonor_praefix().equals("None")) {name+=bc.getHonor_praefix()+" ";}
				if(bc.getGivenname()!=null && !bc.getGivenname().equals("None")) {name+=bc.getGivenname()+" ";}
				if(bc.getMiddlename()!=null && !bc.getMiddlename().equals("None")) {name+=bc.getMiddlename()+" ";}
				if(bc.getSurname()!=null && !bc.getSurname().equals("None")) {name+=bc.getSurname()+" ";}
				if(bc.getHonor_suffix()!=null && !bc.getHonor_suffix().equals("None")) {name+=bc.getHonor_suffix()+" ";}
				// The mail address is used only when every name part was null or "None", so a
				// contact without any name still gets a label.
				if(name.isEmpty() && bc.getMail()!=null && !bc.getMail().equals("None")) {name+=bc.getMail()+" ";}
				return name.trim();
			}else if(myBSCWArtifact instanceof BSCWAppointment) {
				BSCWAppointment ba=((BSCWAppointment)myBSCWArtifact);
					
				if(ba.getName()!=null) {
					name+=ba.getName()+" ";
				}
				if(ba.getStart()!=null) {
					if(!ba.isWholeDay()) {
						name+=Messages.getString("SyncItem.startAtBSCWApp")+getLocaleSimpleDateFormatWithTime().format(ba.getStart());								
					}else {
						name+=Messages.getString("SyncItem.startAtBSCWApp")+getLocaleSimpleDateFormatWithoutTime().format(ba.getStart());						
					}
				}
				// Unlike the contact branch this result is not trimmed, so a name without a start
				// date ends in a space.
				return name;
			}else {
				return myBSCWArtifact.getName();
			}
		}else {
			return null;
		}
	}


	private SimpleDateFormat getLocaleSimpleDateFormatWithTime() {
		SimpleDateFormat sdf;
		// German locales get day-first dates with "um"; every other language gets year-first dates
		// with "at". A new instance is built per call, so callers never share a SimpleDateFormat.
		if (Locale.getDefault().getLanguage().equals("de")) {
			sdf = new SimpleDateFormat("dd.MM.yyyy 'um' HH:mm:ss");//$NON-NLS-1$
		} else {
			sdf = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss");//$NON-NLS-1$
		}
		return sdf;
	}

	private SimpleDateFormat getLocaleSimpleDateFormatWithoutTime() {
		SimpleDateFormat sdf;
		if (Locale.getDefault().getLanguage().equals("de")) {
			sdf = new SimpleDateFormat("dd.MM.yyyy");//$NON-NLS-1$
		} else {
			sdf = new SimpleDateFormat("yyyy.MM.dd");//$NON-NLS-1$
		}
		return sdf;
	}


	/**
	 * Returns the OutlookItemID of the corresponding Outlook Item - if there is
	 * one
	 * 
	 * @return the ID of the outlook item
	 */
	public String getOutlookItemIdentifier() {
		if(outlookItem!=null){
			try {
				return outlookItem.getItemId().toString();
			} catch (ComponentObjectModelException e) {
				// A COM failure is logged and reported as null, the same result as having no
				// Outlook item.
				Log.log(this, "Component Object Model Exception - getting item Id failed");
				Log.logStackTrace(e);
				return null;
			}
			
		}else{
			return null;
		}
	}

	/**
	 * Returns a display name for the corresponding Outlook Item - if there is one
	 * 
	 * @return the artifact name
	 */
	public String getOutlookItemName() {
		try{
			String name="";
			if(outlookItem!=null){
				if(outlookItem instanceof LwOutlookContact) {
					LwOutlookContact oc=(LwOutlookContact)outlookItem;
					if(oc.getTitle()!=null) {
						name+=oc.getTitle()+" ";
					}
					if(oc.getFirstName()!=null) {
						name+=oc.getFirstName()+" ";
					}
					if(oc.getMiddleName()!=null) {
						name+=oc.getMiddleName()+" ";
					}
					if(oc.getLastName()!=null) {
						name+=oc.getLastName();
					}
					return name;
				}else if(outlookItem instanceof LwOutlookAppointment) {
					LwOutlookAppointment oa=(LwOutlookAppointment)outlookItem;
					
					if(oa.getSubject()!=null) {
						name+=oa.getSubject()+" ";
					}
					if(oa.getStart()!=null) {
						if(!oa.isAllDayEvent()) {
							name+=Messages.getString("SyncItem.startAtOutlookApp")+getLocaleSimpleDateFormatWithTime().format(oa.getStart());								
						}else {
							name+=Messages.getString("SyncItem.startAtOutlookApp")+getLocaleSimpleDateFormatWithoutTime().format(oa.getStart());						
						}
					}
					return name;
				}else{
					return null;
				}
			}
			return null;
		}catch(ComponentObjectModelException e){
			//return an alternative suitable name
			return getName();
		}		
		
	}

	/**
	 * Determine the name to be displayed in the syncitem table if no
	 * corresponding object exists in BSCW and Outlook
	 * 
	 * @return the name of the SyncItem
	 */
	public String getName() {
		return name;
	}

	/**
	 * set the SyncState object that this SyncItem belongs to
	 * @param syncState
	 */
	public void setSyncState(SyncState syncState) {
		this.syncState = syncState;
	}

	/**
	 * remove myself from the syncstate
	 */
	public boolean removeFromSyncState(){
		// Requires setSyncState to have been called first, as SyncState.add does; otherwise this
		// throws a NullPointerException.
		return syncState.remove(this);
	}

	public boolean isFloating(){
		// The stored flag is used only while no BSCW artifact is attached; once one is, the
		// artifact decides, and non-appointments are never floating.
		if(myBSCWArtifact==null){
			return floating;
		}else{
			if(myBSCWArtifact instanceof BSCWAppointment){
				return ((BSCWAppointment)myBSCWArtifact).isFloating();
			}else{
				return false;
			}
		}
	}

	/**
	 * may the out-of-sync item be cut?
	 * @return false if there is no BSCW artifact
	 */
	public boolean mayCut() {
		if(myBSCWArtifact==null){
			return false;
		}else{
			return myBSCWArtifact.mayCut();
		}
	}


	/**
	 * may the out-of-sync item be edited / synched?
	 * @return false if there is no BSCW artifact
	 */
	public boolean mayEdit() {
		if(myBSCWArtifact==null){
			return false;			
		}else{
			return myBSCWArtifact.mayEdit();
		}
	}


}
