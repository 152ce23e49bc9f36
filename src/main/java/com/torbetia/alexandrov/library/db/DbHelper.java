/*
 * Base SQLite helper built on OrmLite that creates the app's tables, rebuilds or migrates them on
 * a version change, and offers generic DAO-based get, set, delete and query methods keyed by
 * entity class. onCreate makes seven tables. onUpgrade runs the overridable upgrade step between
 * optional listener callbacks, and the default upgrade drops those seven tables and recreates them
 * empty, discarding stored rows. Each data method catches SQLException, prints the stack trace and
 * returns a fallback (null, false or a list) instead of throwing. Subclasses supply the database
 * name and version through the constructor, and the file name through getDbFileName.
 */
package com.torbetia.alexandrov.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.Statistics;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.model.migrate.taggenre.BookInfoTagGenre;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DbHelper extends OrmLiteSqliteOpenHelper {

	protected DbHelper(Context context, String databaseName, int databaseVersion) {
		// The null argument is the SQLite cursor factory, so default cursors are used.
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, BookInfo.class);
			TableUtils.createTable(connectionSource, BookViewParams.class);
			TableUtils.createTable(connectionSource, Book.class);
            TableUtils.createTable(connectionSource, Bookmark.class);
            TableUtils.createTable(connectionSource, Application.class);
            TableUtils.createTable(connectionSource, Ad.class);
            TableUtils.createTable(connectionSource, Statistics.class);
			
		} catch (SQLException e) {
			// A failure is only logged, so once one createTable throws, the tables after it in the
			// list are not created.
			e.printStackTrace();
		}
	}

    /**
     * Set through setDbHelperListener; it has to be in place before the database is opened on a
     * newer version, or onUpgrade reports nothing.
     */
    protected IDbHelperListener m_listener = null;

    // BEFORE implementing new "onUpgrade" method do not forget check upgrade method below
    @Override
    public final void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // onUpgrade is final, so the listener callbacks always surround the upgrade; subclasses
        // change the steps by overriding upgrade.
        if (m_listener != null)
            m_listener.onUpgradeStart(oldVersion, newVersion);
        upgrade(database, connectionSource, oldVersion, newVersion);
        if (m_listener != null)
            m_listener.onUpgradeEnd();
    }

    public void setDbHelperListener(IDbHelperListener listener) { m_listener = listener; }

    /**
     * The default upgrade ignores both version numbers and rebuilds the schema from scratch. The
     * true flag in dropTable ignores errors, such as a table that does not exist yet.
     */
    protected void upgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Bookmark.class, true);
            TableUtils.dropTable(connectionSource, Book.class, true);
            TableUtils.dropTable(connectionSource, BookViewParams.class, true);
            TableUtils.dropTable(connectionSource, BookInfo.class, true);
            TableUtils.dropTable(connectionSource, Application.class, true);
            TableUtils.dropTable(connectionSource, Ad.class, true);
            TableUtils.dropTable(connectionSource, Statistics.class, true);
            // The tables are recreated empty by the same code that builds a new database.
            onCreate(database, connectionSource);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every row through the BookInfoTagGenre mapping and converts each with migrate(). It
     * then drops that table, creates the BookInfo table and writes the converted rows. The rows
     * are held in memory before the drop, because dropping first would lose them. A null read
     * yields an empty list to write.
     */
    protected void migrateTagGenre(SQLiteDatabase database, ConnectionSource connectionSource) {
        BookInfoArray books_info = new BookInfoArray();
        List<BookInfoTagGenre> books_info_tg = getAll(BookInfoTagGenre.class);
        if (books_info_tg != null) {
            for (BookInfoTagGenre book_info_tg : books_info_tg) {
                books_info.add(book_info_tg.migrate());
            }
        }

        try {
            TableUtils.dropTable(connectionSource, BookInfoTagGenre.class, true);
            TableUtils.createTable(connectionSource, BookInfo.class);
            // setAll clears the BookInfo table before inserting, so any rows already there are
            // replaced.
            setAll(BookInfo.class, books_info);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds only the Statistics table; other tables and their rows are left as they are.
     */
    protected void migrateStatistics(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Statistics.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected <T> T get(Class<T> clazz, T obj) {
		T item = null;
		try {
			Dao<T, ?> dao = getDao(clazz);
			// queryForSameId looks the row up by the id field of obj and gives null when no row
			// has that id; a database error also leaves null.
			item = dao.queryForSameId(obj);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return item;
	}

    protected <T> void set(Class<T> clazz, T obj) {
		try {
			Dao<T, ?> dao = getDao(clazz);
			// createOrUpdate inserts the object when its id is not in the table, and updates the
			// existing row otherwise.
			dao.createOrUpdate(obj);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    protected <T> boolean delete(Class<T> clazz, T obj) {
        int entries_deleted = 0;
        try {
            Dao<T, ?> dao = getDao(clazz);
            entries_deleted = dao.delete(obj);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Success means exactly one row was removed; zero rows or an exception gives false.
        if (entries_deleted == 1)
            return true;
        else
            return false;
    }

    protected <T> List<T> getAll(Class<T> clazz) {
		List<T> items = null;
		try {
			Dao<T, ?> dao = getDao(clazz);
			// On a DAO or query failure this returns null rather than an empty list, which is why
			// callers check for null.
			items = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return items;
	}

    /**
     * Each map entry becomes an equality test, and the tests are ANDed together; an empty map or
     * any failure yields an empty list, never null.
     */
    protected <T> List<T> getAll(Class<T> clazz, Map<String, Object> args) {
        List<T> items = new ArrayList<>();
        CloseableIterator<T> iterator = null;
        try {
            Dao<T, ?> dao = getDao(clazz);
            QueryBuilder<T, ?> query_builder = dao.queryBuilder();
            Where<T, ?> where = query_builder.where();
            for (Map.Entry<String, Object> arg : args.entrySet()) {
                where.eq(arg.getKey(), arg.getValue());
            }
            // where.and(n) combines the last n clauses; a single entry leaves one eq clause that
            // needs no combining. For example, a map with font_name and font_size gives two eq
            // clauses joined into one AND.
            if (args.size() > 1)
                where.and(args.size());
            // The iterator holds an open database cursor, so the finally block closes it even when
            // reading fails part way.
            iterator = dao.iterator(query_builder.prepare());
            while (iterator.hasNext()) {
                items.add(iterator.next());
            }
        } catch (SQLException|IllegalStateException e) {
            e.printStackTrace();
        }
        finally {
            if (iterator != null)
                iterator.closeQuietly();
        }
        return items;
    }

    /**
     * Applies the same equality filter as getAll(clazz, args), then one ORDER BY per orderFields
     * entry, where true means ascending. Entries apply in the map's iteration order, so the first
     * entry iterated is the primary sort key.
     */
    protected <T> List<T> getAllOrdered(Class<T> clazz, Map<String, Object> args, Map<String, Boolean> orderFields) {
        List<T> items = null;
        try {
            Dao<T, ?> dao = getDao(clazz);
            QueryBuilder<T, ?> query_builder = dao.queryBuilder();
            Where<T, ?> where = query_builder.where();
            for (Map.Entry<String, Object> arg : args.entrySet()) {
                where.eq(arg.getKey(), arg.getValue());
            }
            if (args.size() > 1)
                where.and(args.size());
            for (Map.Entry<String, Boolean> order : orderFields.entrySet()) {
                query_builder.orderBy(order.getKey(), order.getValue());
            }
            items = query_builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A failed query leaves items null, and it is replaced by an empty list here.
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    protected <T> void setAll(Class<T> clazz, List<T> items) {
		try {
			Dao<T, ?> dao = getDao(clazz);
			// Clearing first makes this a full replacement of the table's contents; if an insert
			// fails midway, the table keeps only the items inserted before it.
			TableUtils.clearTable(getConnectionSource(), clazz);
			for (T item : items) {
				dao.create(item);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    public abstract String getDbFileName();

    /**
     * Logs each BookInfo, BookViewParams, Book and Bookmark row under the DBH tag. Each row gets a
     * header line with its index, followed by its getDump() lines indented by two spaces.
     */
    public static <T extends DbHelper> void printDump(T dbHelper) {
        List<BookInfo> books_info = dbHelper.getAll(BookInfo.class);
        for (int i = 0; i < books_info.size(); i++) {
            BookInfo obj = books_info.get(i);
            print(String.format("BookInfo %d:", i));
            for (String dump_str : obj.getDump()) {
                print("  " + dump_str);
            }
        }

        List<BookViewParams> books_vp = dbHelper.getAll(BookViewParams.class);
        for (int i = 0; i < books_vp.size(); i++) {
            BookViewParams obj = books_vp.get(i);
            print(String.format("BookViewParams %d:", i));
            for (String dump_str : obj.getDump()) {
                print("  " + dump_str);
            }
        }

        List<Book> books_b = dbHelper.getAll(Book.class);
        for (int i = 0; i < books_b.size(); i++) {
            Book obj = books_b.get(i);
            print(String.format("Book %d:", i));
            for (String dump_str : obj.getDump()) {
                print("  " + dump_str);
            }
        }

        List<Bookmark> bookmarks_b = dbHelper.getAll(Bookmark.class);
        for (int i = 0; i < bookmarks_b.size(); i++) {
            Bookmark obj = bookmarks_b.get(i);
            print(String.format("Bookmark %d:", i));
            for (String dump_str : obj.getDump()) {
                print("  " + dump_str);
            }
        }
    }

    private static void print(String msg) {
        Log.i("DBH", msg);
    }

    /**
     * Callbacks fired by onUpgrade right before and right after upgrade runs, with the old and new
     * version numbers passed to the first one.
     */
    public static interface IDbHelperListener {
        public void onUpgradeStart(int oldVersion, int newVersion);
        public void onUpgradeEnd();
    }
}
