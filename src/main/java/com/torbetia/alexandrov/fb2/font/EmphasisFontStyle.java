package com.torbetia.alexandrov.fb2.font;

import org.w3c.dom.Node;

public class EmphasisFontStyle extends FontStyle
{

    EmphasisFontStyle(Node node, String text)
    {
        // Offsets come from FontStyle; this type only marks the run as emphasis.
        super(node, text);
    }

}
