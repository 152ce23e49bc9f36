package com.torbetia.alexandrov.fb2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the whole file into a DOM; malformed XML throws SAXException. The first body without a
 * name is the book text and the body named "notes" holds the notes.
 */
public class FictionBook
{

    private Description description = null;
    private Body body = null;
    private Body notes = null;

    public FictionBook(File file, String encoding) throws IOException, SAXException, ParserConfigurationException
    {
        // The given encoding is used whatever the XML declaration says.
        Reader reader = new InputStreamReader(new FileInputStream(file), encoding);
        Node root;
        try
        {
            // The factory is not namespace-aware by default, so node names keep their prefixes.
            // This is why Reference.getHref matches ":href".
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        }
        finally
        {
            // Closed in finally, so the file is released even when parsing throws.
            reader.close();
        }

        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            switch (child.getNodeName())
            {
                case "description":
                    // Later description elements are ignored.
                    if (description == null) description = new Description(child);
                    break;

                case "body":
                    // getAttribute gives "" for a missing attribute, so a body without a name
                    // reaches the isEmpty branch. Bodies with any other name are ignored.
                    String name = ((org.w3c.dom.Element) child).getAttribute("name");
                    if (name.equals("notes"))
                    {
                        // Only the first notes body is kept.
                        if (notes == null) notes = new Body(child);
                    }
                    else if (name.isEmpty() && body == null)
                    {
                        body = new Body(child);
                    }
                    break;
            }
        }
    }

    public Description getDescription()
    {
        return description;
    }

    public Body getBody()
    {
        return body;
    }

    public Body getNotes()
    {
        return notes;
    }

}
