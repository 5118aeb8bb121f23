package de.velledor.syncapplet.userinterface.resource;

import de.velledor.client.util.Log;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads all the Icons needed.
 */
public class Icons {
	
	/**
	 * Loads Icon as ImageObject from JAR file resources.
	 * @param IMG_URL name of the image in the JAR file. Use relative path. Example: "icons/icon1.jpg"
	 * @return returns ImageIcon if successful, null otherwise
	 */
	public static ImageIcon getIconByName(String IMG_URL){
		// Class.getResource resolves a name without a leading slash relative to this class's
		// package, so the image is looked up beside Icons in the JAR.
		URL url = Icons.class.getResource(IMG_URL);
		if (url != null){
			
			return new ImageIcon(url);
		}
		else {
			// A missing image is only logged; callers get null and must cope with a label that has
			// no icon.
			Log.log(Icons.class.getName(), "error loading " + IMG_URL);
			return null;
		}
	}
}
