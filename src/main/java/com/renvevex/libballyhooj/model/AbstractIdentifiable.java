package com.renvevex.libballyhooj.model;

/**
 * Base of every model that is known by an id of type T. The no-arg constructor leaves the id null
 * until setId is called.
 */
public abstract class AbstractIdentifiable<T> {

    private T id;

    public AbstractIdentifiable() {
    }

    public AbstractIdentifiable(T id) {
        this.id = id;
    }

    public T getId() {
        return id;
    }

    public void setId(T id) {
        this.id = id;
    }
}
