package com.torbetia.alexandrov.fb2;

import org.w3c.dom.Node;

public class Poem extends Element
{

    Poem(Node node)
    {
        // Adds nothing to Element; the node goes straight to its constructor.
        super(node);
    }

}
