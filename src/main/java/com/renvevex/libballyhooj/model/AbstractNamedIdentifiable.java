package com.renvevex.libballyhooj.model;

/**
 * An identifiable model with a display name. The no-arg constructor leaves id and name null.
 */
public abstract class AbstractNamedIdentifiable<T> extends AbstractIdentifiable<T> {

    private String name;

    public AbstractNamedIdentifiable() {
    }

    public AbstractNamedIdentifiable(T id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
