/*
 * Lists enterprise contacts, preceded by call-group users when shouldCheckGroups allows, through
 * HLClient search calls. Without that permission the group stage is the empty dummy result, so the
 * page holds contacts only.
 */
package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

public class EnterpriseContactDataSource extends CallableDataSource {

    public EnterpriseContactDataSource(String searchTerm) {
        super(searchTerm);
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getGroupDeferred(String searchTerm, CorrectedPageInfo info) {
        // Group search needs both enterprise membership and the call_rollover permission.
        if (shouldCheckGroups()) {
            return HLClient.getInstance().searchOnCallGroupUsers(
                searchTerm, info.page, info.pageSize
            );
        }
        return getDummyGroups();
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getContactDeferred(String searchTerm, CorrectedPageInfo info) {
        // The contact page comes from the enterprise contact search with the given page and size.
        return HLClient.getInstance().searchEnterpriseContacts(
            searchTerm, info.getPage(), info.getPageSize()
        );
    }

    @Override
    public boolean showsGroups() {
        return false;
    }
}
