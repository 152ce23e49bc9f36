/*
 * Supplies the book-specific or fanfic-specific hooks for a base task that builds a BookInfoArray,
 * with m_fanfics choosing the Firebase node, settings keys, helper query and key marker. Entries
 * come either from the engine's file database through loadFromFile or from Firebase snapshots
 * through createObject. Both routes end in createBookInfo, which copies the raw fields and derives
 * a numeric index and id from the entry key. Database versions are read from the stored app_info
 * object and written back under a separate settings key for each flag.
 */
package com.torbetia.alexandrov.app.data.task;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.app.model.data.FirebaseBookInfo;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.data.task.BookInfoArrayDownloadTask;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.HashMap;
import java.util.Map;

public class AppBookInfoArrayDownloadTask extends BookInfoArrayDownloadTask
{

    /**
     * Marker that splits an entry key into an optional leading prefix and the numeric part after
     * it; "fan" differs from the "fanfics" node name.
     */
    private final static String DB_ENTRY_KEY_BOOK = "books";
    private final static String DB_ENTRY_KEY_FANFIC = "fan";

    public AppBookInfoArrayDownloadTask(AppDataEngine engine, DataTaskData data, boolean fanfics)
    {
        super(engine, data, fanfics);
    }

    @Override
    public boolean isNetworkRequired()
    {
        return super.isNetworkRequired();
    }

    @Override
    protected boolean isDownloadNecessary()
    {
        // The engine decides freshness separately for books and fanfics, so each flag is checked
        // on its own.
        return AppDataEngine.isBookInfosDownloadNecessary(m_fanfics);
    }

    @Override
    protected BookInfoArray loadFromFile()
    {
        FileDb fileDb = AppDataEngine.getFileDb();
        // Returns null when the engine has no file database, rather than an empty array.
        if (fileDb != null) return createFromFileDb(fileDb);
        return null;
    }

    @Override
    protected DatabaseReference getFirebaseReference()
    {
        if (m_fanfics) return FirebaseDatabase.getInstance().getReference("fanfics");
        return FirebaseDatabase.getInstance().getReference("books");
    }

    @Override
    protected int getLoadingDbVersion()
    {
        SettingsManager settings = (SettingsManager) AppApplication.getInstance().getSettingsManager();
        // The version comes from the app_info object that the file database task seeds; -1 is
        // returned when no app_info is stored.
        AppInfo appInfo = settings.getObject("app_info", AppInfo.class);
        if (appInfo != null)
        {
            if (m_fanfics) return appInfo.dbVersion.fanfics;
            else return appInfo.dbVersion.books;
        }

        return -1;
    }

    @Override
    protected void saveLoadedDbVersion(int version)
    {
        SettingsManager settings = (SettingsManager) AppApplication.getInstance().getSettingsManager();
        // The version goes under db_version_fanfics or db_version_books, not into the app_info
        // object.
        if (m_fanfics) settings.set("db_version_fanfics", version);
        else settings.set("db_version_books", version);
    }

    @Override
    protected BookInfoArray getAll()
    {
        if (m_fanfics) return m_bookInfoDbHelper.getAllFanfics();
        return m_bookInfoDbHelper.getAllBooks();
    }

    @Override
    protected BookInfo createObject(DataSnapshot snapshot)
    {
        // The Firebase class mapping fills FirebaseBookInfo through its no-arg constructor and
        // public fields; the snapshot key is passed on because the index is derived from it.
        FirebaseBookInfo fbBookInfo = snapshot.getValue(FirebaseBookInfo.class);
        return createBookInfo(snapshot.getKey(), fbBookInfo);
    }

    private BookInfo createBookInfo(String key, FirebaseBookInfo fbBookInfo)
    {
        BookInfo bookInfo = new BookInfo();

        bookInfo.title = fbBookInfo.title;
        bookInfo.authors = fbBookInfo.author;
        bookInfo.series = fbBookInfo.series;
        bookInfo.cycle = fbBookInfo.group;
        bookInfo.cycleNumber = fbBookInfo.number;
        bookInfo.description = fbBookInfo.desc;
        bookInfo.urlCover = fbBookInfo.cover;
        bookInfo.urlText = fbBookInfo.url;
        // Flags start as Fanfic or none, and Gold is added on top when the entry's gold value is
        // nonzero.
        bookInfo.flags = m_fanfics ? BookInfo.Flags.Fanfic.toInt() : BookInfo.Flags.none.toInt();

        if (fbBookInfo.gold != 0)
        {
            bookInfo.flags = BookInfo.Flags.Gold.set(bookInfo.flags);
        }

        String keyMarker = m_fanfics ? DB_ENTRY_KEY_FANFIC : DB_ENTRY_KEY_BOOK;
        // With books, the key "2books15" has its marker at position 1, so the prefix is "2"
        // (multiplier 2000) and the tail "15" gives index 2015 and id "b2015"; "books7" has an
        // empty prefix and gives index 7.
        int keyMarkerIndex = key.indexOf(keyMarker);
        if (keyMarkerIndex >= 0)
        {
            String startNumber = key.substring(0, keyMarkerIndex);

            int multiplier = 0;
            if (!TextUtils.isEmpty(startNumber))
            {
                // Only the first character of the prefix counts, so "12books3" gives 1000 + 3 =
                // 1003.
                multiplier = 1000 * Character.getNumericValue(startNumber.charAt(0));
            }

            String index = key.substring(keyMarkerIndex + keyMarker.length());

            try
            {
                bookInfo.index = multiplier + Integer.parseInt(index);
            }
            catch (NumberFormatException exception)
            {
                // A non-numeric tail only logs the error and leaves the index unchanged; a key
                // without the marker also leaves it unchanged.
                exception.printStackTrace();
            }
        }

        // The id is always built from whatever index ends up set, so entries whose key did not
        // parse share an id based on BookInfo's initial index.
        bookInfo.id = (m_fanfics ? "f" : "b") + Integer.toString(bookInfo.index);

        return bookInfo;
    }

    private BookInfoArray createFromFileDb(FileDb fileDb)
    {
        BookInfoArray bookInfos = new BookInfoArray();

        // A missing map gives an empty array; HashMap iteration means the result is not in key
        // order.
        HashMap<String, FirebaseBookInfo> list = m_fanfics ? fileDb.fanfics : fileDb.books;
        if (list != null)
        {
            for (Map.Entry<String, FirebaseBookInfo> entry : list.entrySet())
            {
                bookInfos.add(createBookInfo(entry.getKey(), entry.getValue()));
            }
        }

        return bookInfos;
    }

    /**
     * Logs likely duplicate pairs, meaning keys whose first characters differ, where one title
     * contains the other and the authors are equal, ignoring case. For example, "1books5" "Dune"
     * and "2books9" "Dune Messiah" by the same author are logged.
     */
    private void logDuplicates(HashMap<String, FirebaseBookInfo> list)
    {
        for (Map.Entry<String, FirebaseBookInfo> entry : list.entrySet())
        {
            String key = entry.getKey();
            FirebaseBookInfo book = entry.getValue();

            boolean nextBook = false;

            for (Map.Entry<String, FirebaseBookInfo> second : list.entrySet())
            {
                if (!nextBook)
                {
                    // The inner loop only compares entries after the outer key in the same
                    // iteration order, so each unordered pair is checked once; this relies on both
                    // loops walking the unmodified map in the same order.
                    if (second.getKey().equals(key)) nextBook = true;
                }
                else
                {
                    FirebaseBookInfo book2 = second.getValue();
                    if (!key.substring(0, 1).equals(second.getKey().substring(0, 1)))
                    {
                        if ((book.title.toLowerCase().contains(book2.title.toLowerCase()) || book2.title.toLowerCase().contains(book.title.toLowerCase()))
                                && book.author.toLowerCase().equals(book2.author.toLowerCase()))
                        {
                            Log.d("Double", key + " = " + second.getKey());
                            Log.d("Double", "  " + book.title);
                            Log.d("Double", "  " + book.author);
                        }
                    }
                }
            }
        }
    }

}
