package com.torbetia.alexandrov.fb2.font;

import org.w3c.dom.Node;

/**
 * Start and end are offsets of the styled run in the paragraph text.
 */
public class FontStyle
{

    protected int startIndex;
    protected int endIndex;

    protected FontStyle(Node node, String text)
    {
        startIndex = findStartIndex(node, text);
        // For "ab<strong>cd</strong>", the strong run starts at 2 and ends at 4.
        endIndex = startIndex + node.getTextContent().length();
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    /**
     * Gives null for tags that are not a font style.
     */
    public static FontStyle parse(Node node, String text)
    {
        // Any other tag name gives null.
        switch (node.getNodeName())
        {
            case "strong":
                return new StrongFontStyle(node, text);

            case "emphasis":
                return new EmphasisFontStyle(node, text);

            case "strikethrough":
                return new StrikeThroughFontStyle(node, text);
        }

        return null;
    }

    /**
     * Sums the texts of the preceding siblings the way P.validateText joins them: a whitespace-only
     * slot is dropped when a non-text node follows it, or, for a text node, when one precedes it.
     */
    public static int findStartIndex(Node node, String text)
    {
        int start = 0;
        for (Node sibling = node.getParentNode().getFirstChild(); sibling != node; sibling = sibling.getNextSibling())
        {
            String siblingText = sibling.getTextContent();
            // getTextContent can give null; it counts as an empty slot.
            if (siblingText == null) siblingText = "";

            if (siblingText.trim().length() == 0)
            {
                // Example: "<emphasis>ab</emphasis> <strong>cd</strong>". The space is followed by
                // strong, so it is dropped, and strong starts at 2.
                if (!isText(sibling.getNextSibling())) continue;
                if (isText(sibling) && sibling.getPreviousSibling() != null && !isText(sibling.getPreviousSibling())) continue;
            }

            start += siblingText.length();
        }

        return start;
    }

    private static boolean isText(Node node)
    {
        return node.getNodeType() == Node.TEXT_NODE;
    }

}
