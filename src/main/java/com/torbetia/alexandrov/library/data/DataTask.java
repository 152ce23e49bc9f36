package com.torbetia.alexandrov.library.data;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.events.Event;

/**
 * A background job of the data engine. doInBackground sets the task result on m_data and returns
 * the task's Event, which the engine passes on.
 */
public abstract class DataTask extends AsyncTask<Void, Void, Event> {
    protected DataEngine m_engine;
    protected DataTaskData m_data;

    public DataTask(DataEngine engine, DataTaskData data) {
        m_engine = engine;
        m_data = data;
    }

    /**
     * Tasks that can run offline override this with false; otherwise startDataTask fails them
     * without running.
     */
    public boolean isNetworkRequired() {
        return true;
    }

    /**
     * The Event for the current state of m_data; tasks whose listeners expect a subclass of Event
     * override it.
     */
    protected Event createEvent() {
        return new Event(m_data);
    }

    protected boolean isDownloadFileDbAllowed() {
        return m_engine.isDownloadFileDbAllowed();
    }

    @Override
    protected void onPostExecute(Event event) {
        // AsyncTask calls this on the main thread, so the engine and the service get the event
        // there.
        m_engine.onDataTaskEnd(m_data, event);
    }
}
