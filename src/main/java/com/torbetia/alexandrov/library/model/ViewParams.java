package com.torbetia.alexandrov.library.model;

import android.text.TextPaint;

/**
 * The reader page: text area size, font, and the paint and spacing the pages are laid out with.
 */
public class ViewParams {
  public String m_fontName;
  public float m_fontSize;
  public int m_width;
  public int m_height;
  public TextPaint m_textPaint;
  /**
   * 1.0 and 0 leave the line height as the font gives it.
   */
  public float m_lineSpacingMultiplier = 1.0f;
  public float m_lineSpacingExtra = 0.0f;
  public boolean m_includeFontPadding = true;
}
