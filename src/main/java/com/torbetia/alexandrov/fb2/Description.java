package com.torbetia.alexandrov.fb2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Description
{

    private TitleInfo titleInfo = null;

    Description(Node node)
    {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            // Only the first title-info is kept. titleInfo stays null when there is none.
            if (child.getNodeName().equals("title-info") && titleInfo == null) titleInfo = new TitleInfo(child);
        }
    }

    public TitleInfo getTitleInfo()
    {
        return titleInfo;
    }

}
