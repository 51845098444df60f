/*
 * Contract for any model that exposes an email address.
 */
package com.renvevex.libballyhooj.model;

public interface HasEmail {
    String getEmail();
}
