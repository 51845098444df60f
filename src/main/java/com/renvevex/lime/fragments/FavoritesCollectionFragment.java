/*
 * Shows the user's favorite contacts as a paged list that refreshes itself. The ViewModel's
 * LiveData delivers each new PagedList to onChanged. onChanged hands the list to the adapter and
 * then switches between the "no favorites" view and the list. A pull-to-refresh gesture
 * invalidates the data source with the current search text, and a CallableInfoChangedEvent from
 * the event bus triggers updateData. Event bus registration is made in onCreate and onCreateView
 * and dropped in onDestroyView.
 */
package com.renvevex.lime.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.contactdata.FavoriteDataViewModel;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class FavoritesCollectionFragment extends ContactCollectionFragment
        implements Observer<PagedList<Callable>>
{
    private SwipeRefreshLayout swipeRefreshLayout;
    private View noFavoritesView;

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
    }

    /**
     * onCreate method is where all the initialization is done
     *
     * @param savedInstanceState saved instance state from the previous activity or fragment lifecycle stages
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The observer uses the fragment's own lifecycle, so it survives view teardown and is
        // attached once per onCreate.
        initViewModel();
        registerToEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;
        rootView = inflater.inflate(R.layout.contact_collection_search_section, container, false);
        // Registered again here: onDestroyView unregisters, and a recreated view gets no onCreate.
        registerToEventBus();

        noFavoritesView = rootView.findViewById(R.id.no_favorites);

        mRecyclerView = rootView.findViewById(R.id.contact_search_list);

        initRecyclerView();

        configureSearchView(rootView);
        decideSearchViewVisibility();

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once because the reload is asynchronous; resetPosition
                // makes onChanged scroll to the top when the new list arrives.
                swipeRefreshLayout.setRefreshing(false);
                resetPosition = true;
                viewModel.invalidateDataSource(searchText);
            }
        });

        // update data
        if(HLClient.getInstance().isDisclaimerAccepted()
                && mDataAdapter.getItemCount() == 0)
        {
            updateData();
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unregisterFromEventBus();
    }

    @Override
    protected void initViewModel()
    {
        // Get the ViewModel
        if (viewModel == null)
        {
            // The null check keeps a ViewModel that was already assigned;
            // ViewModelProviders.of(this) scopes it to this fragment.
            viewModel = ViewModelProviders.of(this).get(FavoriteDataViewModel.class);
        }
        // add observer for paged list
        viewModel.getContacts().observe(this, this);
    }

    @Override
    public RecyclerView.Adapter getDataAdapter()
    {
        return mDataAdapter;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Until the adapter exists there is nothing to recolour or rebind, so both steps are
        // skipped.
        if (mDataAdapter != null) {
            updateBackgroundColor();
            mDataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onChanged(PagedList<Callable> contacts)
    {
        // The callback runs after the new list is committed, so getItemCount there reflects the
        // submitted list.
        mDataAdapter.submitList(contacts, new Runnable() {
            @Override
            public void run() {
                // resetPosition is a one-shot flag: it is cleared after a single scroll to the
                // top.
                if(resetPosition)
                {
                    mRecyclerView.scrollToPosition(0);
                    resetPosition = false;
                }
                // An empty list shows no_favorites and hides the swipe layout; a list of 5 items
                // does the reverse.
                if(mDataAdapter.getItemCount() == 0)
                {
                    noFavoritesView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                }
                else
                {
                    noFavoritesView.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(
                            mDataAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                }
                decideSearchViewVisibility();
            }
        });
    }

    @Subscribe
    public void onContactInfoChanged(CallableInfoChangedEvent event)
    {
        Timber.v("onContactInfoChanged");

        // Data is reloaded only while a current user exists; otherwise the event is just logged as
        // an error.
        if(HLClient.getInstance().getCurrentUser() != null)
        {
            updateData();
        }
        else
        {
            Timber.e("Current user is null!!!");
        }
    }
}
