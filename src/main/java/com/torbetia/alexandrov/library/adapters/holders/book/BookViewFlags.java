package com.torbetia.alexandrov.library.adapters.holders.book;

/**
 * What a book cell shows, as a bit set.
 */
public class BookViewFlags {
    public enum F {
        New,
        MarkRead,
        ShowMenu,
        ShowAuthors,
        ShowCycle,
        ShowCycleNumber
    }

    private int m_flags = 0;

    public BookViewFlags() {
    }

    public void set(F flag) {
        // Each flag is the bit 1 << ordinal, e.g. ShowAuthors (ordinal 3) is 8. Reordering the
        // enum changes the bits, and an int holds 32 flags at most.
        m_flags |= 1 << flag.ordinal();
    }

    public boolean is(F flag) {
        return (m_flags & (1 << flag.ordinal())) != 0;
    }

    public void clear() {
        m_flags = 0;
    }
}
