package com.torbetia.alexandrov.library.api.data.request;

/**
 * Body of POST register; the field names are the JSON keys.
 */
public class RegisterApiRequestData {
    public String email;
    public String password;
    public String name;
    public String nick;
}
