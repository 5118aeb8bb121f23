package de.velledor.briefcase.sync;

/**
 * The sorting order is depth first.
 *
 */
public interface FolderLaterChange extends FolderChange {
}
