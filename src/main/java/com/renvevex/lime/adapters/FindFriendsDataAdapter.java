/*
 * Feeds a RecyclerView one flat list built from three sources in a fixed order: rows from a cursor
 * of LIME users found in the contacts, then rows from a cursor of the other device contacts, then
 * search result maps. getItemViewType maps each position to type 0, 1 or 2 by comparing it with
 * the cursor counts. That number also serves as the sticky header id and picks the ViewHolder
 * subclass. onBindViewHolder subtracts the sizes of earlier sections to index into each source.
 * Taps send contact requests through HLClient and record the row's key in a static set, so the
 * sent state survives rebinding and new adapters until clear() runs. All data fields and the
 * activity are static, so each constructor call replaces them for every instance.
 */
package com.renvevex.lime.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AddContactsActivity;
import com.renvevex.lime.controllers.InviteFriendsActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.misc.FastScroller;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import timber.log.Timber;

/************************************************************
 * Lists LIME users found in the device contacts, the other
 * device contacts to invite, and search results.
 ******************************************************************/
public class FindFriendsDataAdapter
        extends RecyclerView.Adapter<FindFriendsDataAdapter.ViewHolder>
        implements StickyRecyclerHeadersAdapter<FindFriendsDataAdapter.HeaderViewHolder>
{
    /**
     * Holds the title view of a sticky section header; the header library creates one through
     * onCreateHeaderViewHolder.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        TextView headerTitle;

        public  HeaderViewHolder(View view){
            super(view);

            headerTitle = view.findViewById(R.id.header_title);
        }
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_header_layout, parent, false);
        return new HeaderViewHolder(view);
    }

    /**
     * Picks the title from the section id rather than the row, so every row of one section shares
     * a header. Section 2 builds its text from a format string filled with the themed app name.
     */
    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {

        switch ((int)getHeaderId(position)) {
            case 0:
                holder.headerTitle.setText(R.string.limeUsersinContacts);
                break;
            case 1:
                holder.headerTitle.setText(R.string.contacts);
                break;
            case 2:
                holder.headerTitle.setText(mAddContactsActivity.getResources()
                        .getString(R.string.limeContact,
                                ThemeManager.getInstance().getAppName(mAddContactsActivity)));
                break;
            default:
                holder.headerTitle.setText(R.string.noContactFound);
        }
    }

    /**
     * The header id is the row's view type, so rows with the same type (0, 1 or 2) are grouped
     * under one header.
     */
    @Override
    public long getHeaderId(int position) {
        return getItemViewType(position);
    }

    /**
     * The two cursors are read positionally and are not closed here; the adapter only moves them
     * and reads the DISPLAY_NAME, _ID and PHOTO_URI columns.
     */
    private static Cursor mLimeFriendsCursor;
    private static Cursor mNonLimeFriendsCursor;
    /**
     * Search results as maps read by the keys "username", "name" and "imgUrl".
     */
    private static ArrayList<HashMap<String,String>> mSearch;
    /**
     * Keys of rows whose contact request succeeded. Lime and non-Lime rows store a contact _ID,
     * search rows store a username. Being static, the set outlives each adapter and is emptied
     * only by clear().
     */
    private static HashSet<String> mSentRequests = new HashSet<>();
    /**
     * Updated on every bind, so it reflects only the most recently bound row, not a visible or
     * selected one.
     */
    private String mValue = "";

    /**
     * Static so the static nested holders can reach the activity for strings, email lookups,
     * snackbars and dialogs.
     */
    private static AddContactsActivity mAddContactsActivity;

    /**
     * Base holder with the views of the lime_user_row layout shared by all three row types. The
     * subclasses attach the click behaviour.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView name;
        public TextView inviteText;
        public AppCompatImageView picture;
        public ImageView imageView;

        public ViewHolder(View v)
        {
            super(v);
            name = (TextView)v.findViewById(R.id.lime_user_contactName);
            picture = (AppCompatImageView) v.findViewById(R.id.lime_user_request_image);
            imageView = (ImageView)v.findViewById(R.id.lime_user_send_request);
            inviteText = (TextView)v.findViewById(R.id.lime_user_send_request_label);
        }
    }

    public static class SearchViewHolder extends ViewHolder
    {
        /**
         * The key used both for the request and for the mSentRequests lookup. Until the first bind
         * it is the empty string.
         */
        String emailOrUsername = "";

        public SearchViewHolder(View v)
        {
            super(v);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A key that is already in the set makes the tap do nothing, so a user is
                    // requested at most once while the set holds the key.
                    if(!mSentRequests.contains(emailOrUsername))
                    {
                        final Context context = v.getContext();
                        HLClient client = HLClient.getInstance();
                        // The row's visible name is sent along with the username. The key is
                        // recorded and the icon switched to the sent variant only after the
                        // request succeeds, so a failed request can be retried.
                        client.createContactRequest(emailOrUsername, (String)name.getText()).then(response -> {
                            //Send event to Google analytics
                            VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),
                                    "InviteFriend",
                                    "invitationsent");
                            imageView.setImageResource(R.drawable.ic_person_add_black_26a_24dp);
                            mSentRequests.add(emailOrUsername);
                            mAddContactsActivity.showInvitationSentSnackbar();
                        }, error -> {
                            Timber.e(error, "error creating contact request");
                            error.printStackTrace();
                            // An Exception shows its own localized message. Any other Throwable
                            // falls back to the generic error text.
                            if (error instanceof Exception)
                                Util._showAlertDialog(context.getResources().getString(R.string.ALERT_ERROR_HEADING),
                                                        error.getLocalizedMessage(),
                                                        context);
                            else
                                Util._showAlertDialog(context.getResources().getString(R.string.ALERT_ERROR_HEADING),
                                                        context.getResources().getString(R.string.ALERT_MSG_GENERIC_ERROR),
                                                        context);
                        });
                    }
                }
            });
        }

        /**
         * Called from onBindViewHolder on every bind, so a recycled holder always requests the
         * user of its current row.
         */
        public void setEmailOrUsername(String emailOrUsername)
        {
            this.emailOrUsername = emailOrUsername;
        }
    }

    /**
     * Row for a contact who is already a LIME user. Its stored key is the contact's _ID column,
     * not an address.
     */
    public static class ViewHolderLime extends ViewHolder
    {
        /**
         * Holds the value of the cursor's _ID column despite the name. The activity turns it into
         * addresses at tap time.
         */
        private String emailID = "";
        public ViewHolderLime(View v)
        {
            super(v);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!mSentRequests.contains(emailID))
                    {
                        final Context context = v.getContext();
                        HLClient client = HLClient.getInstance();
                        // Only the first address returned for the contact is used. The contact
                        // _ID, not that address, is what goes into mSentRequests on success.
                        client.createContactRequest(mAddContactsActivity.getEmailsFromId(emailID)[0], (String) name.getText()).then(response -> {
                            //Send event to Google analytics
                            VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),
                                    "InviteFriend",
                                    "invitationsent");
                            imageView.setImageResource(R.drawable.ic_person_add_black_26a_24dp);
                            mSentRequests.add(emailID);
                            mAddContactsActivity.showInvitationSentSnackbar();
                        }, error -> {
                            Timber.e(error, "error creating contact request");
                            if (error instanceof Exception)
                                Util._showAlertDialog(context.getResources().getString(R.string.ALERT_ERROR_HEADING),
                                        error.getLocalizedMessage(),
                                        context);
                            else
                                Util._showAlertDialog(context.getResources().getString(R.string.ALERT_ERROR_HEADING),
                                        context.getResources().getString(R.string.ALERT_MSG_GENERIC_ERROR),
                                        context);
                        });
                    }
                }
            });
        }

        public void setEmailID(String email)
        {
            emailID = email;
        }
    }

    /**
     * Row for a device contact who is not a LIME user. A tap opens a menu of the contact's
     * addresses to invite instead of sending a request at once.
     */
    public static class ViewHolderNonLime extends ViewHolder
    {
        private String emailId = "";

        public ViewHolderNonLime(View v)
        {
            super(v);
            // Sets the starting icon. onBindViewHolder overwrites it on each bind according to
            // mSentRequests.
            imageView.setImageResource(R.drawable.ic_mail_black_54a_24dp);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(mAddContactsActivity,
                            imageView);
                    popup.setOnDismissListener(mAddContactsActivity);
                    // Addresses are looked up on each tap from the stored contact _ID, so the menu
                    // reflects the contact data at that moment.
                    String[] aEmails = mAddContactsActivity.getEmailsFromId(emailId);
                    int count = 0;
                    for(String email:aEmails)
                    {
                        // Each address goes into group 1 so the click handler can tell it apart
                        // from the fallback entry.
                        popup.getMenu().add(1, 0, 0, email);
                        count++;
                    }

                    // With no address the menu still gets one entry, in group 0, which the click
                    // handler treats as a request to invite by other means.
                    if(count==0)
                    {
                        popup.getMenu().add(0, 0, 0, view.getResources().getString(R.string.NO_EMAIL_OR_USERNAME_FOUND));
                    }

                    // Showing the popup menu
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            item.getTitle();

                            // Group 0 holds the "no email found" entry: open the invite screen instead
                            if (item.getGroupId() == 0)
                            {
                                // Only the contact's display name is passed, under the key "name",
                                // to the invite screen.
                                Intent intent = new Intent(mAddContactsActivity, InviteFriendsActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("name", name.getText().toString());
                                intent.putExtras(bundle);
                                mAddContactsActivity.startActivity(intent);
                            }
                            else
                            {
                                // The address comes from the menu title and is checked before any
                                // request is made. An invalid one shows an alert and sends
                                // nothing.
                                if(Util.isValidEmailAddress(item.getTitle().toString()))
                                {
                                    HLClient client = HLClient.getInstance();
                                    // The display name is trimmed before sending. Success marks
                                    // the contact _ID as sent, not the chosen address, so any
                                    // address of the contact makes the whole row show as sent.
                                    client.createContactRequest(item.getTitle().toString(), name.getText().toString().trim()).then(response -> {
                                        //Send event to Google analytics
                                        VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),
                                                "InviteFriend",
                                                "invitationsent");
                                        imageView.setImageResource(R.drawable.ic_mail_black_26a_24dp);
                                        mSentRequests.add(emailId);
                                        mAddContactsActivity.showInvitationSentSnackbar();
                                    }, error -> {
                                        if (error instanceof Exception)
                                            Util._showAlertDialog(mAddContactsActivity.getResources().getString(R.string.ALERT_ERROR_HEADING),
                                                    error.getLocalizedMessage(),
                                                    mAddContactsActivity);
                                        else
                                            Util._showAlertDialog(mAddContactsActivity.getResources().getString(R.string.ALERT_ERROR_HEADING),
                                                    mAddContactsActivity.getResources().getString(R.string.ALERT_MSG_GENERIC_ERROR),
                                                    mAddContactsActivity);
                                    });
                                }
                                else {
                                    mAddContactsActivity.showAlertDialog(R.string.invalidEmailAddress, "invalidEmail");
                                }
                            }

                            // Returning false reports the menu click as not consumed.
                            return false;
                        }
                    });
                }
            });
        }

        public void setEmail(String email)
        {
            emailId = email;
        }
    }

    /**
     * The layout is the same for all three types; only the holder class differs, and with it the
     * click behaviour. For a type outside 0 to 2 the method returns null.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ViewHolder vh = null;

        switch(viewType)
        {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lime_user_row, parent, false);
                vh = new ViewHolderLime(view);
                break;

            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lime_user_row, parent, false);
                vh = new ViewHolderNonLime(view);
                break;

            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lime_user_row, parent, false);
                vh = new SearchViewHolder(view);
                break;
        }

        return vh;
    }

    /**
     * Positions run through the LIME cursor, then the non-LIME cursor, then the search list. For
     * example, with counts 3, 2 and 4, positions 0 to 2 give 0, positions 3 and 4 give 1, and
     * positions 5 to 8 fall through to 2.
     */
    @Override
    public int getItemViewType(int position)
    {
        int viewType = 2;

        if(mLimeFriendsCursor != null && mLimeFriendsCursor.getCount() > 0 && position < mLimeFriendsCursor.getCount()) {
            viewType = 0;
        } else if(mNonLimeFriendsCursor != null && mLimeFriendsCursor != null && mLimeFriendsCursor.getCount() > 0 && mNonLimeFriendsCursor.getCount()>0 && position < mNonLimeFriendsCursor.getCount() + mLimeFriendsCursor.getCount()) {
            viewType = 1;
        } else if(mNonLimeFriendsCursor != null && mNonLimeFriendsCursor.getCount() > 0 && position < mNonLimeFriendsCursor.getCount()) {
            viewType = 1;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        String name, email, photoLink;

        // Dispatches on the holder subclass, which onCreateViewHolder chose from the same view
        // type. The holder therefore says which source and offset to use.
        if(holder instanceof ViewHolderLime)
        {
            // LIME rows come first, so the adapter position is also the cursor row.
            mLimeFriendsCursor.moveToPosition(position);
            name = mLimeFriendsCursor.getString(mLimeFriendsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            holder.name.setText(name);
            if(name != null){
                // Keeps the first character of the name, or a space when the name is null.
                mValue = name.substring(0,1);
            }
            else{
                mValue = " ";
            }



            holder.picture.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
            holder.picture.setClipToOutline(true);
            // The _ID column becomes the holder key. The same value drives the sent-state icon and
            // the picture lookup.
            email = mLimeFriendsCursor.getString(mLimeFriendsCursor.getColumnIndex(ContactsContract.Contacts._ID));
            ((ViewHolderLime)holder).setEmailID(email);
            if(mSentRequests.contains(email)) {
                holder.imageView.setImageResource(R.drawable.ic_person_add_black_26a_24dp);
            } else {
                holder.imageView.setImageResource(R.drawable.ic_person_add_black_54a_24dp);
            }
            // The picture comes from the activity by contact _ID rather than from the cursor's
            // photo column.
            PictureManager.getInstance().loadImageIntoView(mAddContactsActivity.getPicture(email),
                    holder.picture);
        }
        else if(holder instanceof ViewHolderNonLime)
        {
            if (mNonLimeFriendsCursor != null && mNonLimeFriendsCursor.getCount() > 0) {
                if(mLimeFriendsCursor != null && mLimeFriendsCursor.getCount() > 0) {
                    // Removes the LIME rows in front of this section. With 3 LIME rows, position 4
                    // reads non-LIME cursor row 1.
                    mNonLimeFriendsCursor.moveToPosition(position - mLimeFriendsCursor.getCount());
                } else {
                    mNonLimeFriendsCursor.moveToPosition(position);
                }

                name = mNonLimeFriendsCursor.getString(mNonLimeFriendsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                email = mNonLimeFriendsCursor.getString(mNonLimeFriendsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                ((ViewHolderNonLime)holder).setEmail(email);
                holder.name.setText(name);
                if(name != null){
                    mValue = name.substring(0,1);
                }
                else{
                    mValue = " ";
                }
                if(mSentRequests.contains(email)) {
                    holder.imageView.setImageResource(R.drawable.ic_mail_black_26a_24dp);
                } else {
                    holder.imageView.setImageResource(R.drawable.ic_mail_black_54a_24dp);
                }

                // A missing photo URI is passed on as null rather than parsed.
                photoLink = mNonLimeFriendsCursor.getString(mNonLimeFriendsCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                PictureManager.getInstance()
                        .loadImageIntoView((photoLink == null) ? null : Uri.parse(photoLink),
                                holder.picture);
            }
        }
        else if(holder instanceof SearchViewHolder)
        {
            // Nothing is rebound when the search list is null or empty, so the holder keeps
            // whatever the previous bind left in it.
            if (mSearch != null && mSearch.size() > 0)
            {
                int length = 0;

                if(mLimeFriendsCursor != null && mLimeFriendsCursor.getCount() > 0) {
                    length += mLimeFriendsCursor.getCount();
                }

                if(mNonLimeFriendsCursor != null && mNonLimeFriendsCursor.getCount() > 0) {
                    length += mNonLimeFriendsCursor.getCount();
                }

                // Subtracts both cursor sections. With counts 3 and 2, position 7 reads search
                // item 2.
                HashMap<String,String> item = mSearch.get(position - length);

                ((SearchViewHolder)holder).setEmailOrUsername(item.get("username"));
                holder.name.setText(item.get("name"));
                // Search rows put a fixed marker into mValue instead of a name initial.
                mValue = "HLU";
                if(mSentRequests.contains(((SearchViewHolder) holder).emailOrUsername)) {
                    holder.imageView.setImageResource(R.drawable.ic_person_add_black_26a_24dp);
                } else {
                    holder.imageView.setImageResource(R.drawable.ic_person_add_black_54a_24dp);
                }

                PictureManager.getInstance().loadImageIntoView(item.get("imgUrl"), holder.picture);
            }
        }
    }

    /**
     * Sums the sizes of all three sections; a null source counts as zero. The type and offset
     * arithmetic above relies on the same order and sizes.
     */
    @Override
    public int getItemCount()
    {
        int length = 0;

        if(mLimeFriendsCursor != null && mLimeFriendsCursor.getCount() > 0) {
            length += mLimeFriendsCursor.getCount();
        }

        if(mNonLimeFriendsCursor != null && mNonLimeFriendsCursor.getCount() > 0) {
            length += mNonLimeFriendsCursor.getCount();
        }

        if(mSearch != null && mSearch.size() > 0) {
            length += mSearch.size();
        }

        return length;
    }

    /**
     * An item's id is its adapter position, so the id of a given contact changes whenever the data
     * before it changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the shared static data for every instance, then toggles the activity's views from
     * the new item count. The activity must already contain the list, the empty text and the fast
     * scroller, because findViewById results are used without null checks.
     */
    public FindFriendsDataAdapter(Cursor limeFriendsCursor, Cursor nonLimeFriendsCursor, ArrayList<HashMap<String,String>> search, AddContactsActivity activity) {
        mLimeFriendsCursor = limeFriendsCursor;
        mNonLimeFriendsCursor = nonLimeFriendsCursor;
        mSearch = search;
        mAddContactsActivity = activity;

        setHasStableIds(true);
        // With no rows, the list and the fast scroller become INVISIBLE and keep their layout
        // space, while the empty text appears. Otherwise the empty text becomes GONE.
        if(getItemCount() == 0)
        {
            RecyclerView recyclerView =(RecyclerView) mAddContactsActivity.findViewById(R.id.add_contacts_list_view);
            TextView noContactsTextView = (TextView)mAddContactsActivity.findViewById(R.id.add_contacts_no_contacts);
            FastScroller fastScroller = (FastScroller)mAddContactsActivity.findViewById(R.id.fast_scroller);
            recyclerView.setVisibility(View.INVISIBLE);
            fastScroller.setVisibility(View.INVISIBLE);
            noContactsTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            RecyclerView recyclerView =(RecyclerView) mAddContactsActivity.findViewById(R.id.add_contacts_list_view);
            TextView noContactsTextView = (TextView)mAddContactsActivity.findViewById(R.id.add_contacts_no_contacts);
            FastScroller fastScroller = (FastScroller)mAddContactsActivity.findViewById(R.id.fast_scroller);
            noContactsTextView.setVisibility(View.GONE);
            fastScroller.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the shared set, so rows bound after this show the unsent icon and can be requested
     * again.
     */
    public void clear(){
        mSentRequests.clear();
    }

    /**
     * Returns the value left by the last onBindViewHolder call: a name's first character, a space,
     * or the search marker.
     */
    public String getValue(){
        return mValue;
    }
}
