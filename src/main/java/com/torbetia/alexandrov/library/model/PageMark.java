package com.torbetia.alexandrov.library.model;

/**
 * A forced page break that is not a table of contents entry.
 */
public class PageMark extends TextMark {

  private static final long serialVersionUID = 1L;

  /**
   * The text offset where the forced new page starts.
   */
  public PageMark(int offset) {
    super(offset);
  }

}
