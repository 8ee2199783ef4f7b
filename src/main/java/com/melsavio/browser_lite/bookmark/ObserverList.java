package com.melsavio.browser_lite.bookmark;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers of the bookmark model. Adding one twice keeps one entry, removing an absent one does
 * nothing, and the list may change while it is being iterated.
 */
public class ObserverList<E> implements Iterable<E> {
    private final CopyOnWriteArrayList<E> observers = new CopyOnWriteArrayList<E>();

    public void addObserver(E observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(E observer) {
        observers.remove(observer);
    }

    public void clear() {
        observers.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return observers.iterator();
    }
}
