/*
 * Exposes the all-contacts paged list built from a SimpleContactDataSourceFactory.
 * invalidateDataSource sets the new search term, then invalidates the current source so a fresh
 * one runs the search.
 */
package com.renvevex.lime.contactdata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.renvevex.libballyhooj.model.Callable;

public class SimpleContactDataViewModel extends ViewModel {

    private SimpleContactDataSourceFactory simpleContactDataSourceFactory;
    private LiveData<PagedList<Callable>> callables;

    public SimpleContactDataViewModel() {
        //PageList Config
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(50)
                .setPrefetchDistance(0)
                .setEnablePlaceholders(true)
                .build();

        simpleContactDataSourceFactory =  new SimpleContactDataSourceFactory();
        callables = new LivePagedListBuilder<>(simpleContactDataSourceFactory, pagedListConfig).build();
    }

    public LiveData<PagedList<Callable>> getCallables() {
        return callables;
    }

    public void invalidateDataSource(String searchTerm) {
        // Order matters: the term is set first so the source created after invalidation uses it.
        simpleContactDataSourceFactory.setSearchTerm(searchTerm);
        simpleContactDataSourceFactory.invalidateLatestSource();
    }
}
