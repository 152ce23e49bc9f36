package com.torbetia.alexandrov.library.model;

import java.io.Serializable;

/**
 * A place in the book text, given as a character offset; a page starts at each mark.
 */
public abstract class TextMark implements Serializable {

  /**
   * Marks are stored Java-serialized in the text marks column, so changing this id makes stored
   * marks unreadable.
   */
  private static final long serialVersionUID = 1L;

  protected int m_offset;

  protected TextMark(int offset) {
    m_offset = offset;
  }

  public int getOffset() {
    return m_offset;
  }

}
