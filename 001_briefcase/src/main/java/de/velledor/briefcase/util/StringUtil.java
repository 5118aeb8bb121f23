package de.velledor.briefcase.util;

import java.util.Vector;

/**
 * some java String utilities
 */

public class StringUtil {

  /**
   * returns String s with the last i characters dropped (chopped off)
   * we use this instead of s.substring(0,s.length()-i) as this fails gracefully
   * (on index out of bounds)
   */
  public static String dropLast(int i,String s) {
    // Asking to drop more characters than exist gives "" instead of an exception.
    if(i<=s.length())
      return s.substring(0,s.length()-i);
    else
      return "";
  }

  /**
   * Checks the characters in the order of ofWhat and returns the first one found as a
   * one-character string, or null.
   */
  public static String containsWhichOf(String search, String ofWhat) {
    char[] c=ofWhat.toCharArray();
    for(int i=0;i<c.length;i++) {
      if( search.indexOf(c[i])>-1) {
        return new String(new char[]{c[i]});
      }
    }
    return null;
  }
  
  /**
   * same as java.lang.String.indexOf, but returns ALL indeces
   */
  public static int[] getAllIndeces(String where, String pattern) {
    int[] ret = new int[0];
    
    for(int i=0;i < where.length(); i++) {
      if(where.startsWith(pattern, i)) {
				int[] catc = new int[ret.length+1];
				for(int k=0;k<ret.length;k++) {
	  			catc[k] = ret[k];
				}
				catc[ret.length] = i;
				ret = catc;
      }
    }
    return ret;
  }
  
  
  

  public static String[] getTrimmedWordsSeparatedBy(char c,String s) {
    String[] tmp=getWordsSeparatedBy(c,s);
    for(int i=0;i<tmp.length;i++)
      tmp[i]=tmp[i].trim();
    return tmp;
  }

	/**
	 * splits s at every occurrence of c; empty words are skipped
	 */
  public static String[] getWordsSeparatedBy(char c,String s) {
    Vector v=new Vector();
    int i=0;
    // Adjacent separators give no empty words, so "a,,b" gives {"a","b"}.
    while(i<s.length()) {
      StringBuffer currentWord=new StringBuffer();
      while(i<s.length() && s.charAt(i)!=c)
        currentWord.append(s.charAt(i++));
      if(currentWord.length()!=0)
        v.addElement(currentWord.toString());
      if(i<s.length() && s.charAt(i)==c)
        i++; //skip separator
    }
    return (String[])ArrayUtil.fromVector(String.class,v);
  }

  /**
   * @return new string in which all occurences of replaceMe are replaced with replaceWithMe
   */
  public static String replace(String replaceMe, String replaceWithMe, String s) {
    StringBuffer buff=new StringBuffer();
    int p=s.indexOf(replaceMe);
    while(  p!= -1) {
      buff.append(s.substring(0,p));
      s=s.substring(p+replaceMe.length());
      buff.append(replaceWithMe);
      p=s.indexOf(replaceMe);
    }
    buff.append(s);
    return buff.toString();
  }

  /**
   * replaces all %1,%2,... (one based) with the strings in the array
   * replacement words without a matching placeholder are appended in []-brackets, separated by commas
   */
  public static String replacePercentPlaceholders(String toReplace, String[] replaceWord) {
    String ret=toReplace;
    String toAppend="";
    // from the highest placeholder down, so that "%1" never meets the start of "%10"
    for(int i=replaceWord.length-1;i>=0;i--) {
      if(ret.indexOf("%"+(i+1))>=0)
        ret=StringUtil.replace(("%"+(i+1)),replaceWord[i],ret);
      else {
        if(!toAppend.equals(""))
          toAppend=", "+toAppend;
        toAppend=replaceWord[i]+toAppend;
      }
    }
    if(! toAppend.equals(""))
      ret=ret+" ["+toAppend+"]";
    return ret;
  }

  /**
   * produces a String consisting of the given character repeated count times
   */
  public static String replicate( int count, char c )
  {
    StringBuffer buff = new StringBuffer();
    for( int i = 0; i < count; i++ )
      buff.append( c );
    return buff.toString();
  }
}
