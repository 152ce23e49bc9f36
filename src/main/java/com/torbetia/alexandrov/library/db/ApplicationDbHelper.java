package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDbHelper extends WrapperDbHelper {

    /**
     * The given application is the key; the stored row equal to it is returned.
     */
    public Application get(Application application) {
        return m_dbHelper.get(Application.class, application);
    }

    public void set(Application application) {
        m_dbHelper.set(Application.class, application);
    }

    public ApplicationArray getAll() {
        List<Application> applications = m_dbHelper.getAll(Application.class);
        // A null result becomes an empty ApplicationArray, so callers never get null.
        if (applications == null)
            applications = new ArrayList<>();
        return new ApplicationArray(applications);
    }
}
