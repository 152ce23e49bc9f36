package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.model.Statistics;

public class StatisticsDbHelper extends WrapperDbHelper {

    /**
     * The stored statistics for the key's nick; the key itself when none are stored, so never
     * null.
     */
    public Statistics get(Statistics statistics) {
        Statistics stored = m_dbHelper.get(Statistics.class, statistics);
        // With nothing stored, callers get their own key object back and can fill it and set it.
        return stored != null ? stored : statistics;
    }

    public void set(Statistics statistics) {
        m_dbHelper.set(Statistics.class, statistics);
    }
}
