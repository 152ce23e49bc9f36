package com.torbetia.alexandrov.library.utils;

import com.google.gson.Gson;

/**
 * One Gson instance shared by the whole app.
 */
public class SingletonGson {
    private static Gson m_instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    synchronized public static Gson getInstance() {
        if (m_instance == null) {
            m_instance = new Gson();
        }

        return m_instance;
    }
}
