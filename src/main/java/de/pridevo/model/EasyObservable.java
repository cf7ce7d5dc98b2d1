/*
 * Lets listeners subscribe to and unsubscribe from change notifications of type T.
 */
package de.pridevo.model;

public interface EasyObservable<T> {

    public void addListener(OnChangeListener<T> listener);

    public void removeListener(OnChangeListener<T> listener);


}
