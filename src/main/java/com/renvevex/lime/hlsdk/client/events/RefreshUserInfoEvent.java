package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted (sticky) when the current user's info has been refreshed.
 */
public class RefreshUserInfoEvent {
}
