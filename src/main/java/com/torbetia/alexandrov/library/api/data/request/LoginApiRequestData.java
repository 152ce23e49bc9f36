package com.torbetia.alexandrov.library.api.data.request;

/**
 * Body of POST login; Gson writes the field names as the JSON keys.
 */
public class LoginApiRequestData {
    public String email;
    public String password;
}
