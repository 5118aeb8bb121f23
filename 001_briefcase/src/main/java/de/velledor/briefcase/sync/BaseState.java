/*
 * Reads a base-state file of one-line records into parallel vectors, answers lookups by id or
 * path, and replays the entries into a NewBaseState. The records are a header, an end marker,
 * Owner, File, Link and Folder. readFile must run before any lookup, because every vector starts
 * empty. Lookups use lastIndexOf, so a later duplicate record wins, while copyToForId takes the
 * first match. writeTo registers folders first, then files, then links.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.BriefcaseAssertionFailure;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.util.ArrayUtil;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.MangleUtil;
import de.velledor.briefcase.util.UtcTimeStamp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Hält Informationen über den Zustand eines Synchronisationspartners.
 */

public class BaseState {

	private String userName;

	private BscwId userId;

	/**
	 * The vectors from ids through errorMarkers are parallel: one slot per File record at the same
	 * index, so they must always grow together.
	 */
	private Vector ids = new Vector(11);

	private Vector timeStampsClient = new Vector(11);

	private Vector timeStampsServer = new Vector(11);

	private Vector paths = new Vector(11);

	private Vector targetPaths = new Vector(11);

	private Vector names = new Vector(11);

	private Vector savedNames = new Vector(11);

	private Vector errorMarkers = new Vector(11);

	/**
	 * linkPaths, linkIds and linkTargetPaths are parallel, one slot per Link record.
	 */
	private Vector linkPaths = new Vector(11);

	private Vector linkIds = new Vector(11);

	private Vector linkTargetPaths = new Vector(11);

	/**
	 * categoryPaths and categoryIds are parallel, one slot per Folder record.
	 */
	private Vector categoryPaths = new Vector(11);

	private Vector categoryIds = new Vector(11);

	/**
	 * Replaced by a non-empty akVersion from the header and read back as a number by getAkVersion.
	 */
	private String version = "1.0";

	public void readFile(File path) throws IOException {
		readAkDirectory(path);
	}

	/**
	 * Collects the file paths and link paths of the id into a set, so duplicates collapse and the
	 * array order is unspecified.
	 */
	public String[] getAllPathsForId(BscwId id) {
		Set result = new HashSet(11);
		for (int i = 0; i < paths.size(); i++) {
			if (id.equals(ids.elementAt(i))) {
				result.add(paths.elementAt(i));
			}
		}

		for (int i = 0; i < linkPaths.size(); i++) {
			if (id.equals(linkIds.elementAt(i))) {
				result.add(linkPaths.elementAt(i));
			}
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * If several Folder records share the path, the last one's id is returned; an unknown path
	 * gives null.
	 */
	public BscwId getFolderIdForPath(String path) {
		BscwId id = null;
		int index = categoryPaths.lastIndexOf(path);
		if (index > -1) {
			id = (BscwId) categoryIds.elementAt(index);
		}
		return id;
	}
	
	public BscwId getIdForPathOrNull(String path) {
		int i = paths.lastIndexOf(path);
		return i == -1 ? null : (BscwId) ids.elementAt(i);
	}

	public boolean getErrorMarkerForId(BscwId id) {
		// The id must be present: lastIndexOf gives -1 otherwise, and elementAt then throws
		// ArrayIndexOutOfBoundsException. The same holds for the name, saved-name and timestamp
		// getters and notifyFileWasMoved.
		int i = ids.lastIndexOf(id);
		return ((Boolean) errorMarkers.elementAt(i)).booleanValue();
	}

	public String[] getLinkPathsForId(BscwId id) {
		Vector v = new Vector(11);
		for (int i = 0; i < linkPaths.size(); i++) {
			if (id.equals((BscwId) linkIds.elementAt(i))) {
				v.addElement(linkPaths.elementAt(i));
			}
		}

		return (String[]) ArrayUtil.fromVector(String.class, v);
	}

	public String getNameForId(BscwId id) {
		int i = ids.lastIndexOf(id);
		return (String) names.elementAt(i);
	}

	public String getSavedNameForId(BscwId id) {
		int i = ids.lastIndexOf(id);
		return (String) savedNames.elementAt(i);
	}

	public String getPathForIdOrNull(BscwId id) {
		int i = ids.lastIndexOf(id);
		return i == -1 ? null : (String) paths.elementAt(i);
	}

	public String getFolderPathForIdOrNull(BscwId id) {
		int i = categoryIds.lastIndexOf(id);
		return i == -1 ? null : (String) categoryPaths.elementAt(i);
	}

	public UtcTimeStamp getClientTimeStampForId(BscwId id) {
		int i = ids.lastIndexOf(id);
		return (UtcTimeStamp) timeStampsClient.elementAt(i);
	}

	public UtcTimeStamp getServerTimeStampForId(BscwId id) {
		int i = ids.lastIndexOf(id);
		return (UtcTimeStamp) timeStampsServer.elementAt(i);
	}

	public BscwId getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void notifyFileWasMoved(BscwId fileId, String targetPath) {
		int i = ids.lastIndexOf(fileId);
		// Only the current path changes; the stored target path and any link paths keep their old
		// values.
		paths.setElementAt(targetPath, i);
	}

	private boolean readAkDirectory(File baseStateFile) throws IOException {

		Log.log("loading briefcase base state from local file: "
				+ baseStateFile.toString());

		// The stream is closed by parseLines when it closes the reader wrapped around it.
		InputStream in = new FileInputStream(baseStateFile);

		Line[] lines = parseLines(in);

		for (int i = 0; i < lines.length; i++) {
			if (lines[i].getName().equals("BSCWBriefcaseStart")) {
				UtcTimeStamp timeStamp = new UtcTimeStamp(lines[i]
						.getAttributeValueOrEmptyString("timeStamp"), true);
				// The header's timestamp is parsed and its date passed on before any other record
				// is processed.
				UtcTimeStamp.calculateDSTSwitchOccuredSinceLastUse(timeStamp
						.getDate());
				// A header without akVersion keeps the default version.
				String akVersion = lines[i].getAttributeValueOrEmptyString("akVersion");
				if (akVersion.length() > 0) {
					version = akVersion;
				}
			} else if (lines[i].getName().equals("BSCWBriefcaseEnd")) {
				// end marker, nothing to read
			} else if (lines[i].getName().equals("Owner")) {
				userName = lines[i].getAttributeValueOrEmptyString("name");
				userId = new BscwId(lines[i]
						.getAttributeValueOrEmptyString("id"));
				Log.log("[parsed Owner]: user=" + userName + " id=" + userId);
			} else if (lines[i].getName().equals("File")) {
				String id = lines[i].getAttributeValueOrEmptyString("id");
				String clientTs = lines[i]
						.getAttributeValueOrEmptyString("lastModifiedClient");
				String serverTs = lines[i]
						.getAttributeValueOrEmptyString("lastModifiedServer");

				// If either per-side timestamp is missing, both sides take the single lastModified
				// value. For example, a record with only lastModified="X" gets X as its client and
				// server stamp.
				if ("".equals(clientTs) || "".equals(serverTs)) {
					clientTs = serverTs = lines[i]
							.getAttributeValueOrEmptyString("lastModified");
				}

				String path = lines[i].getAttributeValueOrEmptyString("path");
				String tpath = lines[i]
						.getAttributeValueOrEmptyString("targetpath");
				String originalName = lines[i]
						.getAttributeValueOrEmptyString("originalName");
				String savedName = lines[i]
						.getAttributeValueOrEmptyString("savedName");
				String errorMarker = lines[i]
						.getAttributeValueOrEmptyString("errorMarker");

				// A timestamp still empty at this point becomes UtcTimeStamp(0L).
				UtcTimeStamp clientTimeStamp = clientTs.length() == 0 ? new UtcTimeStamp(
						0L) : new UtcTimeStamp(clientTs, true);
				UtcTimeStamp serverTimeStamp = serverTs.length() == 0 ? new UtcTimeStamp(
						0L) : new UtcTimeStamp(serverTs, true);

				ids.addElement(new BscwId(id));
				timeStampsClient.addElement(clientTimeStamp);
				timeStampsServer.addElement(serverTimeStamp);
				paths.addElement(path);
				// An absent targetpath defaults to the record's own path.
				if ("".equals(tpath))
				{
					tpath = path;
				}
				targetPaths.add(tpath);
				names.addElement(originalName);
				// An absent savedName defaults to originalName.
				if ("".equals(savedName))
				{
					savedName = originalName;
				}
				savedNames.addElement(savedName);
				// new Boolean(String) is true only for "true" in any letter case, so a missing
				// marker gives false.
				errorMarkers.addElement(new Boolean(errorMarker));
			} else if (lines[i].getName().equals("Link")) {
				String id = lines[i].getAttributeValueOrEmptyString("id");
				String path = lines[i].getAttributeValueOrEmptyString("path");
				String linkTargetPath = lines[i]
						.getAttributeValueOrEmptyString("target");

				linkIds.addElement(new BscwId(id));
				linkPaths.addElement(path);
				linkTargetPaths.addElement(linkTargetPath);
			} else if (lines[i].getName().equals("Folder")) {
				String id = lines[i].getAttributeValueOrEmptyString("id");
				String path = lines[i].getAttributeValueOrEmptyString("path");

				categoryIds.addElement(new BscwId(id));
				categoryPaths.addElement(path);
			} else {
				// Any other record name aborts the whole load. An empty line in the file also
				// lands here, because it parses to an empty name.
				throw new BriefcaseAssertionFailure(
						"unexpected format of _bcBaseState.log, found: "
								+ lines[i].getName());
			}
		}

		return true;
	}

	private Line[] parseLines(InputStream in) throws IOException {
		List result = new ArrayList();

		// The file is decoded as ISO-8859-1, and each text line becomes one Line in file order.
		BufferedReader rd = new BufferedReader(new InputStreamReader(in,
				"ISO-8859-1"));

		try {
			String line;

			while ((line = rd.readLine()) != null) {
				Line l = Line.parseLine(line);
				result.add(l);
			}
		} finally {
			rd.close();
		}
		return (Line[]) result.toArray(new Line[result.size()]);
	}

	static class Line {
		private String name;

		private List attributes = new ArrayList();

		static class Attribute {
			String name;

			String value;

			Attribute(String name, String value) {
				this.name = name;
				this.value = value;
			}

			public String getName() {
				return this.name;
			}

			public String getValue() {
				return this.value;
			}
		}

		public String toString() {
			return "name: " + name + " attributes: " + attributes.size();
		}

		/**
		 * The record name is the text before the first space, or the whole string if there is
		 * none. After it, spaces are skipped and each attribute must read name="value", or
		 * InternalError is thrown. For example, File id="7" path="a b" gives name File with id 7
		 * and path "a b": the value runs to the next quote, not to the next space. A value
		 * therefore cannot hold a raw quote; it is decoded by MangleUtil.fromXmlAttributeString.
		 */
		static Line parseLine(String string) {
			int parsePos = string.indexOf(' ');
			if (parsePos == -1) {
				parsePos = string.length();
			}
			Line line = new Line();
			line.name = string.substring(0, parsePos);

			int cndx = parsePos; // position of last whitespace;

			while (cndx != -1 && cndx < string.length()) {
				char c = string.charAt(cndx);

				if (c == ' ') {
					++cndx;
					continue;
				}

				int index = string.indexOf('=', cndx);
				
				// This requires a quote right after '=' and at least one more character after that
				// quote, so a line ending in a=" fails here.
				if (index == -1 || index +2 >= string.length() || string.charAt(index+1) != '"') {
					throw new InternalError("parse error");
				}
				
				int valueStart = index +2;
				int valueEnd = string.indexOf('"', valueStart);

				if (valueEnd == -1) {
					throw new InternalError("parse error");
				}

				// The attribute name is everything from the current position up to '=', so any
				// non-space text before '=' becomes part of the name.
				String attributeName = string.substring(cndx, index);
				
				String attributeValue = string.substring(valueStart, valueEnd);
				
				line.attributes.add(new Attribute(attributeName, MangleUtil
						.fromXmlAttributeString(attributeValue)));
				cndx = valueEnd + 1;
			}

			return line;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * The first attribute with the name wins. A missing attribute and an empty value both give
		 * "", so callers cannot tell them apart.
		 */
		public String getAttributeValueOrEmptyString(String attributeName) {
			Iterator i = attributes.iterator();

			while (i.hasNext()) {
				Attribute attribute = (Attribute) i.next();

				if (attribute.getName().equals(attributeName)) {
					return attribute.getValue();
				}
			}
			return "";
		}
	}
	
	/**
	 * Folders are registered before files and links. Each client timestamp is handed over as epoch
	 * milliseconds taken from its Date.
	 */
	public void writeTo(NewBaseState newBaseState) {
		for (int i = 0; i < this.categoryIds.size(); i++) {
			newBaseState.registerFolder(
					(String) this.categoryPaths.elementAt(i),
					(BscwId) this.categoryIds.elementAt(i), false);
		}

		for (int i = 0; i < this.ids.size(); i++) {
			newBaseState.registerFilePrim((BscwId) ids.elementAt(i),
					(String) names.elementAt(i),
					(String) savedNames.elementAt(i),
					(UtcTimeStamp) timeStampsServer.elementAt(i),
					(Boolean) errorMarkers.elementAt(i),
					((UtcTimeStamp) timeStampsClient.elementAt(i)).getDate()
							.getTime(), (String) paths.elementAt(i));
		}

		for (int i = 0; i < this.linkIds.size(); i++) {
			newBaseState.registerLinkPrim((BscwId) linkIds.elementAt(i),
					(String) linkPaths.elementAt(i),
					(String) linkTargetPaths.elementAt(i));
		}
	}

	/**
	 * An id found among folders, files and links is registered once per kind, up to three times.
	 * Each kind uses its first matching entry.
	 */
	public void copyToForId(BscwId id, NewBaseState newBaseState) {
		int i;
		
		i = this.categoryIds.indexOf(id);
		if (i >= 0) {
			newBaseState.registerFolder((String) categoryPaths.elementAt(i), (BscwId) this
					.categoryIds.elementAt(i), false);
		}
		
		i = this.ids.indexOf(id);
		if (i >= 0) {
			newBaseState.registerFilePrim((BscwId) ids.elementAt(i),
					(String) names.elementAt(i),
					(String) savedNames.elementAt(i),
					(UtcTimeStamp) timeStampsServer.elementAt(i),
					(Boolean) errorMarkers.elementAt(i),
					((UtcTimeStamp) timeStampsClient.elementAt(i)).getDate()
							.getTime(), (String) paths.elementAt(i));
		}
		
		i = this.linkIds.indexOf(id);
		if (i >= 0) {
			newBaseState.registerLinkPrim((BscwId) linkIds.elementAt(i),
					(String) linkPaths.elementAt(i),
					(String) linkTargetPaths.elementAt(i));
		}

	}

	/**
	 * For example, the default "1.0" yields 1.0; a non-numeric akVersion from the header makes
	 * parseDouble throw NumberFormatException.
	 */
	public double getAkVersion() {
		return Double.parseDouble(version);
	}
}
