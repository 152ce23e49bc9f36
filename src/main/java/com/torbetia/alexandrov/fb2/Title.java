package com.torbetia.alexandrov.fb2;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Title extends Element
{

    private ArrayList<Element> paragraphs = new ArrayList<>();

    Title(Node node)
    {
        super(node);

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            // Children are parsed in document order; a child that yields nothing adds nothing.
            paragraphs.addAll(Element.parse(nodes.item(i)));
        }
    }

    public ArrayList<Element> getParagraphs()
    {
        return paragraphs;
    }

}
