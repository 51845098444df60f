/*
 * Pages Callables, both contacts and on-call groups, into a RecyclerView, and picks a group row or
 * a contact row for each position from the item's type. Diffing treats two items as the same when
 * their ids match, and rebinds them only when the name, avatar URL or favorite flag differs. Both
 * row holders read the owning fragment's enabled state at bind time to draw a live or greyed-out
 * row. They toggle favorites through HLClient and forward taps to the fragment's callCallable. In
 * the personal contacts fragment with an action mode open, contact taps toggle selection instead,
 * and the fragment's selected ids set each row's activated state.
 */
package com.renvevex.lime.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.fragments.ContactCollectionFragment;
import com.renvevex.lime.fragments.FavoritesCollectionFragment;
import com.renvevex.lime.fragments.PersonalContactCollectionFragment;
import com.renvevex.lime.fragments.TeamContactCollectionFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.misc.Util;

import java.io.Serializable;

public class ContactsDataAdapter extends PagedListAdapter<Callable, RecyclerView.ViewHolder> {

    private boolean mShowingEnterprise;

    private ContactCollectionFragment fragment;

    private boolean isShowingGroups;
    /**
     * Passed to each holder when it is created; holders keep the value they received.
     */
    private boolean isShowingFavorites;

    public ContactsDataAdapter(ContactCollectionFragment fragment, boolean showingEnterprise, boolean showFavorites) {
        super(new AsyncDifferConfig.Builder<>(new DiffUtil.ItemCallback<Callable>() {
            @Override
            public boolean areItemsTheSame(@NonNull Callable oldCallable, @NonNull Callable newCallable) {
                return oldCallable.getId() == newCallable.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull Callable oldCallable, @NonNull Callable newCallable) {
                // Runs only on pairs that areItemsTheSame matched. A change limited to other
                // fields, such as extended info or reachability, does not trigger a rebind.
                boolean isNameSame = oldCallable.getName().equals(newCallable.getName());
                boolean isAvatarSame = oldCallable.getAvatarUrl().equals(newCallable.getAvatarUrl());
                boolean isFavoriteSame = oldCallable.isFavorite() == newCallable.isFavorite();

                return isNameSame && isAvatarSame && isFavoriteSame;
            }
        }).build());

        this.fragment = fragment;

        mShowingEnterprise = showingEnterprise;

        this.isShowingFavorites = showFavorites;

        /* Groups are shown for favorites and team contacts. */
        if(fragment instanceof TeamContactCollectionFragment || fragment instanceof FavoritesCollectionFragment) {
            this.isShowingGroups = true;
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the layout resource id itself, as returned by getItemViewType, so it
        // can be inflated directly.
        if(viewType == R.layout.group_item) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
            return new GroupViewHolder(v, isShowingFavorites);
        }

        // Every other type, including 0 for an empty list, gets a contact row.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        return new ContactViewHolder(v, isShowingFavorites);
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ContactViewHolder) {
            if (getItemCount()>0) {
                Callable callable = (Callable) getItem(position);
                ContactViewHolder conHolder = (ContactViewHolder) holder;

                // A null item is a paging placeholder that has not loaded yet; the row shows a
                // loading state until it is bound again.
                if (callable != null) {
                    conHolder.bindCallable(callable);
                } else {
                    conHolder.cleanContact();
                }
            }
        } else if(holder instanceof GroupViewHolder){
            // A group type is given only to a loaded, non-null item (see isPositionGroup), so this
            // bind always receives a real item.
            Callable callable = (Callable) getItem(position);
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            groupHolder.bindCallable(callable);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionGroup(position)) {
            return R.layout.group_item;
        } else {
            // For example, an empty list yields type 0.
            return getItemCount() > 0 ? R.layout.contact_item : 0;
        }
    }

    private boolean isPositionGroup(int position) {
        // Checks the count and null first, so an unloaded placeholder is never reported as a
        // group.
        return getItemCount() > 0 && getItem(position) != null && getItem(position).getType() == Callable.CallableType.ON_CALL_GROUP;
    }

    public void setShowingEnterprise(boolean showingEnterprise) {
        this.mShowingEnterprise = showingEnterprise;
    }
    protected class ContactViewHolder extends CallableViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView favoriteToggle;
        FrameLayout favoriteImgFrame;

        /* Whether the favorite toggle is shown. */
        boolean showFavorites;

        ContactViewHolder(View itemView, boolean showFavorite) {
            super(itemView);

            this.showFavorites = showFavorite;

            favoriteImgFrame = itemView.findViewById(R.id.contact_info_frame);
            favoriteToggle = itemView.findViewById(R.id.contact_favorite_toggle);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Resets a recycled row for a placeholder. It shows the loading text, hides both info
         * lines, clears the star and its handler, and disables taps while the callable field still
         * holds the previous item.
         */
        private void cleanContact() {
            name.setText(R.string.loading);
            extendedInfo1.setVisibility(View.GONE);
            extendedInfo2.setVisibility(View.GONE);
            favoriteToggle.setImageResource(R.drawable.ic_star_border_black_54a_24dp);
            favoriteImgFrame.setOnClickListener(null);
            itemView.setClickable(false);
            itemView.setEnabled(false);
            PictureManager.getInstance().loadImageIntoView("", callerAvatar);

        }

        @Override
        void bindCallable(Callable callable) {
            super.bindCallable(callable);
            // Selection is looked up by the item's id in the fragment's selected set, so it stays
            // correct as rows are recycled.
            if (fragment instanceof PersonalContactCollectionFragment) {
                itemView.setActivated(((PersonalContactCollectionFragment) fragment).getSelectedPositions().contains(callable.getId()));
            }
            if (callable.isFavorite()) {
                favoriteToggle.setImageResource(R.drawable.ic_star_yellow_24dp);
            } else {
                favoriteToggle.setImageResource(R.drawable.ic_star_border_black_54a_24dp);
            }

            // The enabled flag is read only at bind time, so rows bound before a change keep their
            // old look until they are rebound.
            if(fragment.isEnabled()) {
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.contact_background));
                itemView.setEnabled(true);
                itemView.setClickable(true);
                callerAvatar.setColorFilter(Color.TRANSPARENT);

                favoriteImgFrame.setVisibility(showFavorites ? View.VISIBLE : View.INVISIBLE);
                // The listener is replaced on every bind and closes over this bind's callable.
                favoriteImgFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon and the server call flip first, then the local flag. For
                        // example, tapping a favorite sends false and leaves isFavorite false, so
                        // the next tap sends true.
                        if(callable.isFavorite()) {
                            favoriteToggle.setImageResource(R.drawable.ic_star_border_black_54a_24dp);
                            HLClient.getInstance().favoriteContact((Serializable) callable.getId(), false);
                        } else {
                            favoriteToggle.setImageResource(R.drawable.ic_star_yellow_24dp);
                            HLClient.getInstance().favoriteContact((Serializable) callable.getId(), true);
                        }

                        callable.setFavorite(!callable.isFavorite());
                    }
                });
            } else {
                itemView.setEnabled(false);
                itemView.setClickable(false);
                favoriteImgFrame.setVisibility(View.INVISIBLE);

                // Disabled rows get a translucent overlay tint on the avatar instead of the
                // cleared filter.
                callerAvatar.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.avatarTranslucentOverlay));
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
            }

            // The avatar loads last, for enabled and disabled rows alike.
            PictureManager.getInstance().loadImageIntoView(callable.getAvatarUrl(), callerAvatar);
        }

        @Override
        public void onClick(View view) {
            if(fragment.isEnabled()) {
                // While the personal fragment has an action mode open, a tap only toggles
                // selection and never places a call.
                if (fragment instanceof PersonalContactCollectionFragment && ((PersonalContactCollectionFragment) fragment).getActionMode() != null) {
                    toggleSelected(view);
                    return;
                }

                fragment.callCallable(callable);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press only runs the permission check; returning false reports the event as
            // not handled.
            HLPermissions.check("manage_contacts");

            return false;
        }

        /**
         * Flips the tapped view's activated state and mirrors it in the fragment's selection set,
         * with the id cast to Integer.
         */
        private void toggleSelected(View view) {
            if (view.isActivated()) {
                view.setActivated(false);
                ((PersonalContactCollectionFragment) fragment).deselectContact((Integer) callable.getId());
            } else {
                view.setActivated(true);
                ((PersonalContactCollectionFragment) fragment).selectContact((Integer) callable.getId());
            }

            // An empty selection ends the action mode; otherwise the mode title shows the count,
            // for example "2" with two rows selected.
            if (((PersonalContactCollectionFragment) fragment).getSelectedPositions().size() == 0 && ((PersonalContactCollectionFragment) fragment).getActionMode() != null) {
                ((PersonalContactCollectionFragment) fragment).getActionMode().finish();
            } else {
                ((PersonalContactCollectionFragment) fragment).getActionMode().setTitle(""+((PersonalContactCollectionFragment) fragment).getSelectedPositions().size());
            }
        }
    }

    /**
     * Follows the contact-row pattern, plus an on-call-group indicator that is tinted together
     * with the avatar. It has no loading state and no selection.
     */
    protected class GroupViewHolder extends CallableViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView favoriteToggle;
        AppCompatImageView onCallGroupIndicator;
        FrameLayout favoriteImgFrame;

        /* Whether the favorite toggle is shown. */
        boolean showFavorites;

        GroupViewHolder(View itemView, boolean showFavorite) {
            super(itemView);

            this.showFavorites = showFavorite;

            favoriteImgFrame = itemView.findViewById(R.id.contact_info_frame);
            favoriteToggle = itemView.findViewById(R.id.contact_favorite_toggle);

            onCallGroupIndicator = itemView.findViewById(R.id.on_call_group_indicator);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        void bindCallable(Callable callable) {
            super.bindCallable(callable);

            if (callable.isFavorite()) {
                favoriteToggle.setImageResource(R.drawable.ic_star_yellow_24dp);
            } else {
                favoriteToggle.setImageResource(R.drawable.ic_star_border_black_54a_24dp);
            }

            if(fragment.isEnabled()) {
                // The background is set only when the theme's main color has been changed and is
                // non-null; otherwise the row keeps its earlier background.
                if(ThemeManager.getInstance().isMainColorChanged() && ThemeManager.getInstance().getMainColor() != null)
                    itemView.setBackgroundColor(Util.manipulateColorTransparency(ThemeManager.getInstance().getMainColor(), 51));

                itemView.setEnabled(true);
                itemView.setClickable(true);

                callerAvatar.setColorFilter(Color.TRANSPARENT);
                onCallGroupIndicator.setColorFilter(Color.TRANSPARENT);

                favoriteImgFrame.setVisibility(showFavorites ? View.VISIBLE : View.INVISIBLE);
                favoriteImgFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callable.isFavorite()) {
                            favoriteToggle.setImageResource(R.drawable.ic_star_border_black_54a_24dp);
                            // Groups are favorited through favoriteGroup, not favoriteContact.
                            HLClient.getInstance().favoriteGroup((Serializable) callable.getId(), false);
                        } else {
                            favoriteToggle.setImageResource(R.drawable.ic_star_yellow_24dp);
                            HLClient.getInstance().favoriteGroup((Serializable) callable.getId(), true);
                        }

                        callable.setFavorite(!callable.isFavorite());
                    }
                });
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
                itemView.setEnabled(false);
                itemView.setClickable(false);
                favoriteImgFrame.setVisibility(View.INVISIBLE);

                callerAvatar.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.avatarTranslucentOverlay));
                onCallGroupIndicator.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.avatarTranslucentOverlay));
            }

            PictureManager.getInstance().loadImageIntoView(callable.getAvatarUrl(), callerAvatar);
        }

        @Override
        public void onClick(View view) {
            if(fragment.isEnabled()) {
                // While the action mode is open, group taps are ignored rather than selected.
                if (fragment instanceof PersonalContactCollectionFragment && ((PersonalContactCollectionFragment) fragment).getActionMode() != null) {
                    return;
                }

                fragment.callCallable(callable);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            HLPermissions.check("manage_contacts");

            return false;
        }
    }
}
