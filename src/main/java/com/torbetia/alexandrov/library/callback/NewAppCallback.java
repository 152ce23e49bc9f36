package com.torbetia.alexandrov.library.callback;

/**
 * Three no-argument notifications, advClicked, advOpened and advShowed, for an implementer.
 */
public interface NewAppCallback {
    void advClicked();

    void advOpened();

    void advShowed();
}
