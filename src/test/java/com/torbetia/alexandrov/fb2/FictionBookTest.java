package com.torbetia.alexandrov.fb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbetia.alexandrov.fb2.font.EmphasisFontStyle;
import com.torbetia.alexandrov.fb2.font.StrongFontStyle;
import com.torbetia.alexandrov.fb2.referance.NoteReference;
import com.torbetia.alexandrov.fb2.referance.Reference;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FictionBookTest {
    /**
     * The declaration names windows-1251, and write() encodes the bytes in the same charset, so
     * the Cyrillic text survives the round trip.
     */
    private static final String BOOK =
        "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +
        "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">\n" +
        " <description><title-info>\n" +
        "  <author><first-name>Иван</first-name><last-name>Петров</last-name></author>\n" +
        "  <book-title>Тихий дом</book-title>\n" +
        " </title-info></description>\n" +
        " <body>\n" +
        "  <section>\n" +
        "   <title><p>Глава 1</p></title>\n" +
        "   <p>Он сказал <strong>да</strong>, и она сказала <strong>да</strong>.</p>\n" +
        "   <empty-line/>\n" +
        "   <p>Смотри <emphasis>сноску</emphasis><a l:href=\"#n1\" type=\"note\">[1]</a> тут.</p>\n" +
        "   <section><title><p>Часть</p></title><p>Вложенный текст.</p></section>\n" +
        "  </section>\n" +
        " </body>\n" +
        " <body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>Текст сноски.</p></section></body>\n" +
        "</FictionBook>\n";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void parsesSectionsStylesNotesAndTitleInfo() throws Exception {
        FictionBook book = new FictionBook(write(BOOK), "windows-1251");

        assertEquals("Тихий дом", book.getDescription().getTitleInfo().getBookTitle());
        Person author = book.getDescription().getTitleInfo().getAuthors().get(0);
        assertEquals("Иван", author.getFirstName());
        assertEquals("Петров", author.getLastName());

        Section section = book.getBody().getSections().get(0);
        assertEquals("Глава 1", section.getTitles().get(0).getParagraphs().get(0).getText());
        ArrayList<Element> elements = section.getElements();
        // The body's section holds three elements: p, empty-line and p. Its title and its nested
        // section are not among them; the nested one is read through getSections().
        assertEquals(3, elements.size());
        assertTrue(elements.get(1) instanceof EmptyLine);

        P first = (P) elements.get(0);
        assertEquals("Он сказал да, и она сказала да.", first.getText());
        ArrayList<StrongFontStyle> strongs = first.getStrongs();
        assertEquals(2, strongs.size());
        // 10 = "Он" (2) + space (1) + "сказал" (6) + space (1). Indexes are in the plain text with
        // the strong tags removed.
        assertEquals(10, strongs.get(0).getStartIndex());
        assertEquals(first.getText().lastIndexOf("да"), strongs.get(1).getStartIndex());
        // End indexes are exclusive: the second "да" starts at s and ends at s + 2.
        assertEquals(strongs.get(1).getStartIndex() + 2, strongs.get(1).getEndIndex());

        P second = (P) elements.get(2);
        String text = second.getText();
        EmphasisFontStyle emphasis = second.getEmphasis().get(0);
        assertEquals("сноску", text.substring(emphasis.getStartIndex(), emphasis.getEndIndex()));
        Reference reference = second.getReferences().get(0);
        // Reference bounds cover the link text "[1]" inside the paragraph's plain text.
        assertEquals("[1]", text.substring(reference.getStartIndex(), reference.getEndIndex()));
        assertEquals("n1", ((NoteReference) reference).getNoteId());

        assertEquals("Вложенный текст.", section.getSections().get(0).getElements().get(0).getText());

        // The body named "notes" is returned by getNotes(), not as a second body.
        Section note = book.getNotes().getSections().get(0);
        assertEquals("n1", note.getId());
        assertEquals("Текст сноски.", note.getElements().get(0).getText());
    }

    @Test
    public void bookWithoutNotesHasNoNotesBody() throws Exception {
        // A book with no XML declaration and no namespace still parses, read in the given charset.
        FictionBook book = new FictionBook(write("<FictionBook><body><section><p>x</p></section></body></FictionBook>"), "windows-1251");
        assertEquals(1, book.getBody().getSections().size());
        assertNull(book.getNotes());
    }

    @Test(expected = SAXException.class)
    public void malformedBookThrows() throws Exception {
        // The p is never closed, so the XML is malformed and the parser's SAXException reaches the
        // caller.
        new FictionBook(write("<FictionBook><body><section><p>oops</section></body></FictionBook>"), "windows-1251");
    }

    private File write(String xml) throws Exception {
        File file = m_folder.newFile();
        Files.write(file.toPath(), xml.getBytes(Charset.forName("windows-1251")));
        return file;
    }
}
