/*
 * Turns an XML-RPC error code into a user-facing message by matching the integer against a fixed
 * set of codes and looking up the matching key through Messages. Nothing is cached or shared; each
 * call does a single switch and a single Messages lookup, so the wording can change in the message
 * resources without touching this code.
 */
package de.velledor.syncapplet.util;

import de.velledor.syncapplet.resource.Messages;

/**
 * Holds no state and has only a static method, so callers use it without creating an instance.
 */
public class XmlRpcErrorCodeTranslation {

	/**
	 * Returns the localized message for an XML-RPC error code.
	 */
	public static String getErrorMessage(int code) {
		// Codes must match a case exactly; gaps in the numbering, such as 10002 or 10100, are not
		// listed and go to the default branch.
		switch (code) {
			case 10000:
				return Messages.getString("XmlRpcErrorCodeTranslation.noSuchMethod");  //$NON-NLS-1$
			case 10001:
				return Messages.getString("XmlRpcErrorCodeTranslation.badNumberOfParameters");  //$NON-NLS-1$
			case 10003:
				return Messages.getString("XmlRpcErrorCodeTranslation.missingOrNullParameterValue");  //$NON-NLS-1$
			case 10004:
				return Messages.getString("XmlRpcErrorCodeTranslation.noHandlerSpecified");  //$NON-NLS-1$
			case 10005:
				return Messages.getString("XmlRpcErrorCodeTranslation.noSuchHandler");  //$NON-NLS-1$
			case 10010:
				return Messages.getString("XmlRpcErrorCodeTranslation.internalError");  //$NON-NLS-1$
			case 10011:
				return Messages.getString("XmlRpcErrorCodeTranslation.cannotCommitRequest");  //$NON-NLS-1$
			case 10101:
				return Messages.getString("XmlRpcErrorCodeTranslation.badObjectId");  //$NON-NLS-1$
			case 10102:
				return Messages.getString("XmlRpcErrorCodeTranslation.badUserIds");  //$NON-NLS-1$
			case 10103:
				return Messages.getString("XmlRpcErrorCodeTranslation.objectIsNot");  //$NON-NLS-1$
			case 10104:
				return Messages.getString("XmlRpcErrorCodeTranslation.badParameter");  //$NON-NLS-1$
			case 10105:
				return Messages.getString("XmlRpcErrorCodeTranslation.badMetaData");  //$NON-NLS-1$
			case 10200:
				return Messages.getString("XmlRpcErrorCodeTranslation.noPermission");  //$NON-NLS-1$
			case 15100:
				return Messages.getString("XmlRpcErrorCodeTranslation.badMailAddress");  //$NON-NLS-1$
			case 15101:
				return Messages.getString("XmlRpcErrorCodeTranslation.invalidMailAddress");  //$NON-NLS-1$
			case 15102:
				return Messages.getString("XmlRpcErrorCodeTranslation.badUserName");  //$NON-NLS-1$
			case 15103:
				return Messages.getString("XmlRpcErrorCodeTranslation.badPassword");  //$NON-NLS-1$
			case 19000:
				return Messages.getString("XmlRpcErrorCodeTranslation.unregisteredServiceId");  //$NON-NLS-1$
			case 19001:
				return Messages.getString("XmlRpcErrorCodeTranslation.serviceIDAlreadyRegistered");  //$NON-NLS-1$
			case 19002:
				return Messages.getString("XmlRpcErrorCodeTranslation.noSubscriptionForServiceID");  //$NON-NLS-1$
			// Any code without a case, including zero or negative values, gets the generic
			// unknown-error text, so every input still ends in a Messages lookup.
			default:
				return Messages.getString("XmlRpcErrorCodeTranslation.unknownError");  //$NON-NLS-1$
		}
	}
}
