package com.torbetia.alexandrov.library.api.model;

/**
 * Gson fills the fields by name, and a missing id stays 0.
 */
public class User {
    public long id;
    public String name;
    public String nick;
    public String avatarUrl;
}
