/*
 * Shows the team contact list from a paged ViewModel, with pull-to-refresh and search set up in
 * the base class. initViewModel makes this fragment observe the contacts LiveData, and onChanged
 * hands each new page list to the adapter. After a refresh, that delivery scrolls back to the top
 * once and reveals the list. The fragment registers on the event bus in onCreate and again in
 * onCreateView, and unregisters in onDestroyView, so it is subscribed again whenever its view is
 * recreated.
 */
package com.renvevex.lime.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.contactdata.TeamContactDataViewModel;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class TeamContactCollectionFragment extends ContactCollectionFragment implements Observer<PagedList<Callable>> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerToEventBus();
    }

    @Override
    protected void initViewModel() {
        // The ViewModel is created once and scoped to this fragment, and the fragment itself
        // serves as both lifecycle owner and observer.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(TeamContactDataViewModel.class);
        }
        viewModel.getContacts().observe(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView");
        View layoutView = inflater.inflate(R.layout.contact_collection_search_section, container /* root */, false /* attachToRoot */);
        // Registered again here: onDestroyView unregisters, and a recreated view gets no onCreate.
        registerToEventBus();

        mRecyclerView = (RecyclerView) layoutView.findViewById(R.id.contact_search_list);

        initRecyclerView();
        configureSearchView(layoutView);
        decideSearchViewVisibility();

        swipeRefreshLayout = (SwipeRefreshLayout) layoutView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setProgressViewEndTarget(false, 400);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dismissed right away. resetPosition makes the next delivered list
                // scroll to the top, and the invalidation keeps the current search text.
                swipeRefreshLayout.setRefreshing(false);
                resetPosition = true;
                viewModel.invalidateDataSource(searchText);
            }
        });
        // Loads only after the disclaimer is accepted and only when the adapter is still empty, so
        // a recreated view that already holds data is not reloaded.
        if (HLClient.getInstance().isDisclaimerAccepted() && mDataAdapter.getItemCount() == 0) {
            updateData();
        }
        return layoutView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterFromEventBus();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a recreation with saved state, the data is reloaded into the existing adapter.
        if (mDataAdapter != null && savedInstanceState != null) {
            updateData();
        }
        updateBackgroundColor();
    }

    @Subscribe
    public void onContactInfoChanged(CallableInfoChangedEvent event) {
        Timber.v("onContactInfoChanged");
        // Contact changes are applied only while a user is signed in; otherwise the event is only
        // logged.
        if (HLClient.getInstance().getCurrentUser() != null) {
            changeContactInfo(event.getCallable());
        } else {
            Timber.e("Current user is null!!!");
        }
    }

    @Override
    public void onChanged(PagedList<Callable> callables) {
        mDataAdapter.submitList(callables, new Runnable() {
            @Override
            public void run() {
                // This runs after the adapter has committed the new list, so the scroll lands on
                // the refreshed data.
                if (resetPosition) {
                    mRecyclerView.scrollToPosition(0);
                    resetPosition = false;
                }
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                decideSearchViewVisibility();

            }
        });
    }
}
