package com.torbetia.alexandrov.library.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.style.ClickableSpan;
import android.view.View;

import com.torbetia.alexandrov.fb2.referance.NoteReference;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.Note;

/**
 * A footnote link in the book text. A click shows the note of the reader's book in a dialog.
 */
public class NoteSpan extends ClickableSpan {
    private NoteReference m_noteReference;

    public NoteSpan(NoteReference noteReference) {
        m_noteReference = noteReference;
    }

    public NoteReference getNoteReference() {
        return m_noteReference;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        // The view's context may be a wrapper, such as a themed one, around the activity. Unwrap
        // until the reader activity or a plain context is reached.
        while (!(context instanceof BookReadActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        // Outside the reader, or with no book or no matching note, the click does nothing.
        if (context instanceof BookReadActivity) {
            Book book = ((BookReadActivity) context).m_book;
            Note note = book != null ? book.getNote(m_noteReference.getNoteId()) : null;
            if (note != null) {
                new AlertDialog.Builder(context)
                        .setTitle(note.getTitle())
                        .setMessage(note.getText())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }
}
