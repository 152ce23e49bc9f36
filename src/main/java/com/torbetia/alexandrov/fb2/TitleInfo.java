package com.torbetia.alexandrov.fb2;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TitleInfo
{

    private String bookTitle = "";
    private ArrayList<Person> authors = new ArrayList<>();

    TitleInfo(Node node)
    {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            switch (child.getNodeName())
            {
                case "book-title":
                    // A repeated book-title replaces the earlier one. The authors list keeps
                    // document order and may be empty.
                    bookTitle = child.getTextContent().trim();
                    break;

                case "author":
                    authors.add(new Person(child));
                    break;
            }
        }
    }

    public String getBookTitle()
    {
        return bookTitle;
    }

    public ArrayList<Person> getAuthors()
    {
        return authors;
    }

}
