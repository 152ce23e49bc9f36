package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.data.DataTaskData;

/**
 * An event that adds newApps to the task type and result.
 */
public class ApplicationEvent extends Event {
    /** Some application in the list has not been viewed yet. */
    public boolean newApps;

    public ApplicationEvent(DataTaskData data, boolean newApps) {
        super(data);
        this.newApps = newApps;
    }
}
