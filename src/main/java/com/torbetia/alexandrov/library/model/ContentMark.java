package com.torbetia.alexandrov.library.model;

/**
 * A table of contents entry: a chapter title and where it starts.
 */
public class ContentMark extends TextMark {

  private static final long serialVersionUID = 1L;

  private String m_text;

  /**
   * offset is where the chapter starts in the book text, and text is its title in the contents.
   */
  public ContentMark(String text, int offset) {
    super(offset);
    m_text = text;
  }

  public String getText() {
    return m_text;
  }

  public void setText(String text) {
    m_text = text;
  }

}
