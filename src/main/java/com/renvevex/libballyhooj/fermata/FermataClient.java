package com.renvevex.libballyhooj.fermata;

/**
 * The client of the fermata HTTP service. HLClientBase keeps a field of this type; no caller in the
 * tree calls a member of it (sign-in lookup goes through Volley in HLWelcomeFragment).
 */
public class FermataClient {
}
