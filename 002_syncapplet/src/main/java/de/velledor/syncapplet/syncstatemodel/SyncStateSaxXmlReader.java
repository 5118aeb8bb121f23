/*
 * Loads a saved sync state from an XML file into a SyncState using SAX callbacks. parseXml skips
 * missing or empty files, then hands the file to a parser whose content handler is a second
 * instance of this class that shares the same SyncState. startElement, characters and endElement
 * then build one SyncItem per syncitem element and copy the folder IDs onto the state. Between
 * callbacks the handler keeps the item being built and the text gathered for the current element.
 * A SAX or I/O failure opens a modal dialog that either moves the file aside and resets the state,
 * or closes the application.
 */
package de.velledor.syncapplet.syncstatemodel;

import com.moyosoft.connector.ms.outlook.item.OutlookItemID;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads the synch state XML-file. Uses SAX mechanism
 * 
 * 
 */
public class SyncStateSaxXmlReader extends DefaultHandler{

	/**
	 * Item under construction; set at each syncitem start tag, then added to the state and cleared
	 * at its end tag.
	 */
	private SyncItem currentSyncItem = null;
	private SyncState mySyncState = null;
	/**
	 * Text seen since the last start or end tag; stays null when an element had no character data.
	 */
	private String currentCharacterString;

	public SyncStateSaxXmlReader(SyncState mySyncState) {
		this.mySyncState = mySyncState;
	}

	public void parseXml(final String dateiName) {
		// A missing file and a zero-length file both count as having no saved state, so the state
		// is left as it is and no error dialog is shown.
		if (!new File(dateiName).exists() || new File(dateiName).length() == 0) {
			Log
					.log(this, "could not find synch state XML-file: "
							+ dateiName);
			return;
		}

		Log.log(this, "Length of the XML-file is "
				+ new File(dateiName).length());

		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			try {
				// External general and parameter entities are switched off so the parser reads
				// only this file; a parser that rejects either feature is used with its defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support disabling external entities
			}
			// The events go to a fresh handler rather than to this instance, but it wraps the same
			// SyncState, so the items it builds end up in mySyncState.
			SyncStateSaxXmlReader handler = new SyncStateSaxXmlReader(mySyncState);
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.parse(new InputSource(new BufferedReader(
					new FileReader(dateiName))));

		} catch (SAXException e) {
			final String stackTrace = Log.getStackTrace(e);
			Log
					.log(this,
							"SAXException --> I'm showing a dialog to delete the XML-file");
			Log.log(this, stackTrace);
			System.err.println("SAXException");
			System.err.println(stackTrace);
			// Parse errors and read errors take the same path: log, print, then let the user
			// choose between discarding the file and stopping.
			showDialogIfXmlFileIsCorrupt(dateiName);
		} catch (IOException e) {
			final String stackTrace = Log.getStackTrace(e);
			Log
					.log(this,
							"IOException --> I'm showing a dialog to delete the XML-file");
			Log.log(this, stackTrace);
			System.err.println("IOException");
			System.err.println(stackTrace);
			showDialogIfXmlFileIsCorrupt(dateiName);
		}
	}

	public void startDocument(){
		Log.log(this, "Starting to parse XML-document");
	}
	
	public void endDocument() {
		Log.log(this, "End of parsing of the XML-document");
	}
	
	/**
	 * Erkennt welches Tag gefunden wurde
	 */
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) {

		// Only syncitem opens a new item; the field tags handled in endElement are expected inside
		// one, since they write to currentSyncItem.
		if(qName.equals("syncitem")) {
			currentSyncItem = new SyncItem();
		}
		
		// Together with the clearing in endElement, this limits the captured text to what lies
		// between the previous tag and the closing tag.
		currentCharacterString = null;
	}
	

	/**
	 * Ende eines Abschnittes erkannt.
	 */
	public void endElement(String uri, String localName, String qName) {
		// The item is added at its closing tag, after its child fields have been set by their own
		// end tags.
		if(qName.equals("syncitem")) {
			mySyncState.add(currentSyncItem);	
			currentSyncItem = null;
		}
		
		// The text is taken and cleared before the tag checks, so the next element starts with an
		// empty buffer.
		final String characterString = currentCharacterString;
		currentCharacterString = null;
		
		if(qName.equals("bscwid")) {
			currentSyncItem.BSCWID = characterString;
		}
		
		if(qName.equals("outlookid")) {
			currentSyncItem.outlookID = new OutlookItemID(characterString); 
		}

		if(qName.equals("name")) {
			currentSyncItem.name = characterString;
		}

		if(qName.equals("floating")) {
			// parseBoolean gives true only for "true" in any letter case; anything else, including
			// an empty element with null text, gives false.
			currentSyncItem.floating = Boolean.parseBoolean(characterString); 
		}
		
		
		
		// The pattern expects year-month-day, then hours:minutes:seconds:milliseconds, then a
		// numeric zone offset such as +0100, separated exactly as shown.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");
		if(qName.equals("lastbscwsync")) {
			try {
				currentSyncItem.lastBSCWSyncDate = dateFormat.parse(characterString);
			} catch (ParseException e) {
				// A bad date leaves the field unset and opens a critical error window, and every
				// way of leaving that window goes through closing the applet.
				new ErrorWindow(new ClientException("problems parsing XML - Date conversation\n\n", e, ErrorWindow.CRITICAL));
			}
		}
		
		if(qName.equals("lastoutlooksync")) {
			try {
				currentSyncItem.lastOutlookSyncDate = dateFormat.parse(characterString);
			} catch (ParseException e) {
				new ErrorWindow(new ClientException("problems parsing XML - Date conversation\n\n", e, ErrorWindow.CRITICAL));
			}
		}
		
		// Folder IDs belong to the state as a whole rather than to an item, so they are accepted
		// anywhere in the document.
		if(qName.equals("outlookfolderentryid")) {
			mySyncState.setOutlookFolderEntryID(characterString); 
		}
		if(qName.equals("outlookfolderstoreid")) {
			mySyncState.setOutlookFolderStoreID(characterString); 
		}

	}
	
	
	/**
	 * Erkennt die einzelen Text-Abschnitte des XML-Textes.
	 */
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than replaced.
		final String found = new String(ch, start, length);
		if(currentCharacterString == null) {
			currentCharacterString = found;
		} else {
			currentCharacterString += found;
		}
		
	}


	/**
	 * Opens a dialog to inform user about the corrupt XML-Sync-File and, if the user agrees,
	 * moves the XML-synch file to a backup file and resets the sync state.
	 * 
	 */
	private void showDialogIfXmlFileIsCorrupt(final String xmlFileWithPath) {
		// Create an array of the text and components to be displayed.
		Object[] options = {Messages.getString("SyncStateSaxXmlReader.yesDelete"),
				Messages.getString("SyncStateSaxXmlReader.noClose") };
		// The second option, the "no" button, is the initial selection.
		final JOptionPane optionPane = new JOptionPane(Messages
				.getString("SyncStateSaxXmlReader.errorInformation1")
				+ Messages.getString("SyncStateSaxXmlReader.errorInformation2"),
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				options, options[1]);

		final JDialog dialog = new JDialog((JFrame) null, Messages
				.getString("SyncStateSaxXmlReader.errorInformationWindowTitle"),
				true);
		dialog.setContentPane(optionPane);
		// Closing the window is ignored, so the dialog only ends through one of the two buttons
		// or Escape, whose value (not a String) counts as the second button.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Hiding the modal dialog as soon as the pane's value changes is what lets
		// dialog.setVisible(true) return.
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();

				if (dialog.isVisible()
						&& (e.getSource() == optionPane)
						&& (JOptionPane.VALUE_PROPERTY.equals(prop))) {
					dialog.setVisible(false);
				}
			}
		});

		dialog.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int dialogWidth = dialog.getWidth();
		int dialogHeight = dialog.getHeight();

		// Centres the dialog; on a 1280-pixel-wide screen a 400-pixel-wide dialog gets x = 640 -
		// 200 = 440.
		dialog.setLocation(screenSize.width / 2 - dialogWidth / 2,
				screenSize.height / 2 - dialogHeight / 2);
		dialog.setVisible(true);

		Object result = optionPane.getValue();

		// Comparing with options[0] sends every other outcome to the stop branch.
		if (result.equals(options[0])) {
			Log.log(this,
					"User choosed to create a new XML Syncstate file.");

			File xmlFile = new File(xmlFileWithPath);
			/*
			 * replace an old backup file and rename the corrupt file to it.
			 */
			if (xmlFile.exists()) {
				// An older .backup is deleted first so the rename has a free target name; the
				// state is reset even if the file was already gone.
				File xmlFileNewName = new File(xmlFileWithPath + ".backup");
				if (xmlFileNewName.exists()) {
					xmlFileNewName.delete();
				}
				xmlFile.renameTo(xmlFileNewName);
			}

			mySyncState.reset();
		} else {
			Log.log(this, "User choosed to stop application");
			OutlookSyncApplet.closeWindow();
		}
	}
	
	
	/**
	 * Standalone entry that parses one fixed file into a new SyncState and prints when done.
	 */
	public static void main(String[] args) {
		SyncState syncState = new SyncState();
		new SyncStateSaxXmlReader(syncState).parseXml("C:\\Dokumente und Einstellungen\\user\\BSCWoutlooksync\\server-example-264019.xml");
		System.out.print("ready");
	}
	
}
