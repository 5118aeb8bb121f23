package de.velledor.client.exceptions;

import org.apache.xmlrpc.XmlRpcException;

/**
 * An error of the sync client, shown to the user by ErrorWindow. Errors of server calls carry the
 * XmlRpcException in their causes.
 */
public class ClientException extends Exception {

	/** seriousness of an error the applet cannot go on after */
	public static boolean CRITICAL = true;

	/**
	 * Either CRITICAL or false; getSeriousness hands it back unchanged.
	 */
	private boolean seriousness;

	public ClientException(String msg, Throwable cause, boolean seriousness) {
		super(msg, cause);
		this.seriousness = seriousness;
	}

	public boolean getSeriousness() {
		return seriousness;
	}

	/**
	 * @return the code of the first XML-RPC fault among the causes (see
	 *         XmlRpcErrorCodeTranslation), 0 when there is none
	 */
	public int getXmlRpcFaultCode() {
		// Walks the whole cause chain, so a fault wrapped in other exceptions is still found; the
		// outermost one wins.
		for (Throwable t = getCause(); t != null; t = t.getCause()) {
			if (t instanceof XmlRpcException) {
				return ((XmlRpcException) t).code;
			}
		}
		return 0;
	}
}
