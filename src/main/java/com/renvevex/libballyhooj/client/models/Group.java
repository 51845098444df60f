/*
 * On-call group, placed on the Callable base as type ON_CALL_GROUP, with an enterprise id. Its
 * description is kept in extended-info slot 1.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;

import java.io.Serializable;

public class Group extends Callable<Serializable> {

    private Serializable enterpriseId;

    public Group(Serializable id, Serializable enterpriseId, String name, Avatar avatar,
                 boolean available, String description) {
        // The final flag is true, the same position BriefContact fills with its teamMember
        // argument.
        super(id, name, avatar, available, CallableType.ON_CALL_GROUP, true);
        setExtendedInfo1(description);
        // Kept as the raw Serializable it was given, not converted to any specific id type.
        this.enterpriseId = enterpriseId;
    }

    public String getDescription() {
        return getExtendedInfo1();
    }

    public Serializable getEnterpriseId() {
        return this.enterpriseId;
    }
}
