/*
 * Builds paragraph elements from FB2 nodes. parse walks a node's children, and those that
 * Element.parse recognises become their own elements. Each run of other children (text and inline
 * markup) is merged into one text and turned into a P or Subtitle. The P constructor then indexes
 * the source node's links, images and font styles against that text, and the getters expose them
 * as lists.
 */
package com.torbetia.alexandrov.fb2;

import android.text.TextUtils;

import com.torbetia.alexandrov.fb2.font.EmphasisFontStyle;
import com.torbetia.alexandrov.fb2.font.FontStyle;
import com.torbetia.alexandrov.fb2.font.StrikeThroughFontStyle;
import com.torbetia.alexandrov.fb2.font.StrongFontStyle;
import com.torbetia.alexandrov.fb2.referance.Reference;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class P extends Element
{

    /**
     * Each list stays null until its first item; the getters then return a fresh empty list, so
     * items added to that returned list are not kept.
     */
    private ArrayList<Image> images = null;
    private ArrayList<EmphasisFontStyle> emphasis = null;
    private ArrayList<StrongFontStyle> strongs = null;
    private ArrayList<StrikeThroughFontStyle> strikes = null;
    private ArrayList<Reference> references = null;

    /**
     * Image-only paragraph; its text stays null and so reads as "".
     */
    P(Image image)
    {
        this.images = new ArrayList<>();
        this.images.add(image);
    }

    P(String text, Node node)
    {
        super(text);

        // node is the whole source node passed from parse, so every P made from it scans all of
        // that node's direct children, each looked up against this P's text.
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            String name = child.getNodeName();
            switch (name)
            {
                case "a":
                    Reference reference = Reference.create(child, text);
                    if (reference != null)
                    {
                        if (references == null) references = new ArrayList<>();
                        references.add(reference);
                    }
                    break;

                case "image":
                    if (images == null) images = new ArrayList<>();
                    images.add(new Image(child));
                    break;

                default:
                    // Any other child goes to FontStyle.parse; results that are not one of the
                    // three styles, including null, are ignored.
                    FontStyle fontStyle = FontStyle.parse(child, text);
                    if (fontStyle instanceof StrikeThroughFontStyle)
                    {
                        if (strikes == null) strikes = new ArrayList<>();
                        strikes.add((StrikeThroughFontStyle) fontStyle);
                    }
                    else if (fontStyle instanceof StrongFontStyle)
                    {
                        if (strongs == null) strongs = new ArrayList<>();
                        strongs.add((StrongFontStyle) fontStyle);
                    }
                    else if (fontStyle instanceof EmphasisFontStyle)
                    {
                        if (emphasis == null) emphasis = new ArrayList<>();
                        emphasis.add((EmphasisFontStyle) fontStyle);
                    }
                    break;
            }
        }
    }

    public ArrayList<Image> getImages()
    {
        return images != null ? images : new ArrayList<Image>();
    }

    public ArrayList<EmphasisFontStyle> getEmphasis()
    {
        return emphasis != null ? emphasis : new ArrayList<EmphasisFontStyle>();
    }

    public ArrayList<StrongFontStyle> getStrongs()
    {
        return strongs != null ? strongs : new ArrayList<StrongFontStyle>();
    }

    public ArrayList<StrikeThroughFontStyle> getStrikes()
    {
        return strikes != null ? strikes : new ArrayList<StrikeThroughFontStyle>();
    }

    public ArrayList<Reference> getReferences()
    {
        return references != null ? references : new ArrayList<Reference>();
    }

    public static ArrayList<Element> parse(Node node)
    {
        return parse(node, "P");
    }

    protected static ArrayList<Element> parse(Node node, String name)
    {
        ArrayList<Element> elements = new ArrayList<>();
        NodeList nodes = node.getChildNodes();
        // startIndex is the node position where the current run begins, so delayed[j] always
        // belongs to nodes.item(startIndex + j).
        int startIndex = 0;

        ArrayList<String> delayed = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node child = nodes.item(i);
            ArrayList<Element> list = Element.parse(child);
            if (list.size() > 0)
            {
                // The pending run is flushed before the recognised elements are added so that
                // document order is kept.
                if (delayed.size() > 0)
                {
                    String text = validateText(delayed, nodes, startIndex);
                    // Runs that are empty or only whitespace produce no element.
                    if (!TextUtils.isEmpty(text.trim())) elements.add(createElement(name, text, node));
                    delayed.clear();
                }

                elements.addAll(list);
                startIndex = i + 1;
            }
            else if (child.getNodeType() == Node.TEXT_NODE)
            {
                delayed.add(child.getTextContent());
            }
            else
            {
                // A null placeholder marks inline markup whose text is read later by validateText.
                delayed.add(null);
            }
        }

        if (delayed.size() > 0)
        {
            String text = validateText(delayed, nodes, startIndex);
            if (!TextUtils.isEmpty(text.trim())) elements.add(createElement(name, text, node));
        }

        return elements;
    }

    /**
     * Fills each placeholder with its node's full text and blanks any whitespace-only text next to
     * it. For example, ["  ", placeholder for <emphasis>Hi</emphasis>, " there"] becomes "" + "Hi"
     * + " there" = "Hi there". The left neighbour is already filled by an earlier pass, while a
     * right neighbour that is still a placeholder is skipped.
     */
    private static String validateText(ArrayList<String> delayed, NodeList nodes, int startIndex)
    {
        int maxIndex = delayed.size()-1;

        for (int j = 0; j <= maxIndex; ++j)
        {
            if (delayed.get(j) == null)
            {
                String text = nodes.item(startIndex + j).getTextContent();
                delayed.set(j, text != null ? text : "");

                if (j > 0 && delayed.get(j-1).trim().length() == 0)
                {
                    delayed.set(j-1, "");
                }
                if (j < maxIndex && delayed.get(j+1) != null && delayed.get(j+1).trim().length() == 0)
                {
                    delayed.set(j+1, "");
                }
            }
        }

        return TextUtils.join("", delayed);
    }

    private static Element createElement(String name, String text, Node node)
    {
        // Only "P" and "Subtitle" are mapped; any other name returns null.
        if (name.equals("P")) return new P(text, node);
        else if (name.equals("Subtitle")) return new Subtitle(text, node);

        return null;
    }

}
