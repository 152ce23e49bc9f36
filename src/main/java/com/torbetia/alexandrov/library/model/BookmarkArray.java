package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;
import java.util.Collection;

public class BookmarkArray extends ArrayList<Bookmark> {

  /**
   * A new list; the Bookmark objects are shared with src, so checked flags set on either show in
   * both.
   */
  public BookmarkArray(Collection<Bookmark> src) {
    super(src);
  }

}
