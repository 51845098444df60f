package com.renvevex.lime.events;

/**
 * The user changed the details of their account.
 */
public class DetailsChangeEvent {
}
