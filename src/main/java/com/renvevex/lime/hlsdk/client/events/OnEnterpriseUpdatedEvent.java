package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the user's enterprise has been fetched again.
 */
public class OnEnterpriseUpdatedEvent {
}
