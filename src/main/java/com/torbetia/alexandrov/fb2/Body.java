package com.torbetia.alexandrov.fb2;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Body
{

    private ArrayList<Section> sections = new ArrayList<>();

    Body(Node node)
    {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            // Only direct section children are kept, in document order; any other child of the
            // body is dropped.
            if (child.getNodeName().equals("section")) sections.add(new Section(child));
        }
    }

    public ArrayList<Section> getSections()
    {
        return sections;
    }

}
