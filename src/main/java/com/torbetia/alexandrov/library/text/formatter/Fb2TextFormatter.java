/*
 * Builds one styled text and a list of notes from an FB2 book. The book title and the authors come
 * first, centred. Next come the body sections, walked recursively, each with a bold, enlarged,
 * centred heading and indented paragraphs carrying bold, italic and note-link spans. Last, the
 * notes body is turned into Note objects. Each section heading adds a ContentMark at its offset.
 * Words from the title and authors become start-text filters: leading headings and paragraphs that
 * repeat them are skipped until the first one that doesn't match. All state lives in fields that
 * format resets, so a single instance cannot format two books at once.
 */
package com.torbetia.alexandrov.library.text.formatter;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.torbetia.alexandrov.fb2.Body;
import com.torbetia.alexandrov.fb2.Element;
import com.torbetia.alexandrov.fb2.EmptyLine;
import com.torbetia.alexandrov.fb2.FictionBook;
import com.torbetia.alexandrov.fb2.P;
import com.torbetia.alexandrov.fb2.Person;
import com.torbetia.alexandrov.fb2.Section;
import com.torbetia.alexandrov.fb2.Title;
import com.torbetia.alexandrov.fb2.font.EmphasisFontStyle;
import com.torbetia.alexandrov.fb2.font.StrongFontStyle;
import com.torbetia.alexandrov.fb2.referance.NoteReference;
import com.torbetia.alexandrov.fb2.referance.Reference;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.Note;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.text.NoteSpan;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.io.File;
import java.util.ArrayList;

public class Fb2TextFormatter extends TextFormatter {
    /**
     * Each array is one word group. Text matches a group when it contains every word of that group
     * after normalisation.
     */
    ArrayList<String[]> m_startTextFilters = new ArrayList<>();
    TextMarkArray m_textMarks = new TextMarkArray();
    SpannableStringBuilder m_text = new SpannableStringBuilder();
    ArrayList<Note> m_notes = new ArrayList<>();

    @Override
    public boolean format(Book book) {
        m_startTextFilters.clear();
        m_textMarks.clear();
        m_text.clear();
        m_text.clearSpans();
        m_notes.clear();

        try {
            File bookFile = BookUtils.getBookTextFile(book);
            // The FB2 file is decoded as windows-1251.
            FictionBook fb2 = new FictionBook(bookFile, "windows-1251");

            formatTitle(fb2);
            formatAuthor(fb2);

            Body body = fb2.getBody();

            if (body != null) {
                ArrayList<Section> sections = body.getSections();

                for(int i = 0; i < sections.size(); i++)
                    formatSection(sections.get(i));
            }

            body = fb2.getNotes();

            if (body != null) {
                ArrayList<Section> sections = body.getSections();

                for(int i = 0; i < sections.size(); i++)
                    formatNote(sections.get(i));
            }

            // Text and notes are set on the book before writing. The text marks are attached only
            // if writeBook succeeds.
            book.setText(m_text);
            book.setNotes(m_notes);

            if (BookUtils.writeBook(book)) {
                book.setTextMarks(m_textMarks);
                return true;
            }

            return false;
        }
        catch(Exception e) {
            // Any exception returns false, possibly after the book has already received the new
            // text and notes.
            e.printStackTrace();
            return false;
        }
    }

    private void formatSection(Section section) {
        // A newline separates this section from earlier content, but only when something has
        // already been written.
        if (m_text.length() > 0)
            m_text.append("\n"); // Добавление нового параграфа.

        int pos;
        StringBuilder title = new StringBuilder();

        if (section.getTitles().size() > 0) {
            for(Element p : ((Title)section.getTitles().get(0)).getParagraphs()) {
                String text = p.getText();

                // Title lines that repeat the book title or an author are dropped while filtering
                // is still active.
                if (!filterStartText(text)) {
                    if (title.length() > 0)
                        title.append("\n");

                    title.append(text);
                }
            }
        }

        // A heading is written when some title text remains or filtering has ended. After
        // filtering ends, a section without a title still gets a ContentMark, with empty text.
        if (title.length() > 0 || !isStartTextFiltering()) {
            // The first mark is pinned to offset 0, so the first contents entry also covers the
            // book title and author lines above it.
            pos = m_textMarks.size() == 0 ? 0 : m_text.length();
            m_textMarks.add(new ContentMark(title.toString(), pos));

            m_text.append(title);
            // The bold, size and centring spans cover only the heading text; the newline after it
            // stays unstyled.
            m_text.setSpan(new StyleSpan(Typeface.BOLD), pos, m_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_text.setSpan(new RelativeSizeSpan(1.2f), pos, m_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), pos, m_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_text.append("\n"); // Добавление нового параграфа.
        }

        for(Element element : section.getElements()) {
            if (element instanceof EmptyLine) {
                // Empty lines are dropped while filtering, so blank lines before the real text
                // don't pile up.
                if (!isStartTextFiltering())
                    m_text.append("\n"); // Добавление нового параграфа.

                continue;
            }

            if (element instanceof P) {
                P p = (P)element;
                String text = p.getText();

                if (!filterStartText(text)) {
                    m_text.append("\n    "); // Добавление нового параграфа с отступом.
                    pos = m_text.length();
                    m_text.append(text);

                    // Style and reference indexes from P are relative to the paragraph text, so
                    // they are shifted by pos, where that text begins.
                    for(StrongFontStyle bold : p.getStrongs())
                        m_text.setSpan(new StyleSpan(Typeface.BOLD), pos + bold.getStartIndex(), pos + bold.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for(EmphasisFontStyle emphasis : p.getEmphasis())
                        m_text.setSpan(new StyleSpan(Typeface.ITALIC), pos + emphasis.getStartIndex(), pos + emphasis.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for(Reference reference : p.getReferences()) {
                        if (reference instanceof NoteReference)
                            m_text.setSpan(new NoteSpan((NoteReference)reference), pos + reference.getStartIndex(), pos + reference.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        ArrayList<Section> subSections = section.getSections();

        // Subsections are formatted after the section's own elements, which keeps document order
        // depth-first.
        for(Section s : subSections)
            formatSection(s);
    }

    /**
     * Builds one Note keyed by the section id. All title paragraphs form a bold title, and the
     * paragraphs are joined by single newlines without indent. Start-text filtering and references
     * are not applied here.
     */
    private void formatNote(Section section) {
        StringBuilder noteTitle = new StringBuilder();

        if (section.getTitles().size() > 0) {
            for(Element p : ((Title)section.getTitles().get(0)).getParagraphs()) {
                if (noteTitle.length() > 0)
                    noteTitle.append("\n");

                noteTitle.append(p.getText());
            }
        }

        SpannableStringBuilder title = new SpannableStringBuilder(noteTitle);
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder text = new SpannableStringBuilder();

        for(Element element : section.getElements()) {
            if (element instanceof P) {
                P p = (P)element;
                if (text.length() > 0)
                    text.append("\n");
                int pos = text.length();
                text.append(p.getText());

                for(StrongFontStyle bold : p.getStrongs())
                    text.setSpan(new StyleSpan(Typeface.BOLD), pos + bold.getStartIndex(), pos + bold.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                for(EmphasisFontStyle emphasis : p.getEmphasis())
                    text.setSpan(new StyleSpan(Typeface.ITALIC), pos + emphasis.getStartIndex(), pos + emphasis.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        m_notes.add(new Note(section.getId(), title, text));
    }

    private void formatTitle(FictionBook fb2) {
        // Any exception, for example from a missing description, is swallowed, and the book then
        // gets no title line and no title filter.
        try {
            int pos = m_text.length();
            String bookTitle = fb2.getDescription().getTitleInfo().getBookTitle();
            m_text.append(bookTitle);
            m_text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), pos, m_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_text.append("\n");

            ArrayList<String> filter = new ArrayList<>();
            filter.add(bookTitle);
            addStartTextFilter(filter);
        }
        catch (Exception e) {

        }
    }

    /**
     * Each author adds one filter group of the last name and, when present, the first name. For
     * example, last name "Smith" and first name "Anna" write "Smith Anna" and add the group
     * {"smith","anna"}.
     */
    private void formatAuthor(FictionBook fb2) {
        String name;
        StringBuilder author = new StringBuilder();

        try {
            ArrayList<String> filter = new ArrayList<>();

            for(Person p : fb2.getDescription().getTitleInfo().getAuthors()) {
                if (author.length() > 0)
                    author.append(", ");

                // The list can be reused across authors because addStartTextFilter stores an array
                // copy of it.
                filter.clear();

                name = p.getLastName();
                author.append(name);
                filter.add(name);

                if (!TextUtils.isEmpty(p.getFirstName())) {
                    if (!TextUtils.isEmpty(p.getLastName()))
                        author.append(" ");

                    name = p.getFirstName();
                    author.append(name);
                    filter.add(name);
                }

                addStartTextFilter(filter);
            }
        }
        catch (Exception e) {

        }

        if (author.length() > 0) {
            int pos = m_text.length();
            m_text.append(author);
            m_text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), pos, m_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_text.append("\n");
        }
    }

    private boolean isStartTextFiltering() {
        return m_startTextFilters.size() != 0;
    }

    private void addStartTextFilter(ArrayList<String> words) {
        String text;

        // Words are normalised in place. Words that become empty are removed, and i-- keeps the
        // index on the element that shifted into the removed slot.
        for(int i = 0; i < words.size(); i++) {
            text = normalizeFilterText(words.get(i));

            if (!TextUtils.isEmpty(text))
                words.set(i, text);
            else
            {
                words.remove(i);
                i--;
            }
        }

        // A group that lost all its words is not added.
        if (words.size() > 0)
            m_startTextFilters.add(words.toArray(new String[0]));
    }

    /**
     * Returns true when the text contains every word of some group. The first text that matches no
     * group clears every filter, so filtering covers only the unbroken run of matching text at the
     * start. For example, the group {"smith","anna"} matches "Anna SMITH." because that normalises
     * to "annasmith". Matching is by substring, so word order and joins don't matter.
     */
    private boolean filterStartText(String text) {
        int i;
        if (isStartTextFiltering()) {
            text = normalizeFilterText(text);

            for(String[] words : m_startTextFilters) {
                for (i = 0; i < words.length; i++) {
                    if (!text.contains(words[i]))
                        break;
                }

                if (i >= words.length)
                    return true;
            }

            m_startTextFilters.clear();
        }

        return false;
    }

    private String normalizeFilterText(String text) {
        // Removes every run of non-letter, non-digit characters and lowercases the rest. For
        // example, "The Book, Vol. 2" becomes "thebookvol2".
        return text.replaceAll("[^\\p{L}\\p{N}]+", "").toLowerCase();
    }

}
