/*
 * Runs JavaScript in the browser page that hosts an applet, through the JSObject bridge: the
 * applet overload resolves the page's window via getWindow and passes it to the JSObject overload.
 */
package de.velledor.briefcase.util;

import de.velledor.briefcase.BriefcaseInternalError;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class JavaScriptUtil {
  
  public static Object eval(Applet applet, String expression) {
    return eval(JavaScriptUtil.getWindow(applet), expression);
  }

  public static Object eval(JSObject window, String expression) {

    try{
      Log.log("executing javascript from java: "+expression+" ...");
      Object result = window.eval(expression);
      Log.log("... done");
      return result;
    }catch(Exception e) {
      throw new BriefcaseInternalError("error running JavaScript"+expression, e);
    }
  }

  public static JSObject getWindow(Applet applet) {
    try{
      return JSObject.getWindow(applet);
    }catch(Exception e) {
      throw new BriefcaseInternalError("", e, applet);
    }
  }
  
}
