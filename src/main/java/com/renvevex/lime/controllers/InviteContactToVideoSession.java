/*
 * During an ongoing video call, shows the first remote participant and a searchable, paged contact
 * list from which the user can invite someone into the call. onCreateView closes the host activity
 * when there are no remote participants. Otherwise it fills the participant header, then builds
 * the RecyclerView adapter before the activity-scoped view model whose paged list feeds it. Typing
 * in the search field and pulling to refresh both invalidate the view model's data source with the
 * current query. Confirming an invite sends it and closes the host activity.
 */
package com.renvevex.lime.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.SimpleContactDataAdapter;
import com.renvevex.lime.contactdata.SimpleContactDataViewModel;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.misc.PictureManager;

import java.util.List;

import timber.log.Timber;

public class InviteContactToVideoSession extends Fragment {

    private SimpleContactDataAdapter dataAdapter;
    private SimpleContactDataViewModel viewModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View rootView;
    private Intent resultIntent;
    /**
     * User id of the first remote participant, parsed in setupCurrentParticipant; it keeps its
     * previous value, 0 at first, when that id is not numeric.
     */
    private int currentContactId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search action appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invite_contact_to_video_session, container, false);

        List<StateParticipant> participants = HLGssVideoManager.getInstance().getRemoteParticipants();

        // Returning null after finishing avoids building views that depend on a participant.
        if (participants == null || participants.isEmpty()) {
            this.requireActivity().finish();
            return null;
        }

        setupCurrentParticipant();
        // The adapter must exist before the view model's observer can submit lists to it.
        initRecyclerView();
        initViewModel();

        resultIntent = new Intent();

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The spinner stops at once; the reload happens by invalidating the data source
                // with the current search text, which is null until the user types.
                swipeRefreshLayout.setRefreshing(false);
                viewModel.invalidateDataSource(searchText);
            }
        });

        return rootView;
    }

    private void initViewModel() {
        // The guard stops repeated view creation from adding more observers; both the view model
        // and the observation are tied to the activity, not to this fragment's view.
        if (viewModel == null) {
            Observer<PagedList<Callable>> callablesObserver = new Observer<PagedList<Callable>>() {
                @Override
                public void onChanged(PagedList<Callable> callables) {
                    dataAdapter.submitList(callables);
                }
            };
            viewModel = new ViewModelProvider(requireActivity()).get(SimpleContactDataViewModel.class);
            viewModel.getCallables().observe(requireActivity(), callablesObserver);

        }
    }

    private void initRecyclerView() {
        if (rootView != null) {
            dataAdapter = new SimpleContactDataAdapter(this);
            recyclerView = rootView.findViewById(R.id.simple_contact_list);
            recyclerView.setItemAnimator(null);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
            recyclerView.setAdapter(dataAdapter);
        }
    }

    public int getCurrentContactId() {
        return currentContactId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the host when the call ended while this screen was in the background.
        if (!HLClient.getInstance().isInCall()) {
            this.requireActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Timber.d("andr-2143 onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite_contact_to_video_session, menu);
        // The action view is stretched to full width so the expanded search field fills the
        // toolbar.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Clears focus on submit; returning false leaves the SearchView's default submit
                // handling in place.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchText) {
                // Each keystroke stores the query for later refreshes and reloads the list with
                // it.
                InviteContactToVideoSession.this.searchText = searchText;
                filterList(InviteContactToVideoSession.this.searchText);
                return false;
            }
        });
        menu.findItem(R.id.search_friends);
    }

    String searchText;
    SearchView searchView;


    public void sendInvite(Callable contact) {
        new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.send_invitation))
                .setMessage(getString(R.string.invite_user_to_join_call, contact.getName()))
                .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the active call entry's session token and the current call id; the
                        // contact id must be an Integer for the cast to succeed, and the host
                        // activity closes right after the invite is sent.
                        HLClient.getInstance().sessionVideoInviteWitchContact(HLClient.getInstance().getHLGaldrClient().getActiveGaldrCallEntryInfo().getSessionToken(),
                                HLClient.getInstance().getCallId(), (Integer) contact.getId(), contact.getName());
                        requireActivity().finish();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create()
                .show();
    }

    private void setupCurrentParticipant() {
        // Only the first remote participant is shown; onCreateView has already checked that the
        // list is non-empty.
        StateParticipant participant = HLGssVideoManager.getInstance().getRemoteParticipants().get(0);
        if (participant != null) {
            if (rootView != null) {
                TextView display_name = rootView.findViewById(R.id.contactName);
                View extendedInfo1 = rootView.findViewById(R.id.extended_info_1);
                View extendedInfo2 = rootView.findViewById(R.id.extended_info_2);
                extendedInfo1.setVisibility(View.GONE);
                extendedInfo2.setVisibility(View.GONE);
                display_name.setText(participant.getName());
                try {
                    // Participant user ids are strings; a non-numeric one throws
                    // NumberFormatException, caught below, and then no avatar is loaded.
                    currentContactId = Integer.valueOf((String) participant.getUserId());
                    HLClient.getInstance().getContact(currentContactId).then(contact -> {
                        // The lookup completes asynchronously, so the callback stops if the
                        // activity has gone away in the meantime.
                        if (getActivity() == null || getActivity().isDestroyed()) return;
                        String imageUrl = null;
                        if (contact != null) {
                            imageUrl = contact.getAvatarUrl();
                        }
                        if (contact != null) {
                            PictureManager.getInstance()
                                    .loadImageIntoView(imageUrl, (AppCompatImageView) rootView.findViewById(R.id.contact_avatarImage));
                        }
                    }, error -> {
                        Timber.e(error, "couldn't get contact");
                    });

                } catch (NumberFormatException e) {
                    Timber.e(e, "you're talking to an anonymous user");
                }
                // Returning early keeps the header visible; falling through hides it when there is
                // no participant or no view.
                return;
            }
        }

        if (rootView != null) {
            View currentParticipant = rootView.findViewById(R.id.current_participant);
            currentParticipant.setVisibility(View.GONE);
        }
    }

    private void filterList(String text) {
        viewModel.invalidateDataSource(text);
    }

}
