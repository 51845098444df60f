package com.renvevex.librcl;

/**
 * Marks a message as a response; an outgoing one carries the 0x40 flag.
 */
public interface Response {
}
