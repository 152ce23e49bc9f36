package com.torbetia.alexandrov.library;

/**
 * Library-wide constants, read through static fields.
 */
public class LibraryDefines {
    /** Splash screen duration, ms. */
    public static final long SPLASH_DURATION = 3000;
}
