package com.torbetia.alexandrov.library.model;

/**
 * A footnote of the book. Notes are equal when their ids are, so new Note(id) finds one in a
 * list.
 */
public class Note {

  private String m_id;
  private CharSequence m_title;
  private CharSequence m_text;

  /**
   * Empty title and text: the object is meant only for lookups by id.
   */
  public Note(String id) {
    this(id, "", "");
  }

  public Note(String id, CharSequence title, CharSequence text) {
    m_id = id;
    m_title = title;
    m_text = text;
  }

  public String getId() {
    return m_id;
  }

  public CharSequence getTitle() {
    return m_title;
  }

  public CharSequence getText() {
    return m_text;
  }

  @Override
  public boolean equals(Object object) {
    // Only the id counts, and hashCode matches, so lookups work in lists, sets and maps. The id
    // must not be null.
    return object instanceof Note && m_id.equals(((Note)object).m_id);
  }

  @Override
  public int hashCode() {
    return m_id.hashCode();
  }

}
