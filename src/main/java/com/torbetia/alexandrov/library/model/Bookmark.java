package com.torbetia.alexandrov.library.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;

/**
 * A place in a book, given as a text offset, with a piece of text to show for it.
 */
@DatabaseTable(tableName = "bookmark")
public class Bookmark {
  public static final String COLUMN_NAME_BOOK_INFO = "book_info";
  public static final String COLUMN_NAME_OFFSET = "start_offset";
  public static final String COLUMN_NAME_TEXT = "text";

  /**
   * 0 until the row is created; ORMLite then generates the id.
   */
  @DatabaseField(generatedId = true, columnName = "_id")
  public int id = 0;
  /**
   * foreignAutoRefresh loads the whole BookInfo with each bookmark read, not just its id.
   */
  @DatabaseField(columnName = COLUMN_NAME_BOOK_INFO, canBeNull = false, foreign = true, foreignAutoRefresh = true)
  public BookInfo bookInfo;
  @DatabaseField(columnName = COLUMN_NAME_OFFSET, canBeNull = false)
  public int offset;
  @DatabaseField(columnName = COLUMN_NAME_TEXT, canBeNull = false)
  public String text = "";

  /**
   * Selection in the edit list; not stored.
   */
  private boolean m_checked = false;

  /**
   * ORMLite builds rows through this no-argument constructor.
   */
  public Bookmark() {
  }

  public Bookmark(BookInfo bookInfo, int offset, String text) {
    this.bookInfo = bookInfo;
    this.offset = offset;
    this.text = text;
  }

  public boolean isChecked() {
    return m_checked;
  }

  public void setChecked(boolean checked) {
    m_checked = checked;
  }

  /**
   * One "name: value" line per stored field. The book is given by id only, or "null" when unset.
   */
  public ArrayList<String> getDump() {
    ArrayList<String> dump = new ArrayList<String>();

    dump.add("id: " + String.valueOf(id));
    dump.add("bookInfo: " + (bookInfo != null ? bookInfo.id : "null"));
    dump.add("offset: " + String.valueOf(offset));
    dump.add("text: " + text);

    return dump;
  }

}
