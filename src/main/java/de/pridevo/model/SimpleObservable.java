/*
 * Keeps a list of change listeners, and notifyObservers calls each one in the order they were
 * added. Each method locks the list, and the lock is held during the callbacks as well, so
 * callbacks from different threads never overlap.
 */
package de.pridevo.model;

import java.util.ArrayList;

public class SimpleObservable<T> implements EasyObservable<T> {

    private final ArrayList<OnChangeListener<T>> listeners = new ArrayList<OnChangeListener<T>>();

    @Override
    public void addListener(OnChangeListener<T> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(OnChangeListener<T> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void notifyObservers(T object) {
        synchronized (listeners) {
            for (OnChangeListener<T> listener : listeners) {
                listener.onChange(object);
            }
        }
    }
}
