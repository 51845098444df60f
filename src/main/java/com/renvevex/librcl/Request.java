package com.renvevex.librcl;

/**
 * Marks a message as a request.
 */
public interface Request {
}
