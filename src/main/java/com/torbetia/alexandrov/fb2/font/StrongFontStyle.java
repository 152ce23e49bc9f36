package com.torbetia.alexandrov.fb2.font;

import org.w3c.dom.Node;

public class StrongFontStyle extends FontStyle
{

    StrongFontStyle(Node node, String text)
    {
        // Offsets come from FontStyle; this type only marks the run as strong.
        super(node, text);
    }

}
