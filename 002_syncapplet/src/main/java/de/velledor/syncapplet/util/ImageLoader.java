package de.velledor.syncapplet.util;

import de.velledor.client.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * This class loads an image from "sourceURL" and creates a tempfile.
 * It returns the file by calling load(). 
 */
public class ImageLoader {
	String sourceUrl = null;
	
	
	public ImageLoader(String sourceUrl) {
		super();
		this.sourceUrl = sourceUrl;
	}
	
	/**
	 * Loads the image into a tempfile and returns it.
	 * @return tempfile
	 */
	public File load(){
		File f = null;
		try {
			// A null suffix gives the default ".tmp" extension. The file is not marked
			// deleteOnExit.
			f = File.createTempFile("image", null);
			loadImage(f.getAbsolutePath());
		}
		catch (Exception e){
			Log.log(ImageLoader.class.getSimpleName(), "couldnt load image: "+e.toString());
			return null;
		}
		return f;
	}
	
	private void loadImage(String path) throws IOException {
		InputStream is = (new URL(sourceUrl)).openStream();
		OutputStream os = new FileOutputStream(path);

		byte[] b = new byte[2048];
		int length;

		try {
			// read returns -1 only at end of stream. A 0-byte read simply loops again.
			while ((length = is.read(b)) != -1) {
				os.write(b, 0, length);
			}
		} finally {
			// These closes run also when reading or writing failed.
			is.close();
			os.close();
		}
	}
	
	
}
