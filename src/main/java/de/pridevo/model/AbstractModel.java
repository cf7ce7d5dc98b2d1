/*
 * Base for observable models that validate, copy themselves and absorb another instance.
 */
package de.pridevo.model;

public abstract class AbstractModel<T> extends SimpleObservable<T> {
    public abstract boolean validate();
    public abstract T clone();
    public abstract void consume(T model);
}
