package com.dalmenex.hereapp.apimodels;

/**
 * Login credentials and profile flags; every string field starts empty, never null.
 */
public class LoginData {

    public String User="";
    public String Pass = "";
    /**
     * Single-letter code for the login type; the default is E.
     */
    public String UserType = "E";//  E : Email
    // F : Facebook
    // G : Google Plus
    // T : Twitter
    public String SocialId = "";
    public String Nominativo = "";

    public String ScadenzaPassword = "19000101";
    public boolean SempreGratis  = false;


}
