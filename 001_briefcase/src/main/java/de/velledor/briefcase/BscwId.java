/*
 * Integer identifier whose equality and hash code depend only on the value, so equal ids find the
 * same entry when used as Hashtable keys.
 */
package de.velledor.briefcase;

public class BscwId {

    private int id;

    public BscwId(int id) {
        this.id = id;
    }

    /*
     * Creates an id from a string containing an integer value.
     */
    public BscwId(String id) {
        // Throws NumberFormatException when the text is not a decimal integer.
        this.id = Integer.parseInt(id);
    }

    public int getValue() {
        return id;
    }

    public boolean equals(Object o) {
        if (o instanceof BscwId) {
            return this.getValue() == ((BscwId) o).getValue();
        } else return false;
    }

    public int hashCode() {
        return id;
    }

    public String toString() {
        return id + "";
    }
}
