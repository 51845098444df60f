/*
 * Mutable pair of an image URL and a timestamp. The no-argument constructor starts with an empty
 * URL and a null timestamp, and the setters replace either value later.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.Date;

public class Avatar {
    private String mUrl;
    private Date mTimestamp;

    public Avatar() {
        this.mUrl = "";
        this.mTimestamp = null;
    }

    public Avatar(String url, Date timestamp) {
        this.mUrl = url;
        this.mTimestamp = timestamp;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public Date getTimestamp() {
        return this.mTimestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.mTimestamp = timestamp;
    }
}
