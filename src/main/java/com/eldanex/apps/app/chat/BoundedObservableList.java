/*
 * Keeps an observable list that holds at most maxSize elements, dropping the oldest one when an
 * append makes it too long. Data lives in a LinkedList that the base class reaches through the
 * get, size and do* hooks, so every change still reaches list listeners.
 */
package com.eldanex.apps.app.chat;

import java.util.LinkedList;

import javafx.collections.ModifiableObservableListBase;

public final class BoundedObservableList<T> extends ModifiableObservableListBase<T> {

    private LinkedList<T> elements;
    private int maxSize;

    public BoundedObservableList(int maxSize) {
        this.maxSize = maxSize;
        elements = new LinkedList<T>();
    }

    @Override
    public final boolean add(T tEvent) {
        // Only this single-argument append checks the bound; with maxSize 100, the 101st append
        // removes index 0 and the size goes back to 100.
        boolean result = super.add(tEvent);
        if (size() > maxSize) {
            remove(0);
        }
        return result;
    }

    @Override
    public final T get(int i) {
        return elements.get(i);
    }

    @Override
    public final int size() {
        return elements.size();
    }

    @Override
    protected final void doAdd(int index, T element) {
        elements.add(index, element);
    }

    @Override
    protected final T doSet(int index, T element) {
        return elements.set(index, element);
    }

    @Override
    protected final T doRemove(int index) {
        return elements.remove(index);
    }
}
