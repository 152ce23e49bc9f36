package com.torbetia.alexandrov.fb2.referance;

import org.w3c.dom.Node;

public class NoteReference extends Reference
{

    /**
     * Changing this makes previously serialized note references unreadable.
     */
    private static final long serialVersionUID = 1L;

    NoteReference(Node node, String text, String href)
    {
        super(node, text, href);
    }

    /**
     * The id of the notes section the link points to ("#n1" gives "n1").
     */
    public String getNoteId()
    {
        // An href without a leading "#" is returned as it stands.
        return href.startsWith("#") ? href.substring(1) : href;
    }

}
