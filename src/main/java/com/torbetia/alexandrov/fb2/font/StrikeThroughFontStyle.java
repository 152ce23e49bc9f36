package com.torbetia.alexandrov.fb2.font;

import org.w3c.dom.Node;

public class StrikeThroughFontStyle extends FontStyle
{

    StrikeThroughFontStyle(Node node, String text)
    {
        // Offsets come from FontStyle; this type only marks the run as struck through.
        super(node, text);
    }

}
