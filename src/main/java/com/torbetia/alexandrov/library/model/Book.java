/*
 * A persisted book record linking book info, the layout parameters used for pagination, and the
 * page list. Pages are begin/end character offsets into the in-memory text, which is not stored
 * along with the notes. Offsets are mapped to page numbers, and page numbers to text slices or to
 * a start offset kept in the book info. A table of contents is built from the content marks among
 * the book info's text marks. It can be cut off at the end of the last paginated page.
 */
package com.torbetia.alexandrov.library.model;

import android.text.Spanned;
import android.text.SpannedString;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;

/**
 * Only fields annotated with DatabaseField are stored. m_text and m_notes are not, so a loaded
 * book starts with empty text and no notes until they are set.
 */
@DatabaseTable(tableName = "book")
public class Book {
  public static final String COLUMN_NAME_BOOK_VIEW_PARAMS = "book_view_params";
  public static final String COLUMN_NAME_BOOK_INFO = "book_info";
  public static final String COLUMN_NAME_PAGES = "pages";

  /**
   * Stays 0 until the database assigns an id on insert.
   */
  @DatabaseField(generatedId = true, columnName = "_id")
  public int m_id = 0;
  @DatabaseField(columnName = COLUMN_NAME_BOOK_INFO, canBeNull = false, foreign = true)
  public BookInfo m_bookInfo;
  @DatabaseField(columnName = COLUMN_NAME_BOOK_VIEW_PARAMS, canBeNull = false, foreign = true)
  public BookViewParams m_bookViewParams;
  /**
   * The whole page list is stored as one Java-serialized value, so each Page goes through its own
   * writeObject and readObject.
   */
  @DatabaseField(columnName = COLUMN_NAME_PAGES, canBeNull = false, dataType = DataType.SERIALIZABLE)
  public PageArray m_pages;

  private Spanned m_text = new SpannedString("");
  private ArrayList<Note> m_notes = new ArrayList<Note>();

  public Book() {
    m_bookInfo = new BookInfo();
    m_bookViewParams = new BookViewParams();
    m_pages = new PageArray();
  }

  public Book(BookInfo bookInfo) {
    m_bookInfo = bookInfo;
    // View params are left null here, but the column is not nullable, so they must be set before
    // the book is saved.
    m_bookViewParams = null;
    m_pages = new PageArray();
  }

  public Book(BookInfo bookInfo, BookViewParams bookViewParams) {
    m_bookInfo = bookInfo;
    m_bookViewParams = bookViewParams;
    m_pages = new PageArray();
  }

  public Book(BookInfo bookInfo, BookViewParams bookViewParams, PageArray pages) {
    m_bookInfo = bookInfo;
    m_bookViewParams = bookViewParams;
    m_pages = pages;
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // 'Book' properties access methods
  //
  // ///////////////////////////////////////////////////////////////////////////

  public Integer getId() {
    return m_id;
  }

  public BookInfo getBookInfo() {
    return m_bookInfo;
  }

  public void setBookInfo(BookInfo bookInfo) {
    m_bookInfo = bookInfo;
  }

  public BookViewParams getBookViewParams() {
    return m_bookViewParams;
  }

  public void setBookViewParams(BookViewParams bookViewParams) {
    m_bookViewParams = bookViewParams;
  }

  public TextMarkArray getTextMarks() {
    return m_bookInfo.textMarks;
  }

  public void setTextMarks(TextMarkArray textMarks) {
    m_bookInfo.textMarks = textMarks;
  }

  /**
   * Marks are taken in list order. With onlyReadMarks the loop stops at the first content mark at
   * or past the end of the last page, which relies on marks being sorted by offset. For example,
   * if the last page ends at 5000, marks at 100, 3000 and 5200 give the first two. With no pages
   * the limit stays -1, so any mark with offset 0 or more ends the loop and the list is empty.
   */
  public TextMarkArray getContents(boolean onlyReadMarks) {
    TextMarkArray contents = new TextMarkArray();

    if (m_bookInfo.textMarks != null) {
      int lastReadOffset = -1;
      int n_pages = m_pages.size();

      if (n_pages > 0) {
        // A null last page is only logged, which leaves the limit at -1.
        if (m_pages.get(n_pages - 1) != null) {
          lastReadOffset = m_pages.get(n_pages - 1).e;
        }
        else {
          Log.d(getClass().getName(), "NON FATAL - Null Page in get contents");
        }
      }

      for (TextMark i: m_bookInfo.textMarks) {
        if (i instanceof ContentMark) {
          if (onlyReadMarks && i.getOffset() >= lastReadOffset) break;
          contents.add(i);
        }
      }
    }

    return contents;
  }

  public Spanned getText() {
    return m_text;
  }

  public void setText(Spanned text) {
    m_text = text;
  }

  public ArrayList<Note> getNotes() {
    return m_notes;
  }

  public void setNotes(ArrayList<Note> notes) {
    m_notes = notes;
  }

  public Note getNote(String noteId) {
    Note note = null;

    // indexOf compares against a Note built from the id, so the match depends on how Note.equals
    // compares notes.
    int noteIndex = m_notes.indexOf(new Note(noteId));

    if (noteIndex >= 0) {
      note = m_notes.get(noteIndex);
    }

    return note;
  }

  public void addPages(PageArray pages) {
    // Appends to the existing pages, so pagination can be added in batches.
    m_pages.addAll(pages);
  }

  public void clearPages() {
    m_pages.clear();
  }

  public int getPagesCount() {
    return m_pages.size();
  }

  public int getPageNumber(TextMark textMark) {
    return getPageNumber(textMark.getOffset());
  }

  /**
   * A negative offset gives -1. A negative result from the page lookup is turned into page 0.
   */
  public int getPageNumber(int offset) {
    int pageNumber = -1;

    if (offset >= 0) {
      pageNumber = m_pages.getPageNumber(offset);

      if (pageNumber < 0) {
        pageNumber = 0;
      }
    }

    return pageNumber;
  }

  public Spanned getPageText(int pageNumber) {
    if (pageNumber >= 0 && pageNumber < m_pages.size()) {
      // Can still be null for a valid page number when that page ends past the current text
      // length.
      return m_pages.get(pageNumber).getText(m_text);
    }
    else {
      return null;
    }
  }

  public int getStartOffset() {
    return m_bookInfo.startOffset;
  }

  public void setStartOffset(int startOffset) {
    m_bookInfo.startOffset = startOffset;
  }

  public void setStartPageNumber(int pageNumber) {
    // An out-of-range page number sets -1; otherwise the page's begin offset is used. For example,
    // page 3 starting at 12000 sets startOffset to 12000.
    if (pageNumber < 0 || pageNumber >= m_pages.size())
      m_bookInfo.startOffset = -1;
    else
      m_bookInfo.startOffset = m_pages.get(pageNumber).b;
  }

  /**
   * One "name: value" line per field. The view params' id is read, so the view params must be
   * non-null here.
   */
  public ArrayList<String> getDump() {
    ArrayList<String> dump = new ArrayList<String>();

    dump.add("m_id: " + String.valueOf(m_id));
    dump.add("m_bookInfo: " + m_bookInfo.title);
    dump.add("m_bookViewParams: " + String.valueOf(m_bookViewParams.m_id));
    dump.add("m_pages: " + String.valueOf(m_pages.size()));

    return dump;
  }

}
