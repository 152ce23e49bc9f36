/*
 * Base type for parsed FB2 body content: it holds optional text, and parse turns a DOM node into
 * zero or more elements chosen by its tag name.
 */
package com.torbetia.alexandrov.fb2;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class Element
{

    protected String text = null;
    public Element()
    {

    }

    public Element(Node node)
    {
        text = node.getTextContent();
    }

    public Element(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        // A null text reads as an empty string, so callers never see null.
        return text != null ? text : "";
    }

    public static String getText(ArrayList<Element> list, String delimiter)
    {
        StringBuilder builder = new StringBuilder();
        for (Element element : list)
        {
            builder.append(element.getText());
            builder.append(delimiter);
        }

        // A delimiter is appended after every element and the last one is cut off, so ["a", "b"]
        // with ", " gives "a, b". An empty list, or a single element with empty text, gives "".
        if (builder.length() <= delimiter.length()) return "";
        return builder.substring(0, builder.length() - delimiter.length()).trim();
    }

    public static ArrayList<Element> parse(Node node)
    {
        ArrayList<Element> elements = new ArrayList<>();

        String name = node.getNodeName();
        // Unrecognised tag names give an empty list, which P.parse uses to treat that node as
        // inline content of the surrounding text.
        switch (name)
        {
            case "cite":
                elements.add(new Cite(node));
                break;

            case "empty-line":
                elements.add(new EmptyLine());
                break;

            case "poem":
                elements.add(new Poem(node));
                break;

            case "subtitle":
                elements.addAll(Subtitle.parse(node));
                break;

            case "p":
                elements.addAll(P.parse(node));
                break;
        }

        return elements;
    }

}
