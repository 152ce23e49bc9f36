/*
 * Holds the layout under which a book was paginated: font name, font size, page width and page
 * height. It is stored in its own table and can be passed through a Parcel. equals, hashCode and
 * the comparator compare only these four values and ignore the generated id. isEqual checks the
 * same values against a ViewParams. The Parcel writer and the private Parcel constructor must keep
 * the same field order.
 */
package com.torbetia.alexandrov.library.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Comparator;

@DatabaseTable(tableName = "book_view_params")
public class BookViewParams implements Parcelable {
  public static final String COLUMN_NAME_FONT_SIZE = "font_size";
  public static final String COLUMN_NAME_FONT_NAME = "font_name";
  public static final String COLUMN_NAME_PAGE_WIDTH = "page_width";
  public static final String COLUMN_NAME_PAGE_HEIGHT = "page_height";

  /**
   * Orders by font name, then font size, width and height, and moves to the next field only on a
   * tie. Font names must be non-null. Each numeric step takes the sign of the difference; for
   * example, sizes 14.5 and 16 give signum(-1.5) = -1.0, which rounds to -1.
   */
  public static final Comparator<BookViewParams> comparator = new Comparator<BookViewParams>() {

    @Override
    public int compare(BookViewParams p1, BookViewParams p2) {
      int result = p1.m_fontName.compareTo(p2.m_fontName);

      if (result == 0)    result = Math.round(Math.signum(p1.m_fontSize - p2.m_fontSize));
      if (result == 0)    result = Math.round(Math.signum(p1.m_pageWidth - p2.m_pageWidth));
      if (result == 0)    result = Math.round(Math.signum(p1.m_pageHeight - p2.m_pageHeight));

      return result;
    }

  };

  // ///////////////////////////////////////////////////////////////////////////
  //
  // 'BookViewParams' private fields
  //
  // ///////////////////////////////////////////////////////////////////////////

  @DatabaseField(generatedId = true, columnName = "_id")
  protected int m_id = 0;
  @DatabaseField(columnName = COLUMN_NAME_FONT_NAME, canBeNull = false)
  public String m_fontName;
  @DatabaseField(columnName = COLUMN_NAME_FONT_SIZE, canBeNull = false)
  public float m_fontSize;
  @DatabaseField(columnName = COLUMN_NAME_PAGE_WIDTH, canBeNull = false)
  public int m_pageWidth;
  @DatabaseField(columnName = COLUMN_NAME_PAGE_HEIGHT, canBeNull = false)
  public int m_pageHeight;

  /**
   * Empty name and zero sizes, which equals and isEqual treat as ordinary values.
   */
  public BookViewParams() {
    m_fontName = "";
    m_fontSize = 0;
    m_pageWidth = 0;
    m_pageHeight = 0;
  }

  /**
   * Copies a ViewParams layout, whose width and height fields are named m_width and m_height.
   */
  public BookViewParams(ViewParams viewParams) {
    m_fontName = viewParams.m_fontName;
    m_fontSize = viewParams.m_fontSize;
    m_pageWidth = viewParams.m_width;
    m_pageHeight = viewParams.m_height;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof BookViewParams) {
      BookViewParams viewParams = (BookViewParams)object;

      // The id is left out, so two rows with the same layout are equal. Font sizes are compared
      // exactly with ==.
      return (m_fontName.equals(viewParams.m_fontName) &&
          (m_fontSize == viewParams.m_fontSize) &&
          (m_pageWidth == viewParams.m_pageWidth) &&
          (m_pageHeight == viewParams.m_pageHeight));
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Each number is hashed through its string form, so a font size of 14.0 hashes as "14.0". The
    // long sum is truncated to int at the end.
    long hashcode = 0;

    if (m_fontName != null) {
      hashcode = hashcode * 31 + m_fontName.hashCode();
      hashcode = hashcode * 31 + String.valueOf(m_fontSize).hashCode();
      hashcode = hashcode * 31 + String.valueOf(m_pageWidth).hashCode();
      hashcode = hashcode * 31 + String.valueOf(m_pageHeight).hashCode();
    }
    else {
      Log.d(getClass().getName(), "NON FATAL - Null m_font_name in hashCode");
    }

    return (int)hashcode;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written in the order id, name, size, width, height; the Parcel constructor reads in that
    // same order, so a change to one needs the same change in the other.
    dest.writeInt(m_id);
    dest.writeString(m_fontName);
    dest.writeFloat(m_fontSize);
    dest.writeInt(m_pageWidth);
    dest.writeInt(m_pageHeight);
  }

  public static final Parcelable.Creator<BookViewParams> CREATOR = new Parcelable.Creator<BookViewParams>() {

    @Override
    public BookViewParams createFromParcel(Parcel in) {
      return new BookViewParams(in);
    }

    @Override
    public BookViewParams[] newArray(int size) {
      return new BookViewParams[size];
    }

  };

  private BookViewParams(Parcel in) {
    this.m_id = in.readInt();
    this.m_fontName = in.readString();
    this.m_fontSize = in.readFloat();
    this.m_pageWidth = in.readInt();
    this.m_pageHeight = in.readInt();
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // 'BookViewParams' properties access methods
  //
  // ///////////////////////////////////////////////////////////////////////////

  public Integer getId() {
    return m_id;
  }

  /**
   * Copies only the other object's id, so this object then refers to that object's row.
   */
  public void setId(BookViewParams viewParams) {
    m_id = viewParams.m_id;
  }

  /**
   * False when the font name is null; otherwise the same four values that equals uses are compared
   * against the ViewParams fields.
   */
  public boolean isEqual(ViewParams viewParams) {
    if (m_fontName == null) {
      Log.d(getClass().getName(), "NON FATAL - Null m_font_name in isEqual");

      return false;
    }

    return (m_pageWidth == viewParams.m_width &&
          m_pageHeight == viewParams.m_height &&
          m_fontName.equals(viewParams.m_fontName) &&
          m_fontSize == viewParams.m_fontSize);
  }

  public ArrayList<String> getDump() {
    ArrayList<String> dump = new ArrayList<String>();

    dump.add("m_id: " + String.valueOf(m_id));
    dump.add("m_fontName: " + m_fontName);
    dump.add("m_fontSize: " + String.valueOf(m_fontSize));
    dump.add("m_pageWidth: " + String.valueOf(m_pageWidth));
    dump.add("m_pageHeight: " + String.valueOf(m_pageHeight));

    return dump;
  }

}
