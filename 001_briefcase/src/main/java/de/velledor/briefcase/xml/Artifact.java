package de.velledor.briefcase.xml;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BscwId;
import de.velledor.briefcase.sync.Synchronizer;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A document or folder below the briefcase, as one <artifact> element of the server's listing
 * describes it (see GetContainerResponse for the format).
 */
public class Artifact extends FileOrFolder {
    public String name;
    private String virtualResourceName;
    private boolean container;
    private String type;
    private long size;
    private String md5;
    private String modified;
    private String lastVersion;
    private boolean versioned;
    private ArrayList<String> actions;
    private ArrayList<String> desiredVersions;

    public Artifact(Element e) {
        // Object in this package is the package's own class, not java.lang.Object.
        super(new BscwId(e.getAttribute("id")), containers(e.getAttribute("containers")));
        name = e.getAttribute("name");
        virtualResourceName = e.getAttribute("vrn");
        container = "true".equals(e.getAttribute("container"));
        type = e.getAttribute("type");
        // An empty size attribute gives 0; any other non-numeric text throws
        // NumberFormatException.
        size = e.getAttribute("size").length() == 0 ? 0 : Long.parseLong(e.getAttribute("size"));
        md5 = e.getAttribute("md5");
        modified = e.getAttribute("modified");
        lastVersion = e.getAttribute("lastversion");
        versioned = "true".equals(e.getAttribute("versioned"));
        actions = list(e.getAttribute("actions"));
        desiredVersions = list(e.getAttribute("versions"));
    }

    /**
     * Trims, splits on runs of whitespace and drops empty parts. For example, " get  replace "
     * gives [get, replace], and "" gives an empty list.
     */
    private static ArrayList<String> list(String spaceSeparated) {
        ArrayList<String> answer = new ArrayList<String>();
        for (String s : spaceSeparated.trim().split("\\s+")) {
            if (s.length() > 0) {
                answer.add(s);
            }
        }
        return answer;
    }

    /**
     * An object with an empty containers attribute gets a zero-length array.
     */
    private static Object[] containers(String ids) {
        ArrayList<String> list = list(ids);
        Object[] answer = new Object[list.size()];
        for (int i = 0; i < answer.length; i++) {
            // The package's Object, wrapping only the id.
            answer[i] = new Object(new BscwId(list.get(i)));
        }
        return answer;
    }

    /** The object's name on the server. */
    public String getName() {
        return name;
    }

    /** The name the object has on disk (one path component). */
    public String getVirtualResourceName() {
        return virtualResourceName;
    }

    /** True for a folder, false for a document. */
    public boolean isContainer() {
        return container;
    }

    /** The first of the object's local paths. */
    public String getPrimaryPath(Briefcase briefcase) {
        // Index 0 of the paths Synchronizer gives for this id.
        return Synchronizer.getTargetPaths(briefcase, getId())[0];
    }

    public boolean containsAction(String action) {
        return actions.contains(action);
    }

    /**
     * The briefcase argument is not read; the value comes from the listing.
     */
    public boolean isVersioned(Briefcase briefcase) {
        return versioned;
    }

    /** The MIME type. */
    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    /** Lowercase hex MD5 of the content. */
    public String getMD5String() {
        return md5;
    }

    /** UTC time of the last change, yyyyMMdd'T'HH:mm:ss'Z'; "" when not known. */
    public String getModified() {
        return modified;
    }

    /** The current version ("" when unversioned). */
    public String getLastVersion() {
        return lastVersion;
    }

    /** The versions (strings, oldest first) wanted as local version copies. */
    public ArrayList getDesiredVersions() {
        return desiredVersions;
    }

    public String toString() {
        return getId() + " " + name;
    }
}
