/*
 * Pairs a resource of any type with a string id; the id is fixed at construction and the class
 * offers no setter for either.
 */
package com.renvevex.lime.hlsdk.models.gss;

public class GssResource<T> {

    private T mResource;

    private final String mResourceId;

    public GssResource(String resourceId, T resource) {
        mResource = resource;
        mResourceId = resourceId;
    }

    public T getResource() {
        return mResource;
    }

    public String getResourceId() {
        return mResourceId;
    }
}
