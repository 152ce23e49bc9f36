package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

public class GenreArray extends ArrayList<String> {

  private static final long serialVersionUID = 1L;

  public GenreArray() {
    super();
  }

  /**
   * The strings are immutable, so this copy is fully independent of src.
   */
  public GenreArray(GenreArray src) {
    super(src);
  }

}
