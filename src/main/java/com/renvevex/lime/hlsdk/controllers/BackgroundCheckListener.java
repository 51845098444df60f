/*
 * Receives the verdict of a background check: true for a good background.
 */
package com.renvevex.lime.hlsdk.controllers;

interface BackgroundCheckListener {
    void onBackgroundCheckComplete(boolean goodBackground);
}
