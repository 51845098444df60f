/*
 * Feeds a ViewPager2 with up to three invite tabs: contacts, enterprise directory and a
 * send-invite page. Which tabs appear depends on three flags fixed in the constructor.
 * getItemCount, getItemId, containsItem and getPositionFromId all work from those flags, giving
 * each tab a stable id (10, 11, 12) and a fixed position. Contacts sit at 0, the directory at 1
 * when shown, and send-invite last. The constructor also clears fragments already held by the
 * activity and enables each RecyclerViewFragment as it attaches.
 */
package com.renvevex.lime.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.renvevex.lime.fragments.EnterpriseDirectoryCollectionFragment;
import com.renvevex.lime.fragments.RecyclerViewFragment;
import com.renvevex.lime.fragments.SendIndirectInviteFragment;
import com.renvevex.lime.fragments.TeamContactCollectionFragment;

public class SendInvitePagerAdapter extends FragmentStateAdapter {

    /**
     * These values double as the stable item ids the pager uses to match restored fragments, so
     * they must stay distinct.
     */
    public static final int CONTACTS_TAB = 10;
    public static final int DIRECTORY_TAB = 11;
    public static final int SEND_INVITE_TAB = 12;

    private final boolean canInviteContact;
    private final boolean isInCall;
    private final boolean isShowingDirectory;

    public SendInvitePagerAdapter(FragmentActivity activity, boolean isInCall, boolean isShowingDirectory, boolean canInviteContact){
        super(activity);
        this.isInCall = isInCall;
        this.isShowingDirectory = isShowingDirectory;
        this.canInviteContact = canInviteContact;

        //Remove the existing fragments and add a listener to enable them
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Each fragment is removed in its own committed transaction, so fragments left from an
        // earlier pager are dropped before new ones are created.
        for(Fragment fragment: fragmentManager.getFragments()) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        // Attached fragments are enabled as they attach, since RecyclerViewFragment instances can
        // start out disabled.
        fragmentManager.addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof RecyclerViewFragment) {
                    enableUIForFragment((RecyclerViewFragment) fragment);
                }
            }
        });
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The send-invite check comes first because, when not in a call, both it and contacts map
        // to position 0; position 0 then yields the send-invite page.
        if (position == getPositionFromId(SEND_INVITE_TAB)) {
            return new SendIndirectInviteFragment();
        } else if (position == getPositionFromId(CONTACTS_TAB)) {
            TeamContactCollectionFragment teamContactCollectionFragment = new TeamContactCollectionFragment();
            teamContactCollectionFragment.showFavorites = false;
            return teamContactCollectionFragment;
        } else if (position == getPositionFromId(DIRECTORY_TAB)) {
            EnterpriseDirectoryCollectionFragment enterpriseDirectoryCollectionFragment = new EnterpriseDirectoryCollectionFragment();
            enterpriseDirectoryCollectionFragment.showFavorites = false;
            return enterpriseDirectoryCollectionFragment;
        }
        // Any position that matches no tab falls back to the send-invite page.
        return new SendIndirectInviteFragment();
    }

    @Override
    public int getItemCount() {
        // Outside a call only the send-invite page exists. In a call with the directory shown and
        // contact invites allowed, the count is 1 + 1 + 1 = 3.
        int itemCount = 1;
        if (isInCall) {
            if (isShowingDirectory) itemCount++;
            if (canInviteContact) itemCount++;
        }
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        long id = SEND_INVITE_TAB;
        // Outside a call every position reports the send-invite id, which matches the single page.
        if (!isInCall) return id;
        if (position == 0) {
            // In a call, position 0 is contacts, position 1 is the directory when it is shown, and
            // any other position is send-invite; without the directory, position 1 is send-invite.
            id = CONTACTS_TAB;
        } else if (position == 1 && isShowingDirectory) {
            id = DIRECTORY_TAB;
        }
        return id;
    }

    @Override
    public boolean containsItem(long itemId) {
        boolean contains = false;
        // Lets the pager decide whether a fragment saved under an id may be kept; ids for tabs the
        // current flags hide are reported absent.
        if (!isInCall) {
            if (itemId == SEND_INVITE_TAB) contains = true;
        } else {
            if (itemId == DIRECTORY_TAB) contains = isShowingDirectory;
            else if (itemId == SEND_INVITE_TAB) contains = canInviteContact;
            else if (itemId == CONTACTS_TAB) contains = true;
        }
        return contains;
    }

    /**
     * Maps a tab id to its pager position. For example, send-invite in a call with the directory
     * shown is at 2, without the directory at 1, and outside a call at 0; unknown ids also give 0.
     */
    public int getPositionFromId(int id) {
        int position = 0;
        switch (id) {
            case CONTACTS_TAB:
                position = 0;
                break;
            case SEND_INVITE_TAB:
                if (!isInCall) {
                    position = 0;
                } else {
                    if (isShowingDirectory) {
                        position = 2;
                    } else {
                        position = 1;
                    }
                }
                break;
            case DIRECTORY_TAB:
                position = 1;
                break;
        }
        return position;
    }

    /**
     * Called from the attach listener; it only switches fragments on and never disables one.
     */
    private void enableUIForFragment(RecyclerViewFragment fragment) {
        if (!fragment.isEnabled()) {
            fragment.setEnabled(true);
        }
    }
}
