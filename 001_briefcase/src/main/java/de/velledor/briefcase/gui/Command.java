package de.velledor.briefcase.gui;

/**
 * Each constant holds a message key for its label and the file name of its icon.
 */
public enum Command{
	
	LOCAL ("command.sync_down", "sync_down.gif"),
	REMOTE("command.sync_up", "sync_up.gif"),
	ALL("command.sync_down_and_up", "sync_down_and_up.gif"),
	SKIP ("command.sync_noaction", "sync_skip.gif"),
	INFO ("command.info", "case_info.gif");
	
	/**
	 * This is a message key, not display text; callers resolve it through Messages.
	 */
	private final String name;
	private final String icon;
	
	private Command(String name, String icon) {
		this.name = name;
		this.icon = icon;
	}
	
	/**
	 * Returns the icon of the command
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}
	
	/**
	 * Returns the name of the command
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
}
