/*
 * Pages through enterprise users matching the search term. The group stage is always the empty
 * dummy, so every row comes from searchEnterpriseUsers.
 */
package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

public class EnterpriseDirectoryDataSource extends CallableDataSource {

    public EnterpriseDirectoryDataSource(String searchTerm) {
        super(searchTerm);
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getGroupDeferred(String searchTerm, CorrectedPageInfo info) {
        // The empty result lets loadInitial and loadRange fill pages with users alone.
        return getDummyGroups();
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getContactDeferred(String searchTerm, CorrectedPageInfo info) {
        return HLClient.getInstance().searchEnterpriseUsers(
            searchTerm, info.getPage(), info.getPageSize()
        );
    }

    @Override
    public boolean showsGroups() {
        return false;
    }
}
