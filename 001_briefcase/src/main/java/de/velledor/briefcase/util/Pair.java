package de.velledor.briefcase.util;

/**
 * Two values kept together, e.g. the name and value of a POST parameter.
 */
public class Pair {
    /**
     * Both fields are public and untyped; callers cast first and second.
     */
    public Object first;
    public Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
