package com.renvevex.libballyhooj.comm;

/**
 * How the XML-RPC part of a message is encoded, as named by its Encoding header.
 */
public enum MessageEncoding {
    TEXT("text"),
    DEFLATE("deflate");

    private final String mHeaderValue;

    MessageEncoding(String headerValue) {
        mHeaderValue = headerValue;
    }

    /**
     * The charset of the XML-RPC text before compression.
     */
    public String getCharset() {
        return "UTF-8";
    }

    /**
     * The encoding an Encoding header names, or null when it names none.
     */
    public static MessageEncoding getEncoding(String headerValue) {
        for (MessageEncoding encoding : values()) {
            if (encoding.mHeaderValue.equalsIgnoreCase(headerValue)) {
                return encoding;
            }
        }
        return null;
    }
}
