package com.torbetia.alexandrov.fb2;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Children other than titles, nested sections, images and the block elements Element.parse knows
 * (epigraph, annotation) are skipped.
 */
public class Section
{

    private String id = "";
    private ArrayList<Title> titles = new ArrayList<>();
    private ArrayList<Element> elements = new ArrayList<>();
    private ArrayList<Section> sections = new ArrayList<>();

    Section(Node node)
    {
        // getAttribute gives "" when there is no id, so id is never null.
        id = ((org.w3c.dom.Element) node).getAttribute("id");

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            switch (child.getNodeName())
            {
                case "title":
                    titles.add(new Title(child));
                    break;

                case "section":
                    sections.add(new Section(child));
                    break;

                case "image":
                    // The image is wrapped in a paragraph so it keeps its place among the text
                    // elements.
                    elements.add(new P(new Image(child)));
                    break;

                default:
                    // Unknown children go here too; whatever Element.parse returns for them is
                    // appended in document order.
                    elements.addAll(Element.parse(child));
                    break;
            }
        }
    }

    public String getId()
    {
        return id;
    }

    public ArrayList<Title> getTitles()
    {
        return titles;
    }

    public ArrayList<Element> getElements()
    {
        return elements;
    }

    public ArrayList<Section> getSections()
    {
        return sections;
    }

}
