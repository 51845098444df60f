package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted when the recent calls have been fetched again.
 */
public class RecentCallsRefreshedEvent {
}
