/*
 * Holds one paged, observable list of Callables whose source kind is chosen from the view model's
 * concrete class. The constructor pairs a ContactDataSourceFactory with a paging config.
 * invalidateDataSource later applies a new search term by invalidating the current source, so the
 * factory builds another.
 */
package com.renvevex.lime.contactdata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.renvevex.libballyhooj.model.Callable;

public abstract class ContactDataViewModel extends ViewModel {

    private ContactDataSourceFactory contactDataSourceFactory;
    private LiveData<PagedList<Callable>> contacts;

    ContactDataViewModel() {
        //PageList Config
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(50)
                .setInitialLoadSizeHint(50)
                .setPrefetchDistance(0)
                .setEnablePlaceholders(true)
                .build();

        // Unmatched subclasses, such as FavoriteDataViewModel, fall through to the favorites
        // factory.
        if (this instanceof TeamContactDataViewModel) {
            contactDataSourceFactory = new TeamContactDataSourceFactory();
        } else if (this instanceof PersonalContactDataViewModel) {
            contactDataSourceFactory = new PersonalContactDataSourceFactory();
        } else if (this instanceof EnterpriseDirectoryDataViewModel) {
            contactDataSourceFactory = new EnterpriseDirectoryDataSourceFactory();
        } else {
           contactDataSourceFactory = new FavoritesDataSourceFactory();
        }

        contacts = new LivePagedListBuilder<>(contactDataSourceFactory, pagedListConfig).build();
    }

    public LiveData<PagedList<Callable>> getContacts() {
        return contacts;
    }

    public void invalidateDataSource(String searchTerm) {
        // The term must be set before invalidating, since the next create reads it.
        contactDataSourceFactory.setSearchTerm(searchTerm);
        contactDataSourceFactory.invalidateLatestSource();
    }
}
