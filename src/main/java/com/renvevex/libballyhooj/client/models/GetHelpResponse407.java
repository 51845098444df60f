package com.renvevex.libballyhooj.client.models;

/**
 * Result of session_get_help (API 4.0.7). Callers only pass it on; nothing is read from it.
 */
public class GetHelpResponse407 {
}
