/*
 * Mutable holder for a single resource id string, set at construction and replaceable through its
 * setter.
 */
package com.renvevex.libballyhooj.gss.models;

public class DocSharingPageInfo {
	
	private String mResourceId;
	
	public DocSharingPageInfo(String resourceId) {
		mResourceId = resourceId;
	}
	
	public String getResourceId() {
		return mResourceId;
	}
	
	public void setResourceId(String resourceId) {
		mResourceId = resourceId;
	}
}
