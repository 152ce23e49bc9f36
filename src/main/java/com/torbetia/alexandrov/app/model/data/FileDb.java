package com.torbetia.alexandrov.app.model.data;

import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.Application;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The file database (catalogue JSON), read with Gson. Books and fanfics are keyed as the Firebase
 * entries are ("books15", "fan3"); a missing list reads as null.
 */
public class FileDb {
    /**
     * When the JSON has no version field, -1 stays, the same "nothing loaded" value the settings
     * use.
     */
    public int booksVersion = -1;
    public int fanficsVersion = -1;
    public HashMap<String, FirebaseBookInfo> books;
    public HashMap<String, FirebaseBookInfo> fanfics;
    public ArrayList<Application> applications;
    public ArrayList<Ad> ads;
}
