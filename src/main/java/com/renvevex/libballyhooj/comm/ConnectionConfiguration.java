/*
 * Holds the settings for one connection: host, port, TLS flag, protocol and API versions, and a
 * header map. The constructor always puts the API key into that map under API_KEY_HEADER and
 * rejects a null key. getApiKey reads the key back from the headers.
 */
package com.renvevex.libballyhooj.comm;

import java.util.HashMap;

import java8.util.Optional;

public class ConnectionConfiguration
{
    public static final String API_KEY_HEADER = "x-torvator-api-key";
    
    //region objects
    private HashMap<String, String> mHeaders;
    private String mHost;
    private String mProtocolVersion;
    private String mApiVersion;
    private int mPort;
    private boolean mTls;
    //endregion

    public ConnectionConfiguration(String host, int port, boolean tls, String protocolVersion, String apiVersion, String apiKey)
    {
        // Null headers here make the other constructor start from an empty map.
        this(host, port, tls, protocolVersion, apiVersion, null, apiKey);
    }

    public ConnectionConfiguration(String host, int port, boolean tls, String protocolVersion, String apiVersion, HashMap<String, String> headers, String apiKey) throws IllegalStateException
    {
        mHost = host;
        mPort = port;
        mTls = tls;
        mProtocolVersion = protocolVersion;
        mApiVersion = apiVersion;

        // A map passed in is used itself rather than copied, so the caller's map also gains the
        // API key entry.
        mHeaders = Optional.ofNullable(headers).orElseGet(HashMap::new);

        // The key is checked only after the other fields are set, but a throw means no object is
        // returned.
        if (apiKey == null) throw new IllegalStateException("API key must be specified");

        mHeaders.put(API_KEY_HEADER, apiKey);
    }

    //region getters and setters
    public String getHost()
    {
        return mHost;
    }

    public int getPort()
    {
        return mPort;
    }

    public boolean isTls()
    {
        return mTls;
    }

    public String getProtocolVersion()
    {
        return mProtocolVersion;
    }

    public String getApiVersion()
    {
        return mApiVersion;
    }

    public HashMap<String, String> getHeaders()
    {
        // Returns the live map, so changes made through it, including to the API key entry, change
        // what getApiKey returns.
        return mHeaders;
    }

    public String getApiKey()
    {
        return getHeaders().get(API_KEY_HEADER);
    }
    //endregion
}
