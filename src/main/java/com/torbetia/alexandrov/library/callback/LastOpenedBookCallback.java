package com.torbetia.alexandrov.library.callback;

/**
 * The host opens the book that was opened last.
 */
public interface LastOpenedBookCallback {
    void openLastBook();
}
