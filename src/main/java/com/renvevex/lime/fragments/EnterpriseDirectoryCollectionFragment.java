/*
 * Enterprise directory list built on ContactCollectionFragment. It supplies
 * EnterpriseDirectoryDataViewModel, inflates the searchable list layout and submits each paged
 * list from the view model to the shared adapter. It is registered with EventBus from onCreate and
 * onCreateView and unregistered in onDestroyView, so refresh and contact-change events arrive
 * while it has a view. Pull-to-refresh, search and the first load all reload through
 * invalidateDataSource.
 */
package com.renvevex.lime.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.contactdata.EnterpriseDirectoryDataViewModel;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class EnterpriseDirectoryCollectionFragment extends ContactCollectionFragment implements Observer<PagedList<Callable>> {

    private TextView noContactsEnterpriseUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerToEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Timber.d("onCreateView");
        View layout = inflater.inflate(R.layout.contact_collection_search_section, container, false);
        // Registered again here: onDestroyView unregisters, and a recreated view gets no onCreate.
        registerToEventBus();
        noContactsEnterpriseUser = layout.findViewById(R.id.no_contacts_enterprise_user);
        try {
            noContactsEnterpriseUser.setText(getResources().getString(R.string.no_personal_contacts_message, ThemeManager.getInstance().getAppName(getContext())));
        } catch (Exception e) {
            Timber.e(e, "activity was null");
        }

        mRecyclerView = layout.findViewById(R.id.contact_search_list);
        initRecyclerView();

        configureSearchView(layout);
        decideSearchViewVisibility();

        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh);
        // The spinner stops 400 pixels from the top and is not scaled on the way.
        swipeRefreshLayout.setProgressViewEndTarget(false, 400);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dismissed at once. The reload shows up when the new list reaches
                // onChanged.
                swipeRefreshLayout.setRefreshing(false);
                resetPosition = true;
                viewModel.invalidateDataSource(searchText);
            }
        });

        // Loads on first display only when the disclaimer is accepted and the adapter holds no
        // rows. A kept adapter that already has rows skips the reload.
        if(HLClient.getInstance().isDisclaimerAccepted() && mDataAdapter.getItemCount() == 0)
            updateData();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterFromEventBus();
    }

    @Override
    protected void initViewModel() {
        // ViewModelProviders.of(this) scopes the view model to this fragment so it survives
        // configuration changes. The guard avoids fetching it twice.
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(this).get(EnterpriseDirectoryDataViewModel.class);
        }
        // With the fragment as lifecycle owner, lists are delivered only while it is started.
        viewModel.getContacts().observe(this, this);
    }

    @Override
    public void onChanged(PagedList<Callable> callables) {
        // The callback runs after the adapter has applied the new list. scrollToPosition(0) then
        // acts on the filtered rows, and decideSearchViewVisibility sees the new item count.
        mDataAdapter.submitList(callables, new Runnable() {
            @Override
            public void run() {
                if(resetPosition) {
                    mRecyclerView.scrollToPosition(0);
                    resetPosition = false;
                }
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                decideSearchViewVisibility();
            }
        });
    }

    @Subscribe
    public void onContactInfoChanged(CallableInfoChangedEvent event) {
        Timber.v("onContactInfoChanged");

        // Contact changes are applied only while a user is signed in; otherwise the event is
        // logged and dropped.
        if(HLClient.getInstance().getCurrentUser() != null) {
            changeContactInfo(event.getCallable());
        } else Timber.e("Current user is null!!!");
    }
}
