package de.velledor.briefcase.util;

import java.net.MalformedURLException;
import java.net.URL;

public class HtmlUtil {
  
  public static int getIndexOfUrlEnd(int idx, String text) {
    
    int endIdx = idx;
    
    // Scans to whitespace, '<', '&' or the first '/'.
    for (; endIdx < text.length() && (!Character.isWhitespace(text.charAt(endIdx)) && text.charAt(endIdx) != '<' && text.charAt(endIdx) != '&') && text.charAt(endIdx) != '/'; endIdx++);

    if (endIdx < text.length()) {
      // After a '/', the scan first skips to the next '.', then continues to the next terminator;
      // with no '.' the whole rest of the text is taken.
      if (text.charAt(endIdx) == '/') {

        for (;endIdx < text.length() && (text.charAt(endIdx) != '.') ; endIdx++);
        //check if we're on the end of the String
        if (endIdx == text.length()) {
          return endIdx;
        }

        //from the point we found a '.', move on until we find white space or a charater which is not a valid one
        for (;endIdx < text.length() && (!Character.isWhitespace(text.charAt(endIdx)) && text.charAt(endIdx) != '<' && text.charAt(endIdx) != '&'); endIdx++);
      }
    }

    return endIdx;
  }
  
  public static boolean isLocalUrl(String url) {
    // Anything not starting with "http" or "/" counts as local, including other schemes.
    return !url.startsWith("http") && !url.startsWith("/");
  }
  
  /** transform a full url to a server relative url
   * 
   * @param url entire url  (for instance http://server.example/bscw.cgi/1234/foo.txt)
   * @return url relative to the server url  (for instance /bscw.cgi/1234/foo.txt)
   */
  public static String toServerRelativeUrl(String url) throws MalformedURLException {
    String result = "";
    
    URL urlObject = new URL(url);
    
    String host = urlObject.getHost();
    
    // Relies on the first occurrence of the host text being the host itself; the two characters
    // before it are cut with the scheme kept, e.g. "http:" + "/bscw.cgi/1234".
    int beginOfHost = url.indexOf(host);
    // -1 if the url has no port
    int port = urlObject.getPort();
    if (port > -1) {
      // Also drops the ':' and port digits, e.g. ":8080" is five characters.
      result = url.substring(0, beginOfHost - 2) + url.substring(beginOfHost + host.length() + ("" + port).length() + 1, url.length());
    } else {
      result = url.substring(0, beginOfHost - 2) + url.substring(beginOfHost + host.length(), url.length());
    }
    return result;
    
  }
  
}
