package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.model.data.Ad;

import java.util.ArrayList;
import java.util.List;

public class AdDbHelper extends WrapperDbHelper {

    public void set(Ad ad) {
        m_dbHelper.set(Ad.class, ad);
    }

    public boolean delete(Ad ad) {
        return m_dbHelper.delete(Ad.class, ad);
    }

    public ArrayList<Ad> getAll() {
        List<Ad> ads = m_dbHelper.getAll(Ad.class);
        if (ads == null)
            ads = new ArrayList<>();
        // Always a new list, and an empty one when the helper returns null.
        return new ArrayList<>(ads);
    }
}
