/*
 * Lists recent calls, newest first, in a RecyclerView backed by a SortedList that a
 * RecentContactsDataAdapter reads. Once the disclaimer is accepted, updateData replaces the list's
 * contents with the current user's recent calls. It runs on creation, on each
 * RecentCallsRefreshedEvent and after a successful swipe-to-refresh fetch. The sort callback turns
 * every SortedList change into the matching adapter notification. EventBus registration lasts from
 * onCreate to onDestroy, so refresh events still arrive while the view is destroyed.
 */
package com.renvevex.lime.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.RecentContactsDataAdapter;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RecentContactsCollectionFragment extends RecyclerViewFragment {
    // Fields
    private SortedList<RecentCall> mRecentCalls = null;
    /**
     * Created empty and passed to the adapter together with the sorted list; this class never
     * writes to it.
     */
    private LongSparseArray<Integer> mRecentCounter = null;
    private RecentContactsDataAdapter mDataAdapter = null;
    
    private SwipeRefreshLayout swipeRefreshLayout;
    
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The callback reads mDataAdapter only when the list changes, so creating the adapter on
        // the next lines is early enough; the first change comes from updateData below.
        mRecentCalls = new SortedList<>(RecentCall.class, sortRecentsCallBack);
        mRecentCounter = new LongSparseArray<>();
        mDataAdapter = new RecentContactsDataAdapter(this, mRecentCalls, mRecentCounter);
        registerToEventBus();
        // The list is filled before any view exists; the adapter is attached to the RecyclerView
        // later, in onCreateView.
        updateData();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        // Unregistering here rather than in onDestroyView matches the registration in onCreate.
        unregisterFromEventBus();
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_collection_section, container, false);
        mRecyclerView = rootView.findViewById(R.id.contact_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mDataAdapter);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Fetches recent calls through HLClient. On success the spinner stops and the list
                // is rebuilt from the current user; on failure only the spinner stops.
                HLClient.getInstance().getRecentCalls().then(result -> {
                    swipeRefreshLayout.setRefreshing(false);
                    updateData();
                }, e -> swipeRefreshLayout.setRefreshing(false));
            }
        });
        updateBackgroundColor();
        return rootView;
    }
    
    private SortedList.Callback<RecentCall> sortRecentsCallBack = new SortedList.Callback<RecentCall>() {
        @Override
        public int compare(RecentCall first, RecentCall second) {
            // The arguments are swapped so that calls sort by start time, latest first: a call
            // starting at 11:00 comes before one starting at 10:00.
            return second.getStartTime().compareTo(first.getStartTime());
        }
        
        @Override
        public void onInserted(int position, int count) {
            mDataAdapter.notifyItemRangeInserted(position, count);
        }
        
        @Override
        public void onRemoved(int position, int count) {
            mDataAdapter.notifyItemRangeRemoved(position, count);
        }
        
        @Override
        public void onMoved(int fromPosition, int toPosition) {
            mDataAdapter.notifyItemMoved(fromPosition, toPosition);
        }
        
        @Override
        public void onChanged(int position, int count) {
            mDataAdapter.notifyItemRangeChanged(position, count);
        }
        
        @Override
        public boolean areContentsTheSame(RecentCall oldItem, RecentCall newItem) {
            // Both checks compare the callable id and the start time. So two entries count as the
            // same item only when they share both, and then their contents are also treated as
            // unchanged.
            return (Objects.equals(oldItem.getCallable().getId(), newItem.getCallable().getId()) &&
                    oldItem.getStartTime().compareTo(newItem.getStartTime()) == 0);
        }
        
        @Override
        public boolean areItemsTheSame(RecentCall oldItem, RecentCall newItem) {
            return (Objects.equals(oldItem.getCallable().getId(), newItem.getCallable().getId()) &&
                    oldItem.getStartTime().compareTo(newItem.getStartTime()) == 0);
        }
    };
    
    @Override
    public RecyclerView.Adapter getDataAdapter() {
        return mDataAdapter;
    }
    
    @Subscribe
    public void refreshRecentCalls(RecentCallsRefreshedEvent event) {
        Timber.d("refreshRecentCalls");
        updateData();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The adapter is null before onCreate, so a setEnabled call before then only stores the
        // flag.
        if (mDataAdapter != null) {
            updateBackgroundColor();
            mDataAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void updateData() {
        super.updateData();
        if(HLClient.getInstance().isDisclaimerAccepted()) {
            if(mRecentCalls != null) {
                // Clearing first drops calls that are no longer present, addAll inserts the
                // current ones in sorted order, and notifyDataSetChanged then redraws every row.
                mRecentCalls.clear();
                mRecentCalls.addAll(HLClient.getInstance().getCurrentUser().getRecentCalls());
                mDataAdapter.notifyDataSetChanged();
            }
        }
    }
}
