package de.velledor.briefcase.xml;

import de.velledor.briefcase.BscwId;

/**
 * An object on the server, known by its id (e.g. a container of an artifact).
 */
public class Object {
    private BscwId id;

    public Object(BscwId id) {
        this.id = id;
    }

    public BscwId getId() {
        return id;
    }
}
