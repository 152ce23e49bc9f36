package com.torbetia.alexandrov.fb2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Missing names are empty strings.
 */
public class Person
{

    private String firstName = "";
    private String lastName = "";

    Person(Node node)
    {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            switch (child.getNodeName())
            {
                case "first-name":
                    // A repeated first-name or last-name replaces the earlier one. getTextContent
                    // includes the text of nested tags.
                    firstName = child.getTextContent().trim();
                    break;

                case "last-name":
                    lastName = child.getTextContent().trim();
                    break;
            }
        }
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

}
