package com.torbetia.alexandrov.fb2;

import com.torbetia.alexandrov.fb2.referance.Reference;

import org.w3c.dom.Node;

public class Image
{

    private String href;

    Image(Node node)
    {
        // Null when the image has no href attribute.
        href = Reference.getHref(node);
    }

    public String getHref()
    {
        return href;
    }

}
