/*
 * Callback that receives the changed object when an observable notifies its listeners.
 */
package de.pridevo.model;

public interface OnChangeListener<T> {
    public void onChange(T object);
}
