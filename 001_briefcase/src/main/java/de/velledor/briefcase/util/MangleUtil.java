package de.velledor.briefcase.util;

import de.velledor.briefcase.BriefcaseAssertionFailure;

//class only contains static methods
public class MangleUtil {

  /**
   * Expects 0 to 15; 10 to 15 map to 'A' to 'F', so 11 gives "B".
   */
  public static String digitSmaller16ToHex(int digit) {
    if(digit<10) {
      return digit + "";
    }
    return (char)('A' + digit-10) + "";
  }

  /**
   * Returns two uppercase hex digits, e.g. 'é' (233) gives 14*16+9, so "E9"; anything above 255
   * throws.
   */
  public static String charToHex(char c) {
    if(c>255)
      throw new BriefcaseAssertionFailure("can only handle 8 bits");
    int charLeft=(int)c/16;
    int charRight=(int)c-(16*charLeft);
    Log.log("->"+c+" "+(int) c+" "+charLeft+ " "+charRight + "   " + digitSmaller16ToHex(charLeft)+ "   " + digitSmaller16ToHex(charRight));
    return digitSmaller16ToHex(charLeft) +  digitSmaller16ToHex(charRight);
  }

  /**
   * Letters, digits, space, '-', '\\', '/' and ':' pass through, everything else becomes a decimal
   * entity, so "a&b" gives "a&#38;b"; null gives "".
   */
  public static String toXmlAttributeString(String s) {
    if(s==null)
      return "";
    StringBuffer buff=new StringBuffer();
    for(int i=0;i<s.length();i++) {
      char c=s.charAt(i);
      if( (c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || (c==' ') ||
          (c=='-') || (c=='\\') || (c=='/') || c==':' ) {
        buff.append(s.charAt(i));
      }
      else {
        buff.append("&#"+(int)c+";");
      }
    }
    return buff.toString();
  }

  /**
   * Reverses toXmlAttributeString for decimal entities only; named entities such as "&amp;" and a
   * '&' without a following ';' throw InternalError.
   */
  public static String fromXmlAttributeString(String s) {
    StringBuffer buff=new StringBuffer();
    int i=0;
    int length=s.length();
    while(i<length) {
      char curr=s.charAt(i);
      if(curr=='&') {
        i++;
        // Requires at least one character after '#', so a trailing "&#" is a parse error.
        if( (i+1)<length && s.charAt(i)=='#') {
          int semicolon=s.indexOf(';',i);
          if(semicolon!=-1) {
            // The decimal code is cut to a char, so values above 65535 wrap.
            char c=(char)Integer.parseInt(s.substring(i+1,semicolon));
            buff.append(c);
            i=semicolon+1;
          }
          else
            throw new InternalError("parse error");
        }
        else
          throw new InternalError("parse error");
      }
      else {
        buff.append(curr);
        i++;
      }
    }
    return buff.toString();
  }

  /**
   * keeps letters, digits and a few special characters and umlauts,
   * all other characters are converted to "_"; trailing dots are removed
   */

  public static String mangleDocumentNameToFileName(String s) {
    StringBuffer buff=new StringBuffer();
    for(int i=0;i<s.length();i++) {
      char c=s.charAt(i);
      if(c>='a'&&c<='z')
        buff.append(c);
      else if(c>='A'&&c<='Z')
        buff.append( c);
      else if( c>='0'&& c<='9')
        buff.append(c);
      else if( "!~§$%#´`()[]{}'äöüßÄÖÜ-.,_= ".indexOf(c)!= -1)
        buff.append(c);
      else
        buff.append( "_");

    }
    String ret=buff.toString();
    //strip trailing dots
    while(ret.endsWith(".")) {
      ret=StringUtil.dropLast(1, ret);
    }
    return ret;
  }

  /**
   * Only characters above 255 become numeric entities, so Latin-1 characters are kept as they are.
   */
  public static String textToHtml(String s) {
    StringBuffer result=new StringBuffer();
    for(int i=0;i<s.length();i++) {

      if(s.startsWith("\"",i)) {
        result.append("&quot;");
      }
      else if(s.startsWith("&",i)) {
        result.append("&amp;");
      }
      else if(s.startsWith("<",i)) {
        result.append("&lt;");
      }
      else if(s.startsWith(">",i)) {
        result.append("&gt;");
      }
	    else if(s.charAt(i)>255) {
	      result.append("&#"+(int)s.charAt(i)+";");
	    }
      else
        result.append(s.charAt(i));
    }
    return result.toString();
  }


	public static String textToXml(String s) {
	    StringBuffer result=new StringBuffer();
	    for(int i=0;i<s.length();i++) {

	      if(s.startsWith("\"",i)) {
	        result.append("&quot;");
	      }
	      else if(s.startsWith("&",i)) {
	        result.append("&amp;");
	      }
	      else if(s.startsWith("<",i)) {
	        result.append("&lt;");
	      }
	      else if(s.startsWith(">",i)) {
	        result.append("&gt;");
	      }
	    //characters above 0x7F are escaped as numeric entities
		    else if(s.charAt(i)>127) {
		      result.append("&#"+(int)s.charAt(i)+";");
		    }
	      else
	        result.append(s.charAt(i));
	    }
	    return result.toString();
	  }


  /**
   * escapes newlines, backslashes and quotes for use in javascript; carriage returns are dropped
   */
  public static String toJavaScript(String s) {
    StringBuffer buff=new StringBuffer();
    for(int i=0;i<s.length();i++) {
      char currentChar=s.charAt(i);
      if(currentChar=='\n')
        buff.append("\\n");
      else if(currentChar=='\r')
        buff.append("");
      else if(currentChar=='\\')
        buff.append("\\\\");
        else if(currentChar=='\'')
        buff.append("\\'");
        else if(currentChar=='\"')
        buff.append("\\\"");
      else
        buff.append(currentChar);
    }
    return buff.toString();
  }

  /**
   * escapes backslashes, line breaks and quotes for use in a javascript string constant
   */
  public static String toJavaScriptStringConstant(String s) {
    // Backslashes must be doubled first, otherwise the backslashes added by the later replacements
    // would be doubled again.
    s = StringUtil.replace( "\\","\\\\", s);
    s = StringUtil.replace( "\n","\\n", s);
    s = StringUtil.replace( "\r","\\r", s);
    s = StringUtil.replace( "\'","\\\'", s);
    s = StringUtil.replace( "\"","\\\"", s);
    return s;
  }



  /**
   * makes a string usable as a windows file name
   */
  public static String toLegalWindowsFilename(String s) {
      /**
       * replace forbidden characters with underscores
       */
      String what = StringUtil.containsWhichOf(s, "\\*:?/<>|\"");
      // Each pass replaces every occurrence of one forbidden character, and the loop ends once
      // none is left.
      while(what != null)
      {
        int idx = s.indexOf(what);
        String toReplace =  s.substring(idx, idx + 1);
        s = StringUtil.replace( toReplace, "_", s);
        what = StringUtil.containsWhichOf(s, "\\*:?/<>|\"");
      }
      /**
       * prefix reserved DOS device names
       */
      String sLower = s.toLowerCase();
      // Only the exact names are prefixed; "con.txt" and "com10" stay unchanged.
      if(sLower.equals("con") || sLower.equals("nul") || sLower.matches("lpt[0-9]") || sLower.matches("com[0-9]"))
        s = "_"+s;
      /**
       * trim and strip leading and trailing dots
       */
      s = s.trim();
      while(s.length() > 0 && ( s.startsWith(".")))
        s = s.substring(1);
      while(s.length() > 0 && ( s.endsWith(".")))
        s = s.substring(0,s.length()-1);

      return s;
    }




  /*
   * escapes characters of 0x80 and above as %XX; charToHex only handles 8 bit characters
    */
  public static String toUrl(String s) {
    // Characters below 128 are copied unchanged, including spaces and '%'.
    if(s==null)
      return null;
    StringBuffer result=new StringBuffer();
    for(int i=0;i<s.length();i++) {
      char c=s.charAt(i);
      // Characters above 255 make charToHex throw.
      if(c>=128)
        result.append("%"+charToHex(c));
      else {
        result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * encodes a string for use as an url parameter:
   * line feeds become %0D%0A, carriage returns are dropped,
   * reserved and non printable characters are escaped as %xx
   */
  public static String toUrlParameter(String s) {
    // Bytes come from the platform default charset, so the output depends on it.
    byte[] b = s.getBytes();
    StringBuffer result=new StringBuffer();
    for(int i=0;i<b.length;i++) {
      char c=(char)b[i];
      if(c=='\n')
      {
        // A lone line feed is turned into CRLF, and carriage returns are dropped below, so "\r\n"
        // gives a single %0D%0A.
        result.append("%0D%0A");
        continue;
      }
      if(c=='\r')
      {
        continue;
      }
      //Euro Symbol
      if(b[i] == 128  || b[i] == 8364)
      {
        result.append("%BF");
        continue;
      }
      // Bytes of 127 and above are negative, so they fail b[i]<127 only through the c checks; in
      // practice they fall through to escaping.
      if( (b[i]<127 &&b[i]>15 && c!=' ' && c!='<' && c!='>' && c!='"' && c!='#'
            && c!='%' && c!='{'&& c!='}'&& c!='|'&& c!='\\'&& c!='^'&& c!='~'&& c!='['&& c!=']'
            && c!='`' && c!='/' &&  c!=';' &&  c!='?' &&  c!='$' && c!='&' && c!='=' && c!='+') )
        result.append(c);
      else {
        // OR-ing 0x100 forces three hex digits, so the last two keep a leading zero, e.g. 10 gives
        // "10a", then "%0a".
        String hex=Integer.toHexString(0x100 | (b[i] & 0xff));
        result.append("%"+hex.substring(hex.length()-2));
      }
    }
    return result.toString();
  }

  /**
   * encodes the string as UTF-8 bytes and reads them back with the default charset
   */
  public static String toUnicodeString(String s) {
    // Each UTF-16 char is encoded separately, so a surrogate pair becomes two 3-byte sequences,
    // not one 4-byte sequence.
    char[] chars=s.toCharArray();
    int[] codes=new int[chars.length];
    for(int j=0;j<chars.length;j++)
      codes[j]=(int)chars[j];
    byte[] b=unicode_encode(codes);
    // The bytes are decoded with the default charset, so the result is only unchanged text where
    // that charset is UTF-8.
    return new String(b);
  }

  /**
   * converts a int Array to a binary array, encoded as UTF-8
   */
  private static byte[] unicode_encode(int[] in) {
    // The first pass sizes the array exactly; both passes must use the same thresholds.
    int out_len=0;
    for(int i=0;i<in.length;i++) {
      if(in[i]<128) {out_len++;}
      else if(in[i]<2048) {out_len+=2;}
      else if(in[i]<65536) {out_len+=3;}
      else {out_len+=4;}
    }
    byte[] out=new byte[out_len];
    int out_pos=0;
    for(int i=0;i<in.length;i++) {
      if(in[i]<128) {out[out_pos++]=(byte)(in[i]);}
      else if(in[i]<2048) {
        // Two bytes carry 11 bits, e.g. 228 gives 0xC3 0xA4.
        out[out_pos++]=(byte)((in[i]>>6)|0xC0);
        out[out_pos++]=(byte)((in[i]&0x3f)|0x80);
      }
      else if(in[i]<65536) {
        out[out_pos++]=(byte)((in[i]>>12)|0xE0);
        out[out_pos++]=(byte)(((in[i]>>6)&0x3f)|0x80);
        out[out_pos++]=(byte)((in[i]&0x3f)|0x80);
      }
      else {
        out[out_pos++]=(byte)((in[i]>>18)|0xF0);
        out[out_pos++]=(byte)(((in[i]>>12)&0x3f)|0x80);
        out[out_pos++]=(byte)(((in[i]>>6)&0x3f)|0x80);
        out[out_pos++]=(byte)((in[i]&0x3f)|0x80);
      }
    }
    return out;
  }





}
