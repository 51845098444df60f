/*
 * Shows the user's recent calls in a RecyclerView, one row per RecentCall taken from a SortedList
 * that the owning fragment supplies. onBindViewHolder hands each call to
 * RecentViewHolder.bindingRecentCall, which fills the row with the name, avatar, time, a repeat
 * count looked up by start time, direction icon and colour. It also sets how the row looks when
 * the fragment is enabled or disabled. Tapping a contact row places a call through the fragment,
 * or shows a snackbar for anonymous contacts. Long-pressing the row, or tapping its info frame,
 * opens PostCallActivity for that call when the tag-and-note permission allows it.
 */
package com.renvevex.lime.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.snackbar.Snackbar;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.PostCallActivity;
import com.renvevex.lime.controllers.SendInviteToCallActivity;
import com.renvevex.lime.fragments.RecentContactsCollectionFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.misc.Util;

public class RecentContactsDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Owning fragment, used for the context, for its enabled flag (checked on every bind and
	 * click), for starting activities and for placing calls.
	 */
	private RecentContactsCollectionFragment mFragment;
	/**
	 * Rows are read from this list by adapter position, so row order follows the SortedList's own
	 * ordering.
	 */
	private SortedList<RecentCall> mRecentCalls;
	/**
	 * Repeat counts keyed by a call's start time in epoch milliseconds; a missing key means the
	 * call is shown without a count.
	 */
	private LongSparseArray<Integer> mRecentCounter;

    /**
     * Create a new RecentContactsDataAdapter
     * @param fragment Recent contacts fragment
     *
     * @param recentCalls The Collection of calls to display
     */
    public RecentContactsDataAdapter(RecentContactsCollectionFragment fragment, SortedList<RecentCall> recentCalls, LongSparseArray<Integer> recentCounter) {
        mFragment = fragment;
        mRecentCalls = recentCalls;
        mRecentCounter = recentCounter;
    }
    
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_call_item, parent, false);
		return new RecentViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
        RecentCall recentCall = mRecentCalls.get(position);
		((RecentViewHolder)holder).bindingRecentCall(recentCall);
	}

	@Override
	public int getItemCount()
	{
        // A null list is treated as empty, so the RecyclerView shows no rows instead of failing.
        return (mRecentCalls != null ? mRecentCalls.size() : 0);
	}

    /**
     * Builds the intent for the post-call screen from the recents list: it passes the call id,
     * marks the source as recents and turns the survey off.
     */
    private Intent getCallDetailsIntent(RecentCall recentCall) {
        Intent intent = new Intent(mFragment.requireContext(), PostCallActivity.class);
        intent.putExtra("is_from_recents", true);
        intent.putExtra("call_id", recentCall.getCallId());
        intent.putExtra("show_survey", false);
        return intent;
    }
    /**
     * Row view holder; it keeps the bound RecentCall so the click handlers act on the call
     * currently shown, even after the view is recycled.
     */
    private class RecentViewHolder extends CallableViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Replaced on every bind; it stays null until the first bind, which the click guard below
         * handles.
         */
        private RecentCall recentCall;

        TextView callTime;
        AppCompatImageView onCallGroupIndicator;
        AppCompatImageView recentCallIcon;
        FrameLayout callInfoFrame;

        public RecentViewHolder(View itemView) {
            super(itemView);
            callTime = itemView.findViewById(R.id.recent_status_time);
            onCallGroupIndicator = itemView.findViewById(R.id.on_call_group_indicator);
            recentCallIcon = itemView.findViewById(R.id.recent_call_icon);
            callInfoFrame = itemView.findViewById(R.id.call_info_frame);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Rows do nothing while the fragment is disabled, matching the disabled look set in
            // bindingRecentCall.
            if(!mFragment.isEnabled())
                return;
            if (recentCall == null || recentCall.getCallable().getId() == null)
            {
                return;
            }
            // Only CONTACT entries react to a tap; taps on other callable types fall through and
            // do nothing.
            if(recentCall.getCallable().getType() == Callable.CallableType.CONTACT)
            {
                // Inactive contacts are ignored silently, with no message.
                if(!((BriefContact)recentCall.getCallable()).isActive())
                    return;
                if(((BriefContact)recentCall.getCallable()).isAnonymous()) {
                    // Anonymous contacts cannot be called, so a long snackbar is shown above the
                    // floating action button instead.
                    Snackbar snackbar = Snackbar.make(mFragment.requireActivity().findViewById(R.id.app_main_screen_root), R.string.CANNOT_CALL_ANONYMOUS_USERS, Snackbar.LENGTH_LONG)
                            .setAnchorView(mFragment.requireActivity().findViewById(R.id.fab));
                    // The invitation action is offered only when the current user has a help
                    // space; otherwise the snackbar carries just the message.
                    if(HLClient.getInstance().getCurrentUser().hasHelpSpace()) {
                        snackbar.setAction(R.string.send_invitation, new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mFragment.getContext(), SendInviteToCallActivity.class);
                                mFragment.startActivity(intent);
                            }
                        });
                    }
                    snackbar.show();
                }else {
                    // The contact token from the recent call is passed along with the callable, so
                    // the fragment places the call with it.
                    mFragment.callCallable(recentCall.getCallable(), recentCall.getContactToken());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (!mFragment.isEnabled())
                return false;

            // Uses the same condition that shows the info frame in bindingRecentCall, so
            // long-press and frame always agree. The long-click is consumed only when details open.
            if (HLPermissions.check("add_tag_and_note") && !TextUtils.isEmpty(recentCall.getCallId())) {
                mFragment.startActivity(getCallDetailsIntent(recentCall));
                return true;
            }

            return false;
        }

        /**
         * Sets every view property in both branches of each condition, because recycled holders
         * would otherwise keep the visibility, colours or filters of a previously bound call.
         */
        private void bindingRecentCall(RecentCall recentCall) {
            this.recentCall = recentCall;
            // The frame is made INVISIBLE rather than GONE, so it keeps its space and rows stay
            // aligned whether or not details are available.
            if (HLPermissions.check("add_tag_and_note") && !TextUtils.isEmpty(recentCall.getCallId())) {
                callInfoFrame.setVisibility(View.VISIBLE);
                // This listener uses the method parameter, so each new bind installs a listener
                // for the call now shown.
                callInfoFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mFragment.isEnabled())
                            return;

                        mFragment.startActivity(getCallDetailsIntent(recentCall));
                    }
                });
            } else {
                callInfoFrame.setVisibility(View.INVISIBLE);
            }
            Callable callable = recentCall.getCallable();
            bindCallable(callable);
            String time = Util.getFormattedStringFromDate(recentCall.getStartTime());
            int recentCount;
            try {
                // LongSparseArray.get returns null for a missing key, and unboxing that null into
                // an int throws; the catch then falls back to a count of 1.
                recentCount = mRecentCounter.get(recentCall.getStartTime().getTime());
            } catch (Exception e) {
                recentCount = 1;
            }
            // Only repeated calls get a suffix: with a count of 3 the time text becomes the
            // formatted time followed by " (3)", while a count of 1 adds nothing.
            if (recentCount > 1) {
                time += " (" + recentCount + ")";
            }
            callTime.setText(time);
            // Outgoing calls always use the secondary text colour; only incoming calls that were
            // not successful turn the name red.
            if (recentCall.isOutgoing()) {
                recentCallIcon.setImageDrawable(ContextCompat.getDrawable(mFragment.requireContext(), R.drawable.ic_outgoing_call_24px));
                name.setTextColor(ContextCompat.getColor(mFragment.requireContext(), R.color.textSecondaryColor));
            } else {
                recentCallIcon.setImageDrawable(ContextCompat.getDrawable(mFragment.requireContext(), R.drawable.ic_incoming_call_24px));
                if (!recentCall.isSuccessful()) {
                    name.setTextColor(ContextCompat.getColor(mFragment.requireContext(), R.color.red));
                } else {
                    name.setTextColor(ContextCompat.getColor(mFragment.requireContext(), R.color.textSecondaryColor));
                }
            }
            PictureManager.getInstance().loadImageIntoView(callable.getAvatarUrl(), callerAvatar);
            // Enabled rows get a background by callable type and clear any tint left from a
            // disabled bind.
            if (mFragment.isEnabled()) {
                switch (recentCall.getCallable().getType()) {
                    case CONTACT:
                        itemView.setBackground(ContextCompat.getDrawable(mFragment.requireContext(), R.drawable.contact_background));
                        onCallGroupIndicator.setVisibility(View.INVISIBLE);
                        break;
                    case ON_CALL_GROUP:
                        // A custom theme colour is used only when it has been changed and is not
                        // null; it is passed through Util.manipulateColorTransparency with 51, and
                        // the default on-call-group colour is used otherwise.
                        if (ThemeManager.getInstance().isMainColorChanged() && ThemeManager.getInstance().getMainColor() != null) {
                            itemView.setBackgroundColor(Util.manipulateColorTransparency(ThemeManager.getInstance().getMainColor(), 51));
                        } else {
                            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.on_call_group_background_color));
                        }
                        onCallGroupIndicator.setVisibility(View.VISIBLE);
                        onCallGroupIndicator.setColorFilter(Color.TRANSPARENT);
                        break;
                }
                itemView.setEnabled(true);
                itemView.setClickable(true);
                callerAvatar.setColorFilter(Color.TRANSPARENT);
            } else {
                switch (recentCall.getCallable().getType()) {
                    case CONTACT:
                        onCallGroupIndicator.setVisibility(View.INVISIBLE);
                        break;
                    case ON_CALL_GROUP:
                        onCallGroupIndicator.setVisibility(View.VISIBLE);
                        onCallGroupIndicator.setColorFilter(ContextCompat.getColor(mFragment.requireContext(), R.color.avatarTranslucentOverlay));
                        break;
                }
                itemView.setEnabled(false);
                itemView.setClickable(false);
                callerAvatar.setColorFilter(ContextCompat.getColor(mFragment.requireContext(), R.color.avatarTranslucentOverlay));
                itemView.setBackgroundColor(ContextCompat.getColor(mFragment.requireContext(), R.color.transparent));
            }
        }
    }
}
