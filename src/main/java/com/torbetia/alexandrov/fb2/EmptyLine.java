package com.torbetia.alexandrov.fb2;

public class EmptyLine extends Element
{

    /**
     * Takes no node, so Element's no-argument constructor is used.
     */
    EmptyLine()
    {
    }

}
