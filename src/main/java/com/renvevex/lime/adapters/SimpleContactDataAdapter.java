/*
 * Lists contacts to invite into a video session, loading them page by page through
 * PagedListAdapter. Items are compared by id and by name plus avatar URL so the list can animate
 * changes. Each row is a ContactHolder that shows the contact, or a loading placeholder while its
 * item is still null. A tap either warns that the contact is already in the call or asks the
 * owning InviteContactToVideoSession to send an invite.
 */
package com.renvevex.lime.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.controllers.InviteContactToVideoSession;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.misc.PictureManager;

public class SimpleContactDataAdapter extends PagedListAdapter<Callable, RecyclerView.ViewHolder> {

    private InviteContactToVideoSession fragment;

    public SimpleContactDataAdapter(InviteContactToVideoSession fragment) {
        // The diff callback decides which rows animate or rebind when a new page list arrives; a
        // row's content counts as changed only when the name or avatar URL differs.
        super(new DiffUtil.ItemCallback<Callable>() {
            @Override
            public boolean areItemsTheSame(@NonNull Callable oldItem, @NonNull Callable newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull Callable oldItem, @NonNull Callable newItem) {
                boolean functionReturn = oldItem.getName().equals(newItem.getName());
                boolean sameAvatar = oldItem.getAvatarUrl().equals(newItem.getAvatarUrl());
                functionReturn = functionReturn && sameAvatar;
                return functionReturn;
            }
        });
        this.fragment = fragment;
        HLGssVideoManager.getInstance().getParticipants();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = fragment.getLayoutInflater().inflate(R.layout.invite_contact_item, parent, false);
        return new ContactHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getItem returns null for placeholders whose page is not loaded yet, so those rows get
        // the loading state instead of data.
        Callable callable = getItem(position);
        if (callable != null) {
            ((ContactHolder)holder).bindCallable(callable);
        }
        else {
            ((ContactHolder)holder).clear();
        }
    }

    private class ContactHolder extends CallableViewHolder implements View.OnClickListener {
        /**
         * Set by clear and reset by bindCallable, so taps on placeholder rows are ignored.
         */
        boolean isNull;
        boolean isContactInCall;
        Callable callable;

        ContactHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

        }
        @Override
        void bindCallable(Callable callable) {
            super.bindCallable(callable);

            this.callable = callable;
            // Check if user is in call
            isContactInCall = (((Integer) callable.getId()).intValue() == fragment.getCurrentContactId());
            if (isContactInCall) {
                // The contact already in the call gets a check icon instead of its avatar.
                callerAvatar.setImageResource(R.drawable.ic_check_circle_black_54a_24dp);
                ContextCompat.getColor(fragment.requireActivity(), R.color.primaryColor);
            } else {
                PictureManager.getInstance().loadImageIntoView(callable.getAvatarUrl(), callerAvatar);
            }
            isNull = false;
        }

        void clear() {
            name.setText(R.string.loading);
            // An empty URL is loaded so the avatar left from a previously bound contact does not
            // stay on the placeholder row.
            PictureManager.getInstance().loadImageIntoView("", callerAvatar);
            isNull = true;
        }

        @Override
        public void onClick(View v) {
            if (!isNull) {
                // The contact already in the call gets a toast with their name instead of a second
                // invite.
                if (isContactInCall) {
                    ((ClientActivity)fragment.requireActivity()).showToast(R.string.user_already_in_call, callable.getName());
                } else {
                    fragment.sendInvite((callable));
                }
            }
        }
    }
}
