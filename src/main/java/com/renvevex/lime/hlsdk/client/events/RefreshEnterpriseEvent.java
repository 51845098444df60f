package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the user's enterprise data has been refreshed.
 */
public class RefreshEnterpriseEvent {
}
