/*
 * Holds one user's identity (name, id, client folder, language) and three optional kinds of
 * credentials. These are an authentication string, a POST field pair and a cookie pair. Setters
 * fill the credentials after construction, and the has-methods report whether both halves of a
 * pair are set. BscwPoster reads the POST pair to add it as a form field.
 */
package de.velledor.briefcase;

import java.io.File;

/**
 * This class describes a user.
 */
public class User {
    private String name;
    private BscwId id;
    private File pathOnClient;
    private String language;
    /**
     * All credentials start as null until set, so they are absent by default.
     */
    private String authString = null;

    private String postAuthKey = null;
    private String postAuthVal = null;

    private String cookieAuthKey = null;
    private String cookieAuthVal = null;


    public User(String name, BscwId id, File pathOnClient, String language) {
        this.name = name;
        this.id = id;
        this.pathOnClient = pathOnClient;
        this.language = language;
    }

    public BscwId getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public File getPathOnClient() {
        return this.pathOnClient;
    }

    public String getAuthentication() {
        return authString;
    }

    public void setAuthentication(String authString) {
        this.authString = authString;
    }

    //----------------------------------------------------------------------------
    public String getPostAuthKey() {
        return this.postAuthKey;
    }
    //----------------------------------------------------------------------------
    public void setPostAuthKey(String key) {
        this.postAuthKey = key;
    }

    //----------------------------------------------------------------------------
    public String getPostAuthVal() {
        return this.postAuthVal;
    }
    //----------------------------------------------------------------------------
    public void setPostAuthVal(String val) {
        this.postAuthVal = val;
    }
    
    //----------------------------------------------------------------------------
    public void setCookieAuthKey(String key)  {
        this.cookieAuthKey = key;
    }
    //----------------------------------------------------------------------------
    public String getCookieAuthKey()  {
        return this.cookieAuthKey;
    }

    //----------------------------------------------------------------------------
    public String getCookieAuthVal()  {
        return this.cookieAuthVal;
    }
    //----------------------------------------------------------------------------
    public void setCookieAuthVal(String val)  {
        this.cookieAuthVal = val;
    }
    //----------------------------------------------------------------------------
	public boolean hasCookieAuthentication() {
        // A pair counts only when both key and value are non-null; a value set with no key is
        // treated as absent.
        return     cookieAuthVal  != null
                && cookieAuthKey != null;

    }

    //----------------------------------------------------------------------------
	public boolean hasPostAuthentication() {
		// When true, BscwPoster sends the key and value as one more text form field on each post.
		return     postAuthVal  != null
                && postAuthKey != null;
    }

    //----------------------------------------------------------------------------
    public String toString() {
        // Produces the name in angle brackets, '#' and the id, then the language in parentheses.
        // Null fields appear as "null".
        return "<" + name + "> #" + id + " (" + language + ")";
    }

}
