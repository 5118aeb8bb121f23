package de.velledor.briefcase.util;

/**
 * Must return negative, zero or positive like Comparator; ArrayUtil's sort relies on it.
 */
public interface HypeComparator {
    public int compare(Object o1, Object o2);
}
