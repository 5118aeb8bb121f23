package de.velledor.client.objects;

import java.util.Date;

/**
 * An object of the groupware server as the sync applet sees it: its id, name, last modification
 * and the user's rights on it.
 */
public abstract class BSCWArtifact {

	private String identifier;
	private String name;
	private Date lastModified;
	/**
	 * Both rights are allowed until setRights narrows them, so an object read without rights
	 * counts as editable and cuttable.
	 */
	private boolean mayEdit = true;
	private boolean mayCut = true;

	/**
	 * Name comes first and the identifier second, the reverse of the field order.
	 */
	protected BSCWArtifact(String name, String identifier) {
		this.name = name;
		this.identifier = identifier;
	}

	/** @return the server id; null only for an object not yet on the server */
	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** @return the server's modification stamp (milliseconds kept) */
	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public boolean mayEdit() {
		return mayEdit;
	}

	public boolean mayCut() {
		return mayCut;
	}

	public void setRights(boolean mayEdit, boolean mayCut) {
		this.mayEdit = mayEdit;
		this.mayCut = mayCut;
	}

	public String toString() {
		// The stamp is printed as epoch milliseconds so that differences below a second show; an
		// unset stamp prints as null.
		return getClass().getSimpleName() + "[id=" + identifier + ", name=" + name + ", modified="
				+ (lastModified == null ? null : lastModified.getTime()) + ", mayEdit=" + mayEdit
				+ ", mayCut=" + mayCut + "]";
	}
}
