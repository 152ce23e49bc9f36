package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

public class TagArray extends ArrayList<String> {

  private static final long serialVersionUID = 1L;

  public TagArray() {
    super();
  }

  /**
   * The strings are immutable, so this copy is fully independent of src.
   */
  public TagArray(TagArray src) {
    super(src);
  }

}
