package com.torbetia.alexandrov.fb2.referance;

import com.torbetia.alexandrov.fb2.font.FontStyle;

import java.io.Serializable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A link (the "a" tag) with its offsets in the paragraph text. Serializable, since NoteReference
 * is written with the book text.
 */
public class Reference implements Serializable
{

    /**
     * Changing this makes previously serialized references unreadable.
     */
    private static final long serialVersionUID = 1L;

    protected int startIndex;
    protected int endIndex;
    protected String href;

    protected Reference(Node node, String text, String href)
    {
        startIndex = FontStyle.findStartIndex(node, text);
        // Offsets use the same joining rule as font styles, so links and styles line up in one
        // text.
        endIndex = startIndex + node.getTextContent().length();
        this.href = href;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    /**
     * Gives null for a link without href; type="note" makes a NoteReference.
     */
    public static Reference create(Node node, String text)
    {
        String href = getHref(node);
        if (href == null) return null;

        Node type = node.getAttributes().getNamedItem("type");
        // The type must be exactly "note"; any other value makes a plain Reference.
        if (type != null && type.getNodeValue().equals("note")) return new NoteReference(node, text, href);

        return new Reference(node, text, href);
    }

    /**
     * The xlink href, whatever prefix the document binds to the xlink namespace.
     */
    public static String getHref(Node node)
    {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); ++i)
        {
            Node attribute = attributes.item(i);
            String name = attribute.getNodeName();
            // A bare "href" also counts. The first match in attribute order wins, and that order
            // is not fixed by DOM.
            if (name.equals("href") || name.endsWith(":href")) return attribute.getNodeValue();
        }

        return null;
    }

}
