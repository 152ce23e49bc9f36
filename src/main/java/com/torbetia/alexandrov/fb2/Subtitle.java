package com.torbetia.alexandrov.fb2;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class Subtitle extends P
{

    Subtitle(String text, Node node)
    {
        super(text, node);
    }

    public static ArrayList<Element> parse(Node node)
    {
        // Parsing is P's; only the "Subtitle" argument differs.
        return P.parse(node, "Subtitle");
    }

}
