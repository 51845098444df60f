/*
 * Personal contacts factory: the base create matches this class and builds a
 * PersonalContactDataSource, and the overrides repeat the base handling.
 */
package com.renvevex.lime.contactdata;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

public class PersonalContactDataSourceFactory extends ContactDataSourceFactory {

    @NonNull
    @Override
    public DataSource<Integer, Callable> create() {
        return super.create();
    }

    @Override
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    @Override
    public void invalidateLatestSource() {
        if (latestSource != null)
            latestSource.invalidate();
    }
}
