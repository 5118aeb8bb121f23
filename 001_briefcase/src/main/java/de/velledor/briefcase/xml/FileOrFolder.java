package de.velledor.briefcase.xml;

import de.velledor.briefcase.BscwId;

/**
 * A document or folder on the server: an object that lies in one or more containers.
 */
public class FileOrFolder extends Object {
    /**
     * The array passed in is kept and returned as is, so callers share it.
     */
    private Object[] containers;

    public FileOrFolder(BscwId id, Object[] containers) {
        // The package's Object, not java.lang.Object.
        super(id);
        this.containers = containers;
    }

    /** The folders the object lies in; the first one is where new versions are uploaded. */
    public Object[] getContainers() {
        return containers;
    }
}
