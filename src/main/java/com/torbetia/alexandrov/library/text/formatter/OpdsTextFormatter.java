/*
 * Parses the UTF-8 book file as XML with DOM and walks it recursively into plain text plus text
 * marks, without spans. A bit mask, layer, passed by value down the recursion, records whether the
 * walk is inside a text or notes body and inside a section. Each element is handled once when it
 * opens and once when it closes, around the recursive call on its children. Paragraphs, subtitles
 * and text-author lines are appended from their full text content. Titles open a ContentMark whose
 * text is filled in on close. Cite and epigraph elements record a PageMark.
 */
package com.torbetia.alexandrov.library.text.formatter;

import android.text.SpannableStringBuilder;

import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.PageMark;
import com.torbetia.alexandrov.library.model.TextMark;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OpdsTextFormatter extends TextFormatter {
    private static final int XML_BODY_TEXT = 1;
    private static final int XML_BODY_NOTES = 2;
    /**
     * Test XML_BODY with & to mean inside either kind of body.
     */
    private static final int XML_BODY = XML_BODY_TEXT | XML_BODY_NOTES;
    private static final int XML_SECTION = 4;

    @Override
    public boolean format(Book book) {
        try {
            String textHtml = BookUtils.readBookFile(book, "UTF-8");
            InputSource source = new InputSource(new StringReader(textHtml));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc = dbf.newDocumentBuilder().parse(source);

            TextMarkArray textMark = new TextMarkArray();
            SpannableStringBuilder text = new SpannableStringBuilder();

            // The result is true only if a body element appeared somewhere, otherwise the book is
            // left unchanged.
            if (formatXml(doc.getChildNodes(), text, textMark, 0)) {
                book.setText(text);

                if (BookUtils.writeBook(book)) {
                    book.setTextMarks(textMark);
                    return true;
                }
            }

            return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * layer is a local copy: flags a child call sets never reach its parent. Flags set when an
     * element opens stay set for the later siblings at this level until the close handler clears
     * them.
     */
    private boolean formatXml(NodeList nodes, SpannableStringBuilder text, TextMarkArray textMark, int layer) {
        if (nodes != null) {
            String nodeReal, node;
            Node nodeItem;
            boolean isText = false;

            for (int i = 0; i < nodes.getLength(); i++) {
                nodeItem = nodes.item(i);

                if (nodeItem.getNodeType() == Node.ELEMENT_NODE) {
                    nodeReal = nodeItem.getNodeName();
                    logXmlFormat("node '" + nodeReal + "' [OPEN]");
                    node = nodeReal.toLowerCase();

                    switch (node) {
                        case "body":
                            boolean isNotes = false;

                            // A body counts as the notes body when it has a name attribute equal
                            // to "notes", compared without regard to case.
                            if (nodeItem.hasAttributes()) {
                                NamedNodeMap attributes = nodeItem.getAttributes();

                                for (int j = 0; j < attributes.getLength(); j++) {
                                    Node attribute = attributes.item(j);

                                    if (attribute.getNodeName().toLowerCase().equals("name") &&
                                        attribute.getNodeValue().toLowerCase().equals("notes"))
                                        isNotes = true;
                                }
                            }

                            isText = true;
                            layer |= isNotes ? XML_BODY_NOTES : XML_BODY_TEXT;
                            break;

                        case "cite":
                        case "epigraph":
                            // Records the text offset where the cite or epigraph begins.
                            textMark.add(new PageMark(text.length()));
                            break;

                        case "section":
                            layer |= XML_SECTION;
                            break;

                        case "title":
                            // Titles inside a section of the notes body get no mark; any other
                            // title within a body does. For example, layer NOTES|SECTION = 6 is
                            // skipped, while TEXT|SECTION = 5 gets a mark.
                            if (!((layer & XML_BODY_NOTES) != 0 && (layer & XML_SECTION) != 0) && (layer & XML_BODY) != 0) {
                                // The mark starts with empty text, which the close handler fills
                                // in.
                                ContentMark mark = new ContentMark("", text.length());
                                textMark.add(mark);
                            }

                            break;

                        case "subtitle":
                            if ((layer & XML_BODY) != 0) {
                                text.append("\n");
                                text.append(nodeItem.getTextContent());
                            }

                            break;

                        case "text-author":
                            if ((layer & XML_BODY) != 0)
                                text.append(nodeItem.getTextContent());

                            break;

                        case "p":
                            if ((layer & XML_BODY) != 0) {
                                text.append("    ");
                                // Children that are elements, such as emphasis, have no handler,
                                // so recursing into them appends nothing a second time.
                                text.append(nodeItem.getTextContent());
                            }

                            break;
                    }

                    // Children are walked after the open handling. isText keeps true once any body
                    // has been found here or deeper.
                    isText = formatXml(nodeItem.getChildNodes(), text, textMark, layer) || isText;

                    switch (node) {
                        case "body":
                            // Both body bits are cleared on close, so later siblings fall outside
                            // any body.
                            layer &= ~XML_BODY;
                            break;

                        case "cite":
                        case "epigraph":
                            if ((layer & XML_BODY) != 0)
                                text.append("\n\n");

                            break;

                        case "section":
                            layer &= ~XML_SECTION;
                            break;

                        case "title":
                            // Mirrors the open condition, so a title that got no mark doesn't
                            // overwrite an earlier mark.
                            if ((layer & XML_BODY_NOTES) != 0 && (layer & XML_SECTION) != 0)
                                break;

                            if ((layer & XML_BODY) != 0) {
                                ContentMark mark;

                                // The last ContentMark is the one this title opened. Its text is
                                // everything appended since its offset, minus trailing newlines.
                                // For example, "    Chapter 1\n" becomes "    Chapter 1", and the
                                // paragraph indent stays.
                                for(int j = textMark.size() - 1; j >= 0; j--) {
                                    TextMark item = textMark.get(j);

                                    if (item instanceof ContentMark) {
                                        mark = (ContentMark) item;
                                        String headerText = text.subSequence(mark.getOffset(), text.length()).toString();

                                        while (headerText.endsWith("\n"))
                                            headerText = headerText.substring(0, headerText.length() - 1);

                                        mark.setText(headerText);
                                        break;
                                    }
                                }

                                text.append("\n");
                            }

                            break;

                        case "subtitle":
                            if ((layer & XML_BODY) != 0)
                                text.append("\n");

                            break;

                        case "text-author":
                        case "p":
                            if ((layer & XML_BODY) != 0)
                                text.append("\n");

                            break;
                    }

                    logXmlFormat("node '" + node + "' [CLOSE]");
                }
            }

            return isText;
        }

        return false;
    }

    /**
     * The body is empty, so the OPEN and CLOSE trace strings built in formatXml have no effect.
     */
    private void logXmlFormat(String text) {
    }

    private void logPage(String text) {
    }
}
