/*
 * Builds a fresh CallableDataSource each time the paging library asks, choosing its kind from this
 * factory's concrete class and giving it the current search term. A new search takes effect
 * through setSearchTerm followed by invalidateLatestSource, which makes the library call create
 * again.
 */
package com.renvevex.lime.contactdata;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

public abstract class ContactDataSourceFactory extends DataSource.Factory<Integer, Callable> {

    /**
     * The source handed out most recently, and the one invalidateLatestSource targets.
     */
    protected CallableDataSource latestSource;
    protected MutableLiveData<CallableDataSource> sourceLiveData = new MutableLiveData<>();
    protected String searchTerm = "";

    @NonNull
    @Override
    public DataSource<Integer, Callable> create() {

        // Any subclass not matched here gets a FavoritesDataSource.
        if (this instanceof TeamContactDataSourceFactory) {
            latestSource = new EnterpriseContactDataSource(searchTerm);
        } else if (this instanceof PersonalContactDataSourceFactory) {
            latestSource = new PersonalContactDataSource(searchTerm);
        } else if (this instanceof EnterpriseDirectoryDataSourceFactory) {
            latestSource = new EnterpriseDirectoryDataSource(searchTerm);
        } else {
            latestSource = new FavoritesDataSource(searchTerm);
        }

        // postValue lets the source be published from whatever thread runs create.
        sourceLiveData.postValue(latestSource);
        return latestSource;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void invalidateLatestSource() {
        if (latestSource != null) {
            latestSource.invalidate();
        }
    }
}
