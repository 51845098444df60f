/*
 * Stand-alone paging factory that always builds a SimpleContactDataSource with the current search
 * term and posts each new source to a LiveData. As with ContactDataSourceFactory, a new term takes
 * effect only after setSearchTerm and then invalidateLatestSource, which makes the paging library
 * call create again.
 */
package com.renvevex.lime.contactdata;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

public class SimpleContactDataSourceFactory extends DataSource.Factory<Integer, Callable> {

    private CallableDataSource latestSource;
    private MutableLiveData<CallableDataSource> sourceLiveData = new MutableLiveData<>();
    private String searchTerm = "";

    @NonNull
    @Override
    public DataSource<Integer, Callable> create() {
        latestSource = new SimpleContactDataSource(searchTerm);
        sourceLiveData.postValue(latestSource);
        return latestSource;
    }

    /**
     * Affects only sources created after this call.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void invalidateLatestSource() {
        if (latestSource != null)
            latestSource.invalidate();
    }
}
