package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.data.DataTaskData;

/**
 * The end of a data task, posted on the EventBus.
 */
public class Event {
    /**
     * Held by reference, so the result read here is whatever the task has set on its data.
     */
    protected final DataTaskData m_data;

    public Event(DataTaskData data) {
        m_data = data;
    }

    public DataTaskData.TaskType getTaskType() {
        return m_data.getTaskType();
    }

    public DataTaskData.TaskResult getTaskResult() {
        return m_data.getTaskResult();
    }
}
