package com.torbetia.alexandrov.fb2;

import org.w3c.dom.Node;

public class Cite extends Element
{

    /**
     * Adds nothing to Element; the node goes straight to its constructor.
     */
    Cite(Node node)
    {
        super(node);
    }

}
