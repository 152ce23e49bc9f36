package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;
import java.util.Collection;

public class BookViewParamsArray extends ArrayList<BookViewParams> {

  /**
   * A new list; the BookViewParams objects in it are the same ones as in src.
   */
  public BookViewParamsArray(Collection<BookViewParams> src) {
    super(src);
  }

}
