package com.renvevex.libballyhooj.gss.models;

/**
 * A resource uploaded to a session (e.g. a photo), known by the name and type it was uploaded
 * with. The data itself is fetched with get_resource.
 */
public class Resource {

    private final String name;
    private final String type;

    public Resource(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
