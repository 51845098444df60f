/*
 * Pages through the user's own contacts via searchUserContacts. Groups are never fetched, so the
 * group stage is the empty dummy and every row is a contact.
 */
package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

public class PersonalContactDataSource extends CallableDataSource {

    public PersonalContactDataSource(String searchTerm) {
        super(searchTerm);
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getGroupDeferred(String searchTerm, CorrectedPageInfo info) {
        // The empty group result leaves each page to the contact request alone.
        return getDummyGroups();
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getContactDeferred(String searchTerm, CorrectedPageInfo info) {
        return HLClient.getInstance().searchUserContacts(
            searchTerm, info.getPage(), info.getPageSize()
        );
    }

    @Override
    public boolean showsGroups() {
        return false;
    }
}
