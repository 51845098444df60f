/*
 * A call of type SIMPLE aimed at one contact, pairing its BriefContact with the contact token
 * passed in at construction; getCallType lets callers tell it apart from the other call kinds.
 */
package com.renvevex.lime.hlsdk.client.model;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class HLSimpleCall extends HLAbstractCall {

    private BriefContact mContact;
    private String mContactToken;

    public HLSimpleCall(BriefContact contact, String contactToken) {
        this.mContact = contact;
        this.mContactToken = contactToken;
    }

    public BriefContact getContact() {
        return mContact;
    }

    public String getContactToken() {
        return mContactToken;
    }

    @Override
    public Type getCallType() {
        return Type.SIMPLE;
    }
}
