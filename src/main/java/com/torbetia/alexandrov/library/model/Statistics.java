package com.torbetia.alexandrov.library.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Reading statistics of one user, keyed by nick; the anonymous user has the empty nick.
 */
@DatabaseTable(tableName = "statistics")
public class Statistics {
  public static final String COLUMN_NAME_NICK = "nick";
  public static final String COLUMN_NAME_READ_BOOKS = "read_books";
  public static final String COLUMN_NAME_READ_PAGES = "read_pages";
  public static final String COLUMN_NAME_READ_TIME = "read_time";

  /**
   * The nick is the primary key, so there is one row per user. It cannot be null, which is why the
   * anonymous user is "" and not null.
   */
  @DatabaseField(id = true, columnName = COLUMN_NAME_NICK, canBeNull = false)
  public String nick = "";
  @DatabaseField(columnName = COLUMN_NAME_READ_BOOKS, canBeNull = false)
  public int readBooks = 0;
  @DatabaseField(columnName = COLUMN_NAME_READ_PAGES, canBeNull = false)
  public int readPages = 0;
  /**
   * Seconds.
   */
  @DatabaseField(columnName = COLUMN_NAME_READ_TIME, canBeNull = false)
  public long readTime = 0;

  /**
   * ORMLite builds rows through this no-argument constructor.
   */
  public Statistics() {
  }

  public Statistics(String nick) {
    this.nick = nick;
  }

}
