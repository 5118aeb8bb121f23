/*
 * Reads an input stream to its end into an output stream, a byte array or a string. The byte-array
 * and string forms build on pipe, so the input is closed whenever they are used.
 */
package de.velledor.briefcase.util;

import de.velledor.briefcase.BriefcaseInternalError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * some convenience methods for streams
 */
public class StreamUtil {
  private static int bufferSize=65536;

  public static boolean pipeCarefullyInVisualAge=false;


  /**
   * copies in to out and closes in; out is left open for the caller
   */
  public static void pipe(InputStream in, OutputStream out) {
    try {
      // One buffer of bufferSize bytes is reused for every read, and only the len bytes actually
      // read are written.
      byte[] buffer=new byte[bufferSize];

      int len;

      try {
        while ((len = in.read(buffer)) != -1) {
          out.write(buffer, 0, len);
        }
      }
      finally {
        // Closing in finally releases the input even when a read or write fails; that exception
        // still reaches the outer catch and is wrapped.
        in.close();
      }
    }
    catch(Exception e) {
      throw new BriefcaseInternalError("error in pipe",e);
    }
  }

  /*
   *  converts inputstream to byte array
   */
  public static byte[] streamToByteArray(InputStream s) {
    try {
      ByteArrayOutputStream b=new ByteArrayOutputStream();
      pipe(s,b);
      b.close();
      return b.toByteArray();
    }
    catch(Exception e) {
      Log.log("error converting stream to byte array");
      throw new BriefcaseInternalError("error converting stream to byte array",e);
    }
  }

  public static String streamToString(InputStream s) {
    // Bytes are decoded with the platform default charset, so non-ASCII text can come out
    // differently on another machine.
    return new String(StreamUtil.streamToByteArray(s));
  }



}
