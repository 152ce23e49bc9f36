package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

/**
 * Marks in ascending offset order, as the formatters add them.
 */
public class TextMarkArray extends ArrayList<TextMark> {

  /**
   * Stored serialized as a whole list; the same id rule as for TextMark applies.
   */
  private static final long serialVersionUID = 1L;

  public TextMarkArray() {
    super();
  }

  public TextMarkArray(TextMarkArray src) {
    super(src);
  }

}
