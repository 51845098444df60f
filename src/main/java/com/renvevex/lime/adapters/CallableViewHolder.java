/*
 * Binds one Callable into a list row: it fills the name and two optional info lines, and dims the
 * whole row when the Callable is not reachable. The row holders in ContactsDataAdapter call this
 * bindCallable first and then layer their own favorite, enabled and selection state on top.
 */
package com.renvevex.lime.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;

class CallableViewHolder extends RecyclerView.ViewHolder {
    TextView name;
    TextView extendedInfo1;
    TextView extendedInfo2;

    AppCompatImageView callerAvatar;

    /**
     * Kept so that the click handlers in subclasses act on the item bound most recently to this
     * row.
     */
    Callable callable;

    CallableViewHolder(@NonNull View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.contactName);
        extendedInfo1 = itemView.findViewById(R.id.extended_info_1);
        extendedInfo2 = itemView.findViewById(R.id.extended_info_2);

        callerAvatar = itemView.findViewById(R.id.contact_avatarImage);
    }

    void bindCallable(Callable callable) {
        this.callable = callable;

        // Only CONTACT-type items are cast and checked for anonymity, so every other type shows
        // its own name.
        if(isAnonymous(callable)) {
            name.setText(R.string.anonymous);
        } else {
            name.setText(callable.getName());
        }

        // Visibility is set in both branches because rows are recycled, and a row that showed text
        // for an earlier item must be hidden when the new item has none.
        if(! TextUtils.isEmpty(callable.getExtendedInfo1())) {
            extendedInfo1.setVisibility(View.VISIBLE);
            extendedInfo1.setText(callable.getExtendedInfo1());
        } else {
            extendedInfo1.setVisibility(View.GONE);
        }

        if(! TextUtils.isEmpty(callable.getExtendedInfo2())) {
            extendedInfo2.setVisibility(View.VISIBLE);
            extendedInfo2.setText(callable.getExtendedInfo2());
        } else {
            extendedInfo2.setVisibility(View.GONE);
        }

        // Both alpha states are written on every bind for the same recycling reason; 128 out of
        // 255 on the avatar roughly matches the 0.5 alpha on the texts.
        if (!callable.isReachable()) {
            callerAvatar.setImageAlpha(128);
            name.setAlpha(.5f);
            extendedInfo1.setAlpha(.5f);
            extendedInfo2.setAlpha(.5f);
        } else {
            callerAvatar.setImageAlpha(255);
            name.setAlpha(1);
            extendedInfo1.setAlpha(1);
            extendedInfo2.setAlpha(1);
        }
    }

    boolean isAnonymous(Callable callable) {
        // The cast runs only after the type check passes, because && short-circuits.
        return callable.getType() == Callable.CallableType.CONTACT && ((BriefContact) callable).isAnonymous();
    }
}
