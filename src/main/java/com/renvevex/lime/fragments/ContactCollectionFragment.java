/*
 * Shared base for contact list fragments. A ContactDataViewModel's paged contacts feed a
 * ContactsDataAdapter, and a SearchView drives filtering. Subclasses supply the view model in
 * initViewModel, called from onCreate. They must call initRecyclerView and configureSearchView
 * once mRecyclerView and the layout exist. Search changes, resumes with an empty list, restored
 * state and enterprise refresh events all end in invalidateDataSource with the current search
 * text, and resetPosition tells the subclass's observer to scroll back to the top.
 */
package com.renvevex.lime.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SearchView;

import androidx.lifecycle.Observer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.ContactsDataAdapter;
import com.renvevex.lime.contactdata.ContactDataViewModel;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class ContactCollectionFragment extends RecyclerViewFragment implements
        SearchView.OnQueryTextListener, Observer<PagedList<Callable>> {


    /**
     * Set by the subclass in initViewModel during onCreate, so it is non-null from onResume on.
     */
    ContactDataViewModel viewModel;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * An empty string means no filter; this text is passed on every reload so a refresh keeps the
     * active filter.
     */
    String searchText = "";
    ContactsDataAdapter mDataAdapter = null;
    /**
     * Set by filterList and pull-to-refresh; the subclass's observer reads it and clears it after
     * the next list is shown.
     */
    boolean resetPosition = false;

    private SearchView mSearchView;

    /**
     * Read only when the adapter is created, so a change after initRecyclerView does not reach the
     * existing adapter.
     */
    public boolean showFavorites = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        initViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when a list was already delivered and is empty. A null value means nothing
        // has arrived yet, and loading is left to the observer.
        if (viewModel.getContacts().getValue() != null && viewModel.getContacts().getValue().isEmpty()) {
            updateData();
        }
    }

    protected abstract void initViewModel();

    protected void initRecyclerView() {
        // The adapter is kept across view recreation. Only the layout manager and the attachment
        // are redone for the new RecyclerView.
        if (mDataAdapter == null) {
            // The second argument is true for every subclass except
            // PersonalContactCollectionFragment.
            mDataAdapter = new ContactsDataAdapter(this, !(this instanceof PersonalContactCollectionFragment), showFavorites);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mDataAdapter);


        updateBackgroundColor();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        mSearchView.clearFocus();

        // Filtering already happened as the text changed, so submitting only drops focus; false
        // leaves the default SearchView handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Repeated identical text, such as "ann" arriving again after "ann", skips a needless
        // reload.
        if (!TextUtils.equals(s, searchText)) {
            searchText = s;
            filterList(searchText);
        }
        return false;
    }

    private void filterList(String filterString) {
        resetPosition = true;
        viewModel.invalidateDataSource(filterString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reloads only when the view is restored from saved state and an adapter already exists.
        if (mDataAdapter != null && savedInstanceState != null) {
            updateData();
        }
    }

    @Override
    public RecyclerView.Adapter getDataAdapter() {
        return mDataAdapter;
    }

    protected void configureSearchView(View layout) {
        mSearchView = layout.findViewById(R.id.search);

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setIconifiedByDefault(false);
    }

    @Override
    public void updateData() {
        super.updateData();
        // No reload happens without a signed-in user or before initRecyclerView has created the
        // adapter.
        if (HLClient.getInstance().getCurrentUser() != null && mDataAdapter != null) {
            viewModel.invalidateDataSource(searchText);
        }
    }

    /**
     * Finds the first loaded contact whose id matches c, copies c's favorite flag onto it and
     * refreshes just that row.
     */
    public void changeContactInfo(Callable c) {
        try {
            // With no list loaded, requireNonNull sends control to the outer catch, which logs and
            // returns.
            Objects.requireNonNull(viewModel.getContacts().getValue());
            for (Callable contact : viewModel.getContacts().getValue()) {
                if(contact == null) continue;
                try {
                    if (c.getId().equals(contact.getId())) {
                        Timber.d("you favorited %s", contact.getName());
                        contact.setFavorite(c.isFavorite());

                        // The position is found with indexOf on the same list, so only the changed
                        // row is rebound.
                        mDataAdapter.notifyItemChanged(viewModel.getContacts().getValue().indexOf(contact));
                        break;
                    }
                } catch (NullPointerException e) {
                    Timber.e(e);
                }
            }
        } catch (NullPointerException e) {
            Timber.e(e, "viewModel is probably null");
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);


        if (mDataAdapter != null) {
            updateBackgroundColor();
            mDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The search box is hidden only when the list is empty and no query is typed. Zero items with
     * query "" hides it, while zero results for "bob" keep it visible so the query can be cleared.
     */
    protected void decideSearchViewVisibility() {
        Resources res;
        // getResources throws when the fragment is detached. res then stays null and the whole
        // update is skipped.
        try {
            res = getResources();
        } catch (Exception e) {
            Timber.e(e, "not attached to an activity");
            res = null;
        }

        // The two paddings differ so that hidden and visible search boxes each get their own top
        // spacing from the dimension resources.
        if (mSearchView != null && res != null) {
            if (mDataAdapter.getItemCount() < 1 && mSearchView.getQuery().length() <= 0) {
                ((View) mSearchView.getParent()).setVisibility(View.GONE);
                mRecyclerView.setPadding(0, res.getDimensionPixelSize(R.dimen.list_padding_top), 0, getResources().getDimensionPixelSize(R.dimen.list_padding_bottom));
            } else {
                ((View) mSearchView.getParent()).setVisibility(View.VISIBLE);
                mRecyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.list_padding_bottom), 0, getResources().getDimensionPixelSize(R.dimen.list_padding_bottom));
            }
        }
    }

    /**
     * EventBus delivers this only while a subclass has registered this fragment.
     */
    @Subscribe
    public void onEnterpriseContactRefresh(EnterpriseContactRefreshEvent event) {
        Timber.d("onEnterpriseContactRefresh");
        updateData();
    }

}
