/*
 * Contract for any model that exposes a username.
 */
package com.renvevex.libballyhooj.model;

public interface HasUsername {
    String getUsername();
}
