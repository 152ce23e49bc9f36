package com.torbetia.alexandrov.library.model.data;

import java.util.ArrayList;
import java.util.Collection;

public class ApplicationArray extends ArrayList<Application> {

    public ApplicationArray() {
        super();
    }

    /**
     * A new list; the Application objects are shared with src.
     */
    public ApplicationArray(Collection<Application> src) {
        super(src);
    }
}
