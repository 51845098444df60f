/*
 * Event carrying the id of an uploaded resource, set once and returned by its getter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class ResourceUploadedEvent {
    String mResourceId;

    public ResourceUploadedEvent(String resourceId){
        mResourceId = resourceId;
    }

    public String getResourceId(){
        return mResourceId;
    }
}
