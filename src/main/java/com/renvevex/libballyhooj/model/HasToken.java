/*
 * Contract for models exposing a token; Access returns its participant token.
 */
package com.renvevex.libballyhooj.model;

public interface HasToken {
    String getToken();
}
