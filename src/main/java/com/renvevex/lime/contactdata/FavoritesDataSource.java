/*
 * Pages through the user's favorites: favorite call groups first when shouldCheckGroups allows,
 * then favorite contacts, both filtered by the search term. Without group permission the group
 * stage is an empty result and the list holds contacts only.
 */
package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

public class FavoritesDataSource extends CallableDataSource {

    public FavoritesDataSource(String searchTerm) {
        super(searchTerm);
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getGroupDeferred(String searchTerm, CorrectedPageInfo info) {
        if (shouldCheckGroups()) {
            return HLClient.getInstance().searchCallGroupFavorites(
                    searchTerm, info.page, info.pageSize
            );
        } else {
            return getDummyGroups();
        }
    }

    @Override
    public Promise<PaginatedResult, Throwable, Void> getContactDeferred(String searchTerm, CorrectedPageInfo info) {
        return HLClient.getInstance().searchFavoriteContacts(
                searchTerm, info.page, info.pageSize
        );
    }

    @Override
    public boolean showsGroups() {
        // Among these sources, only favorites reports that it shows groups.
        return true;
    }
}
