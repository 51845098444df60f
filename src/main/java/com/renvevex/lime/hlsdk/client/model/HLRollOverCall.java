/*
 * A call of type ROLLOVER identified by a numeric enterprise id and group id, both fixed at
 * construction and exposed through getters.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLRollOverCall extends HLAbstractCall {

    private int mEnterpriseId;
    private int mGroupId;

    public HLRollOverCall(int enterpriseId, int groupId) {
        this.mEnterpriseId = enterpriseId;
        this.mGroupId = groupId;
    }

    public int getEnterpriseId() {
        return mEnterpriseId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    @Override
    public Type getCallType() {
        return Type.ROLLOVER;
    }
}
