/*
 * Lists the device's address-book contacts in a RecyclerView with sticky headers and a fast
 * scroller, and lets the user filter them by name while also searching the server's users.
 * onResume loads contacts from the Contacts provider into cursors. Each text change both
 * re-queries those cursors with a display-name LIKE filter and starts a remote search through
 * HLClient. Cursors and search results live in fields and are handed to a new
 * FindFriendsDataAdapter on every updateDataAdaptor call. The search query survives recreation
 * through the saved-instance bundle and is replayed once the options menu exists.
 */
package com.renvevex.lime.controllers;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.FindFriendsDataAdapter;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.misc.FastScroller;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.misc.ScrollingLinearLayoutManager;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import timber.log.Timber;

public class AddContactsActivity extends ClientActivity implements PopupMenu.OnDismissListener {

    private RecyclerView     mRecyclerView;
    private FindFriendsDataAdapter mFindFriendsDataAdapter;
    private StickyRecyclerHeadersDecoration mStickyHeader;
    /**
     * Contact ids for the first cursor; rebuilt by _getIdLimeUsers and read by _doFilter, which
     * needs it non-null.
     */
    private HashSet<String> mLimeId;
    /**
     * Contact ids left out of the second cursor; also rebuilt by _getIdLimeUsers and required
     * non-null by _doFilter.
     */
    private HashSet<String> mDontShowIds;
    /**
     * Both cursors are owned here: each is closed before it is replaced and again in onDestroy.
     */
    private Cursor mLimeUsersCursor, mNonLimeUsersCursor;
    private SearchView        mSearchView;
    /**
     * Remote search results as maps with name, username and imgUrl keys; null means there are no
     * results to show.
     */
    private ArrayList<HashMap<String, String>> mSearchResults;
    /**
     * True while a searchUsers request is in flight, so at most one request runs at a time.
     */
    private boolean mSearching = false;

    // Constants

    private static final int MAX_SEARCH_RESULTS = 25;

    private static final String STATE_QUERY = "state_query";

    // Variables
    private HashMap<String, String> mLimeUserPictures = new HashMap<>();
    /**
     * Newest text typed. The invite menu item passes it on, and the search loop runs it once the
     * in-flight request ends.
     */
    private String mNextSearch = "";
    /**
     * Query of the last request started. After recreation it briefly holds the restored query
     * until onCreateOptionsMenu consumes it.
     */
    private CharSequence mCurrentSearch = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contacts);
		setupBasicActionBar(R.string.findFriends);
		mRecyclerView = (RecyclerView) findViewById(R.id.add_contacts_list_view);
        mRecyclerView.setHasFixedSize(true);
        // The value 1 is DividerItemDecoration's vertical orientation, so a divider is drawn
        // between rows.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(AddContactsActivity.this, 1));
        ScrollingLinearLayoutManager boxingLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false, 1000);
        mRecyclerView.setLayoutManager(boxingLayoutManager);
        FastScroller fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
		// The saved query is only parked here, because the search view does not exist until
		// onCreateOptionsMenu.
		if (savedInstanceState != null) {
            mCurrentSearch =  savedInstanceState.getCharSequence(STATE_QUERY);
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an expanded search view saves its query, so a collapsed search is not restored.
        if (mSearchView != null && !mSearchView.isIconified()) {
            outState.putCharSequence(STATE_QUERY, mSearchView.getQuery());
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        // The permission is rechecked on every resume because it can be revoked while the screen
        // is away; contacts are reloaded each time.
        if (PermissionsUtil.checkReadContactsPermission(this)) {
            updateDataAdaptor();
            _loadContacts();
        }
        // Permission no longer exists
        else {
            // Without permission the task is cleared and restarted at AppMainScreen;
            // overridePendingTransition(0, 0) suppresses the switch animation.
            Intent intent = new Intent(this, AppMainScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
	}

    @Override
    protected void onDestroy() {
        Timber.v( "onDestroy");
        // Close all the cursors
        if (mNonLimeUsersCursor != null) {
            mNonLimeUsersCursor.close();
        }
        if (mLimeUsersCursor != null) {
            mLimeUsersCursor.close();
        }
        if (mFindFriendsDataAdapter != null) {
            mFindFriendsDataAdapter.clear();
        }
        super.onDestroy();
    }
	
	@Override
	public void onHLConnectionStatusChanged(HLConnectionStatus status) {
		if (status == HLConnectionStatus.CONNECTING) {
			finish();
		}
	}

    @Override
    public void onUserRefreshed(RefreshUserEvent refreshUserEvent) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit filters and searches like a text change, but it neither refreshes the
                // adapter nor resets mCurrentSearch and mNextSearch.
                _doFilter(query);
                if (!query.equalsIgnoreCase("")) {
                    _getSearchResult(query);
                } else {
                    mSearchResults = null;
                }
                return false;
            }
            @Override
            public boolean onQueryTextChange(String strValue) {
                _doFilter(strValue);
                if (!strValue.equalsIgnoreCase("")) {
                    _getSearchResult(strValue);
                } else {
                    // Clearing mCurrentSearch as well means the same text typed again starts a new
                    // request, since _getSearchResult skips a query equal to it.
                    mSearchResults = null;
                    mCurrentSearch = "";
                    mNextSearch = "";
                }
                updateDataAdaptor();
                return false;
            }
        });
        if (mCurrentSearch != null) {
            // mCurrentSearch is cleared before setQuery because setQuery fires onQueryTextChange.
            // If it still held the restored text, _getSearchResult would see an equal query and
            // skip the request.
            CharSequence restoredQuery = mCurrentSearch;
            mCurrentSearch = null;
            mSearchView.setIconified(false);
            searchItem.expandActionView();
            mSearchView.setQuery(restoredQuery, true);
        }

        MenuItem item = menu.findItem(R.id.search_friends);
        item.setOnMenuItemClickListener(menuItem -> {
            VIPAnalytics.getInstance().sendGAEvent(this, "AddContact");
            Intent intent = new Intent(getApplicationContext(), InviteFriendsActivity.class);
            Bundle extras = new Bundle();
            // The invite screen gets the typed text as an email extra when it validates as an
            // address, otherwise as a name; an empty search sends an empty name.
            if (Util.isValidEmailAddress(mNextSearch)) {
                extras.putString("email", mNextSearch);
            } else {
                extras.putString("name", mNextSearch);
            }
            intent.putExtras(extras);
            startActivity(intent);
            return true;
        });
        // return true so that the menu pop up will be displayed
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Emails go into a HashSet so duplicates collapse; a contact with no email gives an empty
     * array.
     */
    public String[] getEmailsFromId(String contactId) {
        HashSet<String> emails = new HashSet<>();
        Cursor cursor = _getEmails("contact_id = ?", new String[]{contactId});
        while (cursor.moveToNext()) {
            emails.add(cursor.getString(cursor.getColumnIndex(Email.DATA)));
        }
        cursor.close();
        return _hashToStringArray(emails);
    }

    public void showInvitationSentSnackbar() {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.add_contacts_coordinator_layout);
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, R.string.invitation_sent_successfully, Snackbar.LENGTH_LONG).show();
        }
    }

    public void showAlertDialog(final int title, final String message) {
        alertDialog(R.string.ALERT_ERROR_HEADING, title, message);
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        mSearchView.clearFocus();
    }

    public String getPicture(String contactId) {
        // A contact without email yields an empty string. Otherwise the address that comes first
        // in the unordered set is looked up, and a missing map entry yields null.
        if (getEmailsFromId(contactId).length > 0) {
            return mLimeUserPictures.get(getEmailsFromId(contactId)[0]);
        }
        return "";
    }

    /**
     * _getIdLimeUsers must run before _doFilter, since _doFilter reads mLimeId and mDontShowIds;
     * the empty filter then matches every contact with a name.
     */
    private void _loadContacts() {
        if (mNonLimeUsersCursor != null) {
            mNonLimeUsersCursor.close();
        }
        mNonLimeUsersCursor = _getUsers(null, null);
        updateDataAdaptor();
        _getIdLimeUsers();
        _doFilter("");
    }

    /**
     * Requests run one at a time. mNextSearch always takes the newest text, but a request starts
     * only when none is in flight and the text differs from mCurrentSearch. Example: typing a and
     * then ab while a is pending records ab; when a returns, its results are dropped and ab is
     * requested.
     */
    private void _getSearchResult(final String strValue) {
        mNextSearch = strValue;
        if (!mSearching && !TextUtils.equals(strValue, mCurrentSearch)) {
            mCurrentSearch = strValue;
            mSearching = true;
            HLClient.getInstance().searchUsers(strValue, MAX_SEARCH_RESULTS).then(res -> {
                // Results are applied only if no newer text arrived while this request ran and
                // that text is not empty.
                if (mNextSearch.contentEquals(mCurrentSearch) && !mNextSearch.equals("")) {
                    mSearchResults = new ArrayList<>();
                    for (int i = 0; i < res.size(); ++i) {
                        User user = res.get(i);
                        HashMap<String, String> searchResultEntry = new HashMap<>();
                        searchResultEntry.put("name", user.getName());
                        searchResultEntry.put("username", user.getUsername());
                        searchResultEntry.put("imgUrl", user.getAvatarUrl());
                        mSearchResults.add(searchResultEntry);
                    }
                }
                // The adapter is refreshed even when results were dropped. mSearching is reset
                // before the recursive call so that call may start the next request.
                updateDataAdaptor();
                mSearching = false;
                _getSearchResult(mNextSearch);
            }, e -> {
                mSearching = false;
                _getSearchResult(mNextSearch);
            });
        }
    }

    /**
     * A null set gives an empty array; the order follows HashSet iteration and is unspecified.
     */
    private String[] _hashToStringArray(HashSet<String> hash) {
        String[] returnedArray = {};
        if (hash != null) {
            ArrayList<String> tmpList = new ArrayList<>(hash);
            returnedArray = tmpList.toArray(new String[tmpList.size()]);
        }
        return returnedArray;
    }

    /**
     * Joins placeholder clauses with the operation: ("_id =", " OR _id =", 3) gives "_id = ? OR
     * _id = ? OR _id = ?". A length of zero returns the input unchanged.
     */
    private String _createQueryInput(String input, String operation, int length) {
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                input += operation;
            }
            input += " ?";
        }
        return input;
    }

    /**
     * Closes and replaces both cursors on every call, then rebuilds the adapter. Ids are bound as
     * ? arguments, while the name text is escaped by sanitize and inlined into the LIKE pattern,
     * so ann matches any display name containing ann.
     */
    private void _doFilter(String strValue) {
        strValue = sanitize(strValue);
        if (mLimeUsersCursor != null) {
            mLimeUsersCursor.close();
        }
        if (mNonLimeUsersCursor != null) {
            mNonLimeUsersCursor.close();
        }
        String queryString = "";
        String[] limeUserEmails = _hashToStringArray(mLimeId);
        String[] noneLimeUserEmails = {};
        // Both have values
        if (mDontShowIds.size() > 0 && mLimeId.size() > 0) {
            queryString = _createQueryInput("_id =", " OR _id =", mLimeId.size()) + ") AND (display_name LIKE '%" +
                    strValue + "%'";
            mLimeUsersCursor = _getUsers(queryString, limeUserEmails);
            noneLimeUserEmails = _hashToStringArray(mDontShowIds);
            queryString = _createQueryInput("_id !=", " AND _id !=", mDontShowIds.size()) +
                    " AND display_name LIKE '%" + strValue + "%'";
            mNonLimeUsersCursor = _getUsers(queryString, noneLimeUserEmails);
        }
        // looking for new users to invite but we don't know any lime users
        else if (mDontShowIds.size() > 0) {
            mLimeUsersCursor = null;
            noneLimeUserEmails = _hashToStringArray(mDontShowIds);
            queryString = _createQueryInput("_id !=", " AND _id !=", mDontShowIds.size()) +
                    " AND display_name LIKE '%" + strValue + "%'";
            mNonLimeUsersCursor = _getUsers(queryString, noneLimeUserEmails);
        }
        // No lime users and there are no emails in the hidden list
        else {
            mLimeUsersCursor = null;
            queryString = "display_name LIKE '%" + strValue + "%'";
            mNonLimeUsersCursor = _getUsers(queryString, null);
        }
        updateDataAdaptor();
    }

    // Escapes single quotes for use inside an SQL string literal
    private String sanitize(String strValue) {
        // Example: O'Neil becomes O''Neil, which SQL reads back as a single quote inside the
        // literal.
        return strValue.replaceAll("'", "''");
    }

    /**
     * All branches project _ID, display name and photo URI and sort by display name ignoring case.
     * A non-null but empty argument array falls through to the last branch, which drops the
     * selection and returns every contact.
     */
    private Cursor _getUsers(String queryString, String[] whereQueries) {
        Cursor cursor;
        ContentResolver cr = getContentResolver();

        // Works with one or more
        if (whereQueries != null && whereQueries.length > 0) {
            cursor = cr.query(Contacts.CONTENT_URI,
                    new String[]{BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI},
                    queryString,
                    whereQueries,
                    Contacts.DISPLAY_NAME + " COLLATE NOCASE ");
        }
        // Only works with a query
        else if (queryString != null && whereQueries == null) {
            cursor = cr.query(Contacts.CONTENT_URI,
                    new String[]{BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI},
                    queryString,
                    null,
                    Contacts.DISPLAY_NAME + " COLLATE NOCASE ");
        }
        // Works with nothing
        else {
            cursor = cr.query(Contacts.CONTENT_URI,
                    new String[]{BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI}, null, null,
                    Contacts.DISPLAY_NAME + " COLLATE NOCASE ");
        }
        return cursor;
    }

    /**
     * Rows come from the Email data table, one per address, carrying the address and its contact
     * id.
     */
    private Cursor _getEmails(String query, String[] whereQueries) {
        ContentResolver cr = getContentResolver();
        return cr.query(CommonDataKinds.Email.CONTENT_URI, new String[]{Email.DATA, Email.CONTACT_ID},
                query, whereQueries,
                Contacts.DISPLAY_NAME + " COLLATE NOCASE ");
    }

    private void _getIdLimeUsers() {
        HashSet<String> contactEmails = new HashSet<>();
        String[] limeEmailsArray;
        String queryString = "";
        // Both sets are replaced with fresh instances on each call, so _doFilter finds them
        // non-null after _loadContacts.
        mLimeId = new HashSet<>();
        // Get the contact_id for the people in the email set.
        if (contactEmails.size() > 0) {
            // Make string array
            limeEmailsArray = _hashToStringArray(contactEmails);
            queryString = _createQueryInput(Email.DATA + " =", " OR " + Email.DATA + " =", contactEmails.size());
            mLimeUsersCursor = _getEmails(queryString, limeEmailsArray);
            // Each matching email row adds its contact id; a contact matched by several addresses
            // is stored once by the set.
            while (mLimeUsersCursor.moveToNext()) {
                mLimeId.add(mLimeUsersCursor.getString(mLimeUsersCursor.getColumnIndex(
                        Email.CONTACT_ID)));
            }
        }
        mDontShowIds = new HashSet<>();
    }

    /**
     * A new adapter is built from the current cursors and results on each call. The sticky-header
     * decoration is created and added only once, so repeated calls do not stack decorations.
     */
    private void updateDataAdaptor() {
        mFindFriendsDataAdapter = new FindFriendsDataAdapter(mLimeUsersCursor,
                mNonLimeUsersCursor, mSearchResults, this);
        if (mStickyHeader == null) {
            mStickyHeader = new StickyRecyclerHeadersDecoration(mFindFriendsDataAdapter);
            mRecyclerView.addItemDecoration(mStickyHeader);
        }

        mRecyclerView.setAdapter(mFindFriendsDataAdapter);
    }
}
