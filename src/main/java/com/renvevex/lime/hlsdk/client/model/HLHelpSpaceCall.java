/*
 * A call of type HELP_SPACE that carries only a URL, returned unchanged by getUrl.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLHelpSpaceCall extends HLAbstractCall {

    private String mUrl;

    public HLHelpSpaceCall(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public Type getCallType() {
        return Type.HELP_SPACE;
    }
}
