package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

public class PageArray extends ArrayList<Page> {

  private static final long serialVersionUID = 1L;

  /**
   * Index of the page with b <= offset < e, or -1 when no page holds the offset.
   */
  public int getPageNumber(int offset) {
    for (int i = 0; i < size(); i++) {
      Page page = get(i);
      // e is exclusive. With pages [0,100) and [100,250), offset 100 gives index 1. Null pages are
      // skipped.
      if (page != null && page.b <= offset && offset < page.e)
        return i;
    }
    return -1;
  }

}
