package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the server asks for the enterprise contacts to be fetched again.
 */
public class EnterpriseContactRefreshEvent {
}
