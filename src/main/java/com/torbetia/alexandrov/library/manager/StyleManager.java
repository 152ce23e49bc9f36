/*
 * Resolves font names and numeric font ids to Typeface objects, most of them loaded from bundled
 * asset files. A single instance keeps the application context for resources and assets.
 * getTypeface(int) maps each id to a fixed asset file. The settings id instead reads the stored
 * book font name and resolves it through getTypeface(String). That method first checks two system
 * font names, then looks the name up in a resource array of names and loads the file at the same
 * index. Each call loads a new Typeface, and a failed load falls back to sans-serif.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.graphics.Typeface;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

public class StyleManager {
  /**
   * Stays null until the first getInstance call.
   */
  private static StyleManager m_instance = null;

  public static final int FONT_ID_SETTINGS_BOOK_FONT = 1;

  // View identifiers
  public static final int FONT_ID_FORM_FIELD = 10;
  public static final int FONT_ID_BOOK_APP_TITLE = 80;

  public static final int FONT_ID_PREVIEW_SEARCH = 20;
  public static final int FONT_ID_PREVIEW_DESCRIPTION = 21;

  public static final int FONT_ID_BOOKMARK_TITLE = 30;
  public static final int FONT_ID_BOOKMARK_TEXT = 31;

  public static final int FONT_ID_BOOK_AUTHOR = 41;
  public static final int FONT_ID_BOOK_TITLE = 40;

  public static final int FONT_ID_BOOK_PAGE_INFO = 50;
  public static final int FONT_ID_BOOK_PROGRESS = 51;

  public static final int FONT_ID_POPUP_MENU = 70;
  public static final int FONT_ID_CONTROL = 71;

  public static final int FONT_ID_AUTHOR_TITLE = 60;
  public static final int FONT_ID_SERIES_TITLE = 61;
  public static final int FONT_ID_CYCLE_TITLE = 62;
  public static final int FONT_ID_GENRE_TITLE = 63;

  public static final int FONT_ID_FAQ_QUESTION = 90;
  public static final int FONT_ID_FAQ_ANSWER = 91;

  public static final int FONT_ID_ROBOTO = 92;

  private Context m_context = null;

  /**
   * Only the context passed on the first call is used; contexts passed later are ignored.
   */
  public static StyleManager getInstance(Context context) {
    if (m_instance == null) {
      // Ensure that only one instance at the same time would be created
      synchronized (StyleManager.class) {
        if (m_instance == null) {
          m_instance = new StyleManager(context);
        }
      }
    }

    return m_instance;
  }

  protected StyleManager(Context context) {
    // Keeping the application context means this long-lived instance holds no reference to the
    // caller's own context.
    m_context = context.getApplicationContext();
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // 'StyleManager' typeface methods
  //
  // ///////////////////////////////////////////////////////////////////////////

  public Typeface getTypeface(String fontName) {
    // Process system fonts
    if (fontName.equals(m_context.getResources().getString(R.string.font_name_droid_sans))) { return Typeface.SANS_SERIF; }
    // fontName must not be null, because equals is called on it. These two resource names map to
    // system typefaces before the asset table is consulted.
    if (fontName.equals(m_context.getResources().getString(R.string.font_name_droid_serif))) { return Typeface.SERIF; }

    // Process own fonts
    final String[] fontNames = m_context.getResources().getStringArray(R.array.font_names);
    // font_names and font_files are parallel arrays. A match at fontNames[i] loads fontFiles[i],
    // so both arrays must keep the same order and length.
    final String[] fontFiles = m_context.getResources().getStringArray(R.array.font_files);
    String fontFile = "";

    for (int i = 0; i < fontNames.length; i++)
      if (fontName.equals(fontNames[i])) {
        fontFile = fontFiles[i];
        break;
      }

    // An unknown name leaves fontFile empty, and the load falls back to sans-serif.
    return createTypefaceFromAsset(fontFile);
  }

  /**
   * Ids not listed in the switch return null; every listed id other than the settings id loads a
   * fixed asset file.
   */
  public Typeface getTypeface(int fontId) {
    switch (fontId) {
      case FONT_ID_FORM_FIELD:
      case FONT_ID_CONTROL:
      case FONT_ID_POPUP_MENU:
      case FONT_ID_BOOK_TITLE:
      case FONT_ID_BOOK_APP_TITLE:
      case FONT_ID_BOOKMARK_TEXT:
      case FONT_ID_BOOK_PROGRESS:
        return (createTypefaceFromAsset("fonts/FiraSans-Regular.ttf"));

      case FONT_ID_PREVIEW_DESCRIPTION:
        return (createTypefaceFromAsset("fonts/FiraSans-Book.ttf"));

      case FONT_ID_ROBOTO:
        return (createTypefaceFromAsset("fonts/Roboto-Regular.ttf"));

      case FONT_ID_AUTHOR_TITLE:
      case FONT_ID_CYCLE_TITLE:
      case FONT_ID_SERIES_TITLE:
      case FONT_ID_GENRE_TITLE:
      case FONT_ID_FAQ_QUESTION:
        return (createTypefaceFromAsset("fonts/FiraSans-Regular.ttf"));

      case FONT_ID_PREVIEW_SEARCH:
      case FONT_ID_BOOK_PAGE_INFO:
      case FONT_ID_BOOKMARK_TITLE:
      case FONT_ID_BOOK_AUTHOR:
        return (createTypefaceFromAsset("fonts/FiraSans-Light.ttf"));

      case FONT_ID_FAQ_ANSWER:
        return (createTypefaceFromAsset("fonts/FiraSans-Light.ttf"));

      case FONT_ID_SETTINGS_BOOK_FONT:
        // The stored name goes through the name lookup. A system font name gives SERIF or
        // SANS_SERIF, and an unknown name ends at the sans-serif fallback.
        final String font = LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME);

        return (getTypeface(font));

      default:
        break;
    }

    return null;
  }

  /**
   * Any exception during loading yields SANS_SERIF, so this never returns null.
   */
  private Typeface createTypefaceFromAsset(String fileName) {
    Typeface typeface;

    try {
      typeface = Typeface.createFromAsset(m_context.getAssets(), fileName);
    }
    catch (Exception e) {
      e.printStackTrace();
      typeface = Typeface.SANS_SERIF;
    }

    return typeface;
  }

}
