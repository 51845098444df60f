/*
 * Shows a paged, searchable list of contacts from PersonalContactDataViewModel and lets the user
 * select several of them in an action mode to delete them. The view model's PagedList pages reach
 * onChanged, which hands them to the inherited adapter. Once each list is applied, the commit
 * callback chooses one of three views: the list, a looping guide video for non-enterprise users,
 * or an empty view for enterprise users. Swipe-to-refresh, a sticky contacts-updated event and the
 * end of a delete all reload by invalidating the data source with the current search text. The
 * selection lives in selectedContacts, which the action mode callbacks and the select and deselect
 * methods share, and it survives recreation through the saved state bundle.
 */
package com.renvevex.lime.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.contactdata.PersonalContactDataViewModel;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.Promise;

import timber.log.Timber;

public class PersonalContactCollectionFragment extends ContactCollectionFragment implements ActionMode.Callback, Observer<PagedList<Callable>> {
    /**
     * Set when the action mode is created and cleared in onDestroyActionMode; only a non-null
     * value there lets onDestroyActionMode clear the selection and redraw.
     */
    private ActionMode mActionMode = null;
    /**
     * Integer values added through selectContact; on remove each one is passed to deleteContact,
     * and the whole list is saved under the key checkStates.
     */
    private ArrayList<Integer> selectedContacts = new ArrayList<>();
    
    /**
     * Guide shown with a looping video when a non-enterprise user has no contacts; onResume and
     * onPause start and pause the video depending on this view's visibility.
     */
    private View noContactsGuideLayout;
    /**
     * Empty view shown instead when the list is empty and the user is in an enterprise.
     */
    private View noContactsEnterpriseUser;
    private VideoView videoView;
    
    private TextView appDescription;
    private TextView howToAddContacts;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here and again in onCreateView, and unregistration in
        // onDestroyView. registerToEventBus ignores the call while already registered.
        registerToEventBus();
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Timber.d("onCreateView");
        View rootView = inflater.inflate(R.layout.contact_collection_search_section, container, false);
        registerToEventBus();
        
        noContactsGuideLayout = rootView.findViewById(R.id.no_contacts_guide_layout);
        noContactsEnterpriseUser = rootView.findViewById(R.id.no_contacts_enterprise_user);
        appDescription = rootView.findViewById(R.id.app_description);
        howToAddContacts = rootView.findViewById(R.id.how_to_add_contacts);
        try {
            // Both strings take the app name from ThemeManager as a format argument; if anything
            // throws, such as requireActivity with no activity, the error is logged and the
            // layout's own texts stay.
            appDescription.setText(requireActivity().getResources().getString(R.string.app_description, ThemeManager.getInstance().getAppName(getContext())));
            howToAddContacts.setText(requireActivity().getResources().getString(R.string.how_to_add_contacts, ThemeManager.getInstance().getAppName(getContext())));
        } catch (Exception e) {
            Timber.e(e, "activity was null");
        }
        videoView = rootView.findViewById(R.id.video_view);
        // The video source is an android.resource URI built from the package name and a fixed
        // numeric resource id.
        videoView.setVideoURI(Uri.parse("android.resource://" + requireActivity().getPackageName() + "/2131755016"));
        
        mRecyclerView = rootView.findViewById(R.id.contact_search_list);
        initRecyclerView();
        configureSearchView(rootView);
        decideSearchViewVisibility();
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setProgressViewEndTarget(false, 400);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once rather than when data arrives; resetPosition makes the
                // next committed list scroll to the top, and passing searchText keeps the current
                // filter.
                swipeRefreshLayout.setRefreshing(false);
                resetPosition = true;
                viewModel.invalidateDataSource(searchText);
            }
        });
        // Data is requested only after the disclaimer is accepted and only while the adapter is
        // empty, so a new view over an adapter that already holds items does not reload.
        if (HLClient.getInstance().isDisclaimerAccepted()) {
            if (mDataAdapter.getItemCount() == 0) {
                updateData();
            }
        }
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterFromEventBus();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The guide video restarts only if the empty-state guide is showing.
        if (noContactsGuideLayout.getVisibility() == View.VISIBLE) {
            videoView.start();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }
    
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPersonalContactsUpdated(PersonalContactsUpdatedEvent event) {
        Timber.d("onPersonalContactsUpdated");
        // Failed updates are ignored, but the event is still removed; as a sticky event it would
        // otherwise be delivered again each time onCreateView registers the fragment.
        if (event.isSuccess()) {
            updatePersonalContacts();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }
    
    @Subscribe
    public void onContactInfoChanged(CallableInfoChangedEvent changedEvent) {
        Timber.v("onContactInfoChanged");
        // Contact changes are applied only while a current user exists; otherwise they are only
        // logged.
        if (HLClient.getInstance().getCurrentUser() != null) {
            changeContactInfo(changedEvent.getCallable());
        } else {
            Timber.e("Current user is null!!!");
        }
    }
    
    @Override
    protected void initViewModel() {
        // The view model is fetched once per instance, but observe runs on every initViewModel
        // call, with this fragment as both lifecycle owner and observer.
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(this).get(PersonalContactDataViewModel.class);
        }
    
        viewModel.getContacts().observe(this, this);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restoring needs both a saved bundle and an existing adapter; the saved selection
        // replaces the current list and data is requested again.
        if ((mDataAdapter != null) && (savedInstanceState != null)) {
            selectedContacts = savedInstanceState.getIntegerArrayList("checkStates");
            updateData();
        }
        updateBackgroundColor();
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putIntegerArrayList("checkStates", selectedContacts);
    }
    
    public void updatePersonalContacts() {
        // Does nothing until a current user and the adapter exist; then it reloads through the
        // view model with the active search text.
        if (HLClient.getInstance().getCurrentUser() != null) {
            if (mDataAdapter != null) {
                viewModel.invalidateDataSource(searchText);
            }
        }
    }
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = requireActivity().getMenuInflater();
        mActionMode = mode;
        inflater.inflate(R.menu.context, menu);
        // The title is the number of selected entries, for example 3 after three different values
        // were selected.
        mActionMode.setTitle("" + selectedContacts.size());
        return true;
    }
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells ActionMode that the menu was not changed.
        return false;
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.remove:
                // One delete request is sent for each selected value, and only the last request's
                // promise gets a done callback that reloads the list. mode.finish() comes after
                // the loop because onDestroyActionMode clears selectedContacts.
                for (int i = 0; i < selectedContacts.size(); i++) {
                    Promise promise = HLClient.getInstance().deleteContact(selectedContacts.get(i));
                    if (i == selectedContacts.size() - 1) {
                        promise.done((DoneCallback<Integer>) result -> viewModel.invalidateDataSource(searchText));
                    }
                }
                mode.finish();
                return true;
        }
        return false;
    }
    
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        try {
            ((AppMainScreen) requireActivity()).setActionMode(false);
            if (mActionMode != null) {
                mActionMode = null;
                selectedContacts.clear();
                mDataAdapter.notifyDataSetChanged();
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            Timber.e(e, "error exiting action mode");
        }
    }
    
    public ActionMode getActionMode() {
        return mActionMode;
    }
    
    public void setActionMode(ActionMode actionMode) {
        this.mActionMode = actionMode;
    }
    
    public ArrayList<Integer> getSelectedPositions() {
        // The field itself is returned, so changes made by callers change the selection.
        return selectedContacts;
    }
    
    public void deselectContact(Integer position) {
        // Because position is an Integer, ArrayList.remove(Object) is chosen and the value is
        // removed, not the element at that index: with [5, 2], deselectContact(2) leaves [5].
        selectedContacts.remove(position);
    }
    
    public void selectContact(Integer position) {
        // Duplicates are skipped, so selecting the same value twice still counts as one entry in
        // the title.
        if (!selectedContacts.contains(position)) {
            selectedContacts.add(position);
        }
    }
    
    @Override
    public void onChanged(PagedList<Callable> callables) {
        // The work runs in the commit callback, after the adapter has applied the new list, so
        // getItemCount already reflects it.
        mDataAdapter.submitList(callables, new Runnable() {
            @Override
            public void run() {
                // resetPosition is set by a pull-to-refresh and used up by the first list
                // committed after it.
                if (resetPosition) {
                    mRecyclerView.scrollToPosition(0);
                    resetPosition = false;
                }
                // A non-enterprise user with no items gets the guide and the looping video.
                // Otherwise the guide is hidden and the list shows if it has items, else the
                // enterprise empty view does. For example, an enterprise user with 0 items sees
                // swipeRefreshLayout gone and noContactsEnterpriseUser visible.
                if (!HLClient.getInstance().getCurrentUser().inEnterprise() && mDataAdapter.getItemCount() == 0) {
                    noContactsGuideLayout.setVisibility(View.VISIBLE);
                    videoView.start();
                    // Restarting on completion makes the guide video loop.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            videoView.start();
                        }
                    });
                    swipeRefreshLayout.setVisibility(View.GONE);
                    noContactsEnterpriseUser.setVisibility(View.GONE);
                } else {
                    noContactsGuideLayout.setVisibility(View.GONE);
                    videoView.pause();
                    swipeRefreshLayout.setVisibility(mDataAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    noContactsEnterpriseUser.setVisibility(mDataAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }
                decideSearchViewVisibility();
            }
        });
    }
}
