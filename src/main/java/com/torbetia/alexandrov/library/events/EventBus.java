/*
 * Process-wide event channel: send pushes an Event into one serialized PublishSubject, so posts
 * from several threads reach subscribers one at a time. Subscribers get only events sent after
 * they subscribe.
 */
package com.torbetia.alexandrov.library.events;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class EventBus {
    private static final Subject<Event> m_bus = PublishSubject.<Event>create().toSerialized();

    public static Disposable subscribe(Consumer<Event> consumer) {
        // Delivers on the thread that calls send.
        return m_bus.subscribe(consumer);
    }

    public static Disposable observeOnMain(Consumer<Event> consumer) {
        return m_bus.observeOn(AndroidSchedulers.mainThread()).subscribe(consumer);
    }

    /**
     * No Disposable is returned; a DisposableObserver passed here must be disposed by its owner to
     * stop delivery.
     */
    public static void subscribe(Observer<Event> observer) {
        m_bus.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public static void send(Event event) {
        m_bus.onNext(event);
    }
}
