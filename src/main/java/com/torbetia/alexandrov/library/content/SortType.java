package com.torbetia.alexandrov.library.content;

/**
 * Book list sort order; the int form (stored in settings) is the ordinal.
 */
public enum SortType {
    /**
     * Settings store the ordinal, so add new constants at the end and never reorder them.
     */
    Date,
    Title,
    Downloading,
    Opening,
    Author,
    Cycle;

    public int toInt() {
        return ordinal();
    }

    public static SortType fromInt(int value) {
        return values()[value];
    }
}
