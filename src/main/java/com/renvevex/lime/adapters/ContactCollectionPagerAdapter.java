/*
 * Supplies the pages of a ViewPager2 contact browser: favorites, recents, contacts, and a
 * directory page at index 3 that appears only after addDirectory. The contacts page switches
 * between team and personal fragments, and the two stable IDs in getItemId/containsItem let the
 * pager discard the old page and create the new one when the mode flips. A shared enabled flag is
 * pushed to every attached list fragment by enableUI/disableUI. The attach listener applies the
 * same flag to fragments created later, so new pages match the current state.
 */
package com.renvevex.lime.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.renvevex.lime.fragments.EnterpriseDirectoryCollectionFragment;
import com.renvevex.lime.fragments.FavoritesCollectionFragment;
import com.renvevex.lime.fragments.PersonalContactCollectionFragment;
import com.renvevex.lime.fragments.RecentContactsCollectionFragment;
import com.renvevex.lime.fragments.RecyclerViewFragment;
import com.renvevex.lime.fragments.TeamContactCollectionFragment;

public class ContactCollectionPagerAdapter extends FragmentStateAdapter {
    public static final int FAVORITES_TAB = 0;
    public static final int RECENTS_TAB = 1;
    public static final int CONTACTS_TAB = 2;
    public static final int DIRECTORY_TAB = 3;
    private final FragmentManager fragmentManager;

    private boolean isUIEnabled;
    private boolean isShowingEnterprise;
    /**
     * Three pages by default, so position 3 is unreachable until addDirectory raises the count.
     */
    private int fragmentCount = 3;

    public ContactCollectionPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        fragmentManager = fragmentActivity.getSupportFragmentManager();

        /* Remove auto-reinstantiated fragments */
        for(Fragment fragment : fragmentManager.getFragments()) {
            // Clearing restored fragments at construction makes createFragment build every page
            // fresh instead of reusing instances the FragmentManager recreated.
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        /* Apply the current UI state to fragments as they are attached */
        fragmentManager.addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if(!(fragment instanceof RecyclerViewFragment)) {
                    return;
                }

                // Reads the flag at attach time, so a page created after disableUI comes up
                // disabled.
                if(isUIEnabled) {
                    enableUIForFragment((RecyclerViewFragment) fragment);
                } else {
                    disableUIForFragment((RecyclerViewFragment) fragment);
                }
            }
        });
    }

    public void addDirectory() {
        // Exposes position 3, which reaches the final else of createFragment and becomes the
        // directory page.
        fragmentCount = 4;
        notifyDataSetChanged();
    }

    public void removeDirectory() {
        fragmentCount = 3;
        notifyDataSetChanged();
    }

    public void onRefresh() {
        // Only fragments that currently exist reload; pages not yet created load their data when
        // they are created.
        for(Fragment fragment : fragmentManager.getFragments()) {
            if(fragment instanceof RecyclerViewFragment) {
                ((RecyclerViewFragment)fragment).updateData();
            }
        }
    }

    public void toggleContactList(boolean showingEnterprise) {
        // notifyDataSetChanged makes the pager query getItemId again, so the contacts page
        // receives its other ID and is rebuilt.
        isShowingEnterprise = showingEnterprise;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fragmentCount;
    }

    @Override
    public long getItemId(int position) {
        // The contacts page gets a fixed ID for each mode, 20 for enterprise and 25 for personal.
        // Other positions keep the default ID, their position (0, 1 or 3), so they never collide
        // with these two.
        if(position == CONTACTS_TAB) {
            if (isShowingEnterprise) {
                return 20L;
            } else {
                return 25L;
            }
        }

        return super.getItemId(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        // Only the ID of the current mode reports present. For example, after switching to
        // enterprise, 25 returns false and the pager drops the personal fragment.
        if(itemId == 20L) {
            return isShowingEnterprise;
        }

        if(itemId == 25L) {
            return !(isShowingEnterprise);
        }

        return super.containsItem(itemId);
    }

    public void disableUI() {
        isUIEnabled = false;

        for(Fragment fragment : fragmentManager.getFragments()) {
            if(fragment instanceof RecyclerViewFragment) {
                disableUIForFragment((RecyclerViewFragment) fragment);
            }
        }
    }

    public void enableUI() {
        isUIEnabled = true;

        for(Fragment fragment : fragmentManager.getFragments()) {
            if(fragment instanceof RecyclerViewFragment) {
                enableUIForFragment((RecyclerViewFragment) fragment);
            }
        }
    }

    private void disableUIForFragment(RecyclerViewFragment fragment) {
        // Checks the current state first, so setEnabled runs only on an actual change.
        if(fragment.isEnabled()) {
            fragment.setEnabled(false);
        }
    }

    private void enableUIForFragment(RecyclerViewFragment fragment) {
        if(!fragment.isEnabled()) {
            fragment.setEnabled(true);
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Every position past CONTACTS_TAB falls through to the last branch, and only position 3
        // can reach it while fragmentCount is 4.
        if (position == FAVORITES_TAB) {
            return new FavoritesCollectionFragment();
        } else if (position == RECENTS_TAB){
            return new RecentContactsCollectionFragment();
        } else if (position == CONTACTS_TAB) {
            if (isShowingEnterprise){
                return new TeamContactCollectionFragment();
            } else {
                return new PersonalContactCollectionFragment();
            }
        } else {
           return new EnterpriseDirectoryCollectionFragment();
        }
    }
}
