package com.renvevex.lime.hlsdk.models.galdr.events;

/**
 * Posted when the current user's permissions have been fetched again.
 */
public class UserPermissionsUpdatedEvent {
}
