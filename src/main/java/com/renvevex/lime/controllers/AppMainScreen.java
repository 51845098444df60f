/*
 * Runs the app's main screen. It hosts a paged contact collection whose page is chosen only
 * through the bottom navigation bar, a navigation drawer with an account header and action items,
 * and a floating button whose action depends on whether the enterprise or the personal contact
 * view is showing. Two pieces of state tie the methods together: mReturnToTabPosition, the page
 * index that every tab change goes through, and the "show_enterprise" shared setting that
 * toggleEnterpriseView writes and isShowingEnterpriseView reads. Client callbacks and @Subscribe
 * handlers for connection, account, contact request and refresh events re-run enableUI or
 * disableUI, re-apply the view, reselect the tab and invalidate the options menu. Deep links whose
 * first path segment is "open" are acted on only once the disclaimer is accepted; until then they
 * stay as the activity's intent and onUserRefreshed replays them.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.ContactCollectionPagerAdapter;
import com.renvevex.lime.controllers.tutorial.AppIntroActivity;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.MainColorChangedEvent;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;
import com.renvevex.lime.views.NetworkStatusBar;
import com.renvevex.lime.views.OnCallSwitch;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

import timber.log.Timber;

/**
 * Acts as the drawer's item listener, its open and close listener, the receiver of permission
 * results and the listener for HLDialogFragment button clicks, so all of these callbacks land in
 * this one activity.
 */
public class AppMainScreen extends ClientActivity implements NavigationView.OnNavigationItemSelectedListener,
        DrawerLayout.DrawerListener, ActivityCompat.OnRequestPermissionsResultCallback, HLDialogFragment.HLDialogListener {

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView = null;
    private FloatingActionButton mFAB = null;

    /**
     * Mirrors the "navigation_drawer_learned" setting. While it is false, onCreate opens the
     * drawer automatically, and the first onDrawerOpened sets it and persists "true".
     */
    private boolean mUserLearnedDrawer;
    /**
     * Set in onCreate when the launch intent carries MOVE_TO_ACTIVITY equal to 1. The next
     * onUserRefreshed consumes it once, clearing it before opening ContactRequestActivity.
     */
    private boolean jumpToActivity;

    /**
     * Holds the indefinite "unavailable" snackbar, so a later prompt or a status change can
     * dismiss it before a new one is shown.
     */
    private Snackbar mUnavailableSnackbar;

    private NetworkStatusBar mNetworkConnectionBar;

    private View mHeaderView;
    private Toolbar mToolbar;
    private ViewPager2 viewPager2;

    private ContactCollectionPagerAdapter mAdapter;

    private BottomNavigationView bottomNavigationView;
    /**
     * Used both as the pager page and as the index into the bottom menu via getMenu().getItem, so
     * the order of the menu items has to match the order of the adapter's pages: 0 favorites, 1
     * recents, 2 contacts, 3 directory. Starts on contacts.
     */
    private int mReturnToTabPosition = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("andr-1893 onCreate");
        setContentView(R.layout.activity_main_blacktoolbar);
        mFAB = findViewById(R.id.fab);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        mNetworkConnectionBar = findViewById(R.id.connection);

        viewPager2 = findViewById(R.id.contacts_view_pager);
        // Keeps the pager from restoring its own page after recreation. The page shown comes from
        // mReturnToTabPosition, which onResume applies by reselecting the bottom item.
        viewPager2.setSaveEnabled(false);

        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // onDrawerOpened needs this registration to record that the user has seen the drawer.
        mDrawerLayout.setDrawerListener(this);

        mNavigationView = findViewById(R.id.nav_view);
        if (mNavigationView != null) {
            // The contact request and invite entries start hidden. updateNavDrawer hides them
            // again on each resume and refresh.
            MenuItem nav_contact_requests = mNavigationView.getMenu().findItem(R.id.nav_contact_requests);
            HLPermissions.check("manage_contacts");
            nav_contact_requests.setVisible(false);

            MenuItem nav_contact_invites = mNavigationView.getMenu().findItem(R.id.nav_friends);
            HLPermissions.check("manage_contacts");
            nav_contact_invites.setVisible(false);

            mNavigationView.setNavigationItemSelectedListener(this);
            // The header has to be inflated before setupDrawerHeader, because refreshAccountInfo
            // looks up the name, email and avatar views inside mHeaderView.
            mHeaderView = mNavigationView.inflateHeaderView(R.layout.drawer_first_row);
            setupDrawerHeader();
            // Stored as the text "true" or "false"; the default "false" makes the first launch
            // open the drawer.
            final String drawerLearned = SharedPrefsUtil.Companion.readSharedSetting(this, "navigation_drawer_learned", "false");
            mUserLearnedDrawer = Boolean.parseBoolean(drawerLearned);
            if (!mUserLearnedDrawer) {
                // Opens the drawer 200 ms after creation instead of immediately.
                new Handler().postDelayed(() -> mDrawerLayout.openDrawer(GravityCompat.START), 200);
            }
        }

        // Must run before anything that touches bottomNavigationView, because updatePagerAdapter,
        // called from here, is where that field is first assigned.
        setupPagerAdapter();

        // handle triggers

        if (getIntent() != null) {
            final Intent intent = getIntent();
            // A missing extra reads as 0, which leaves jumpToActivity false.
            final int trigger = intent.getIntExtra("MOVE_TO_ACTIVITY", 0);
            if (trigger == 1) {
                jumpToActivity = true;
            }

            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                // The unreachable-contact dialog appears only when both extras are present and the
                // user has a default enterprise. Its positive button sends a contact invite
                // through onDialogPositiveClick, which matches on the "user_unreachable" tag.
                if (extras.containsKey("callable_name") && extras.containsKey("callable_id")
                        && HLClient.getInstance().getCurrentUser().getDefaultEnterprise() != null) {
                    final HLDialogFragment newFragment = HLDialogFragment.newContactUnreachableInstance(
                            extras.getString("callable_name"),
                            extras.getInt("callable_id"));
                    newFragment.show(getSupportFragmentManager(), "user_unreachable");
                }
            }
        }

        // Handles a deep link delivered at launch. handleOpenIntent only records a new tab index;
        // onResume later applies it by selecting the bottom item.
        if (isOpenLink(getIntent())) {
            handleOpenIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles deep links that arrive while the activity already exists, with the same rules as
        // at launch.
        super.onNewIntent(intent);

        if (isOpenLink(intent)) {
            handleOpenIntent(intent);
        }
    }

    /**
     * Example: a URI with path /open/recents_page has segments ["open", "recents_page"], so this
     * returns true. A null intent, no data or an empty path returns false, so an intent cleared by
     * handleOpenIntent never matches.
     */
    private boolean isOpenLink(Intent intent) {
        return intent != null && intent.getData() != null && intent.getData().getPathSegments().size() > 0
                && TextUtils.equals(intent.getData().getPathSegments().get(0), "open");
    }

    /**
     * If the disclaimer is not yet accepted, the link is stored as the activity intent and the
     * method returns without clearing it, so onUserRefreshed can replay it through
     * isOpenLink(getIntent()).
     */
    private void handleOpenIntent(Intent intent) {
        if (!hlClient.isDisclaimerAccepted()) {
            setIntent(intent);
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            final List<String> pathSegments = data.getPathSegments();
            // A link with only the "open" segment changes nothing, but the intent is still cleared
            // below.
            if (pathSegments.size() > 1) {
                final String tab = pathSegments.get(1);
                int tabPosition;
                // These are link positions, not pager indices; the next switch translates them.
                switch (tab) {
                    case "team_page":
                        tabPosition = 0;
                        break;
                    case "directory_page":
                        tabPosition = 1;
                        break;
                    case "favorites_page":
                        tabPosition = 2;
                        break;
                    case "recents_page":
                        tabPosition = 3;
                        break;
                    case "contacts_page":
                        tabPosition = 4;
                        break;
                    case "account_page":
                        tabPosition = 5;
                        break;
                    default:
                        // Unknown token
                        tabPosition = -1;
                }

                // Translates the link position to a page. Example: "recents_page" gives 3, which
                // selects page 1. "team_page" shows contacts in the enterprise view when the user
                // is in an enterprise, and "contacts_page" forces the personal view; both select
                // page 2. "account_page" opens the account screen and leaves the tab as it was,
                // and an unknown token (-1) matches no case.
                switch (tabPosition) {
                    case 2:
                        mReturnToTabPosition = 0;
                        break;

                    case 3:
                        mReturnToTabPosition = 1;
                        break;

                    case 0:
                        toggleEnterpriseView(inEnterprise());
                        mReturnToTabPosition = 2;
                        break;

                    case 1:
                        mReturnToTabPosition = 3;
                        break;

                    case 4:
                        toggleEnterpriseView(false);
                        mReturnToTabPosition = 2;
                        break;

                    case 5:
                        if (hlClient.isDisclaimerAccepted()) {
                            Intent intent1 = new Intent(getBaseContext(), MyAccountActivity.class);
                            startActivity(intent1);
                        }
                        break;
                }
            }
        }
        // Clears the intent so that later onUserRefreshed calls do not replay the same link.
        setIntent(null);
    }


    /**
     * The adapter is created once and reused when this runs again. updatePagerAdapter adds or
     * removes the directory page and assigns bottomNavigationView, which the listener below needs.
     */
    private void setupPagerAdapter() {
        if (mAdapter == null) {
            mAdapter = new ContactCollectionPagerAdapter(this);
        }
        viewPager2.setAdapter(mAdapter);
        updatePagerAdapter();

        // Every tab change, including the ones made in code through setSelectedItemId, passes
        // through this listener. It maps the menu item to a page index, stores it and moves the
        // pager. Returning true lets the bottom bar mark the item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_contacts:
                        mReturnToTabPosition = 2;
                        break;
                    case R.id.nav_directory:
                        VIPAnalytics.getInstance().sendGAEvent(AppMainScreen.this, "enterprise_directory");
                        mReturnToTabPosition = 3;
                        break;
                    case R.id.nav_favorites:
                        mReturnToTabPosition = 0;
                        break;
                    case R.id.nav_recents:
                        mReturnToTabPosition = 1;
                        break;
                }

                transitionToTab(mReturnToTabPosition);

                return true;
            }
        });

        // Swiping is turned off, so the page changes only through the bottom bar and always
        // matches mReturnToTabPosition.
        viewPager2.setUserInputEnabled(false);

        // Re-applies the stored enterprise or personal view to the freshly attached adapter.
        toggleEnterpriseView(isShowingEnterpriseView());

        if (hlClient.isDisclaimerAccepted()) {
            enableUI();
        }
    }

    /**
     * Keeps the directory page and its bottom item in step with the "directory" permission. If the
     * permission is lost while the directory page (3) is current, the index falls back to contacts
     * (2) so a later getItem call does not point at the hidden item.
     */
    private void updatePagerAdapter() {

        if (HLPermissions.check("directory")) {
            mAdapter.addDirectory();

        } else {
            mAdapter.removeDirectory();
            if (mReturnToTabPosition == 3) {
                mReturnToTabPosition = 2;
            }
        }

        // First assignment of bottomNavigationView. Later calls look it up again.
        bottomNavigationView = findViewById(R.id.bottom_nav_view);

        if (!HLPermissions.check("directory")) {
            bottomNavigationView.getMenu().findItem(R.id.nav_directory).setVisible(false);
        } else {
            bottomNavigationView.getMenu().findItem(R.id.nav_directory).setVisible(true);
        }
    }

    /**
     * Switches without animation, and does nothing when the pager is already on that page.
     */
    private void transitionToTab(int tabPosition) {
        if (viewPager2.getCurrentItem() != tabPosition) {
            viewPager2.setCurrentItem(tabPosition, false);
        }
    }

    /**
     * In the enterprise view the title is the enterprise name, or the app name from ThemeManager
     * when that name is empty. In the personal view it is always the app name.
     */
    private void updateToolbarTitle(boolean inEnterprise) {
        if (getSupportActionBar() != null) {
            if (inEnterprise) {
                final String enterpriseName = HLClient.getInstance().getEnterpriseName();
                if (!TextUtils.isEmpty(enterpriseName)) {
                    getSupportActionBar().setTitle(enterpriseName);
                } else {
                    getSupportActionBar().setTitle(ThemeManager.getInstance().getAppName(this));
                }
            } else {
                getSupportActionBar().setTitle(ThemeManager.getInstance().getAppName(this));
            }
        }
    }

    /**
     * Fills the header from the current user and binds the avatar click. It runs again from
     * onUserRefreshed and onRefreshUserInfo; each run replaces the click listener instead of
     * adding another.
     */
    private void setupDrawerHeader() {
        refreshAccountInfo();
        mHeaderView.findViewById(R.id.drawer_img).setOnClickListener(v -> {
            VIPAnalytics.getInstance().sendGAEvent(AppMainScreen.this, "Account");
            if (hlClient.isDisclaimerAccepted()) {
                Intent intent = new Intent(getBaseContext(), MyAccountActivity.class);
                startActivity(intent);
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                }
            }
        });
    }

    /**
     * Most actions run only after the disclaimer is accepted. Settings, About and Logout do not
     * check it. The drawer is closed after every item, even when the action was skipped.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_account:
                VIPAnalytics.getInstance().sendGAEvent(AppMainScreen.this, "Account");
                if (hlClient.isDisclaimerAccepted()) {
                    Intent intent = new Intent(getBaseContext(), MyAccountActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.nav_contact_requests:
                VIPAnalytics.getInstance().sendGAEvent(AppMainScreen.this, "ContactRequests");
                if (hlClient.isDisclaimerAccepted()) {
                    Intent mIntent = new Intent(getBaseContext(), ContactRequestActivity.class);
                    startActivity(mIntent);
                }
                break;
            // An available user gets the do-not-disturb dialog, tagged "do_not_disturb" so that
            // disableUI can find and dismiss it. An unavailable user is made available again at
            // once, without a dialog.
            case R.id.nav_do_not_disturb:
                if (hlClient.isDisclaimerAccepted()) {
                    if (HLClient.getInstance().getCurrentUser().isAvailable()) {
                        final HLDialogFragment newFragment = HLDialogFragment.newDoNotDisturbInstance();
                        newFragment.show(getSupportFragmentManager(), "do_not_disturb");
                    } else {
                        VIPAnalytics.getInstance().sendGAEvent(this, "MakeAvailable");
                        HLClient.getInstance().cancelUserUnavailable();
                    }
                }
                break;
            case R.id.nav_settings:
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_about:
                Intent intent2 = new Intent(getBaseContext(), AboutActivity.class);
                startActivity(intent2);
                break;
            case R.id.nav_enterprise:
                if (hlClient.isDisclaimerAccepted()) {
                    toggleEnterpriseView(true);
                }
                break;
            case R.id.nav_personal:
                if (hlClient.isDisclaimerAccepted()) {
                    toggleEnterpriseView(false);
                }
                break;
            case R.id.nav_logout:
                VIPAnalytics.getInstance().sendGAEvent(this, "Logout");
                doLogout();
                break;
            case R.id.nav_friends:
                VIPAnalytics.getInstance().sendGAEvent(AppMainScreen.this, "AddContact");
                if (hlClient.isDisclaimerAccepted()) {
                    Intent intent3 = new Intent(getBaseContext(), InviteFriendsActivity.class);
                    startActivity(intent3);
                }
                break;
        }
        mDrawerLayout.closeDrawers();
        return true;
    }


    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * Persists the learned flag only on the first open, so later opens do not write the setting
     * again.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        if (!mUserLearnedDrawer) {
            mUserLearnedDrawer = true;
            SharedPrefsUtil.Companion.saveSharedSetting(this, "navigation_drawer_learned", "true");
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_main is inflated only with the "manage_contacts" permission. Without it,
        // onPrepareOptionsMenu finds no notification item and skips the badge.
        if (HLPermissions.check("manage_contacts")) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button shows the menu icon set in onCreate, so it opens the drawer
                // instead of navigating up.
                mDrawerLayout.openDrawer(GravityCompat.START);

                return true;
            case R.id.contact_notification:
                VIPAnalytics.getInstance().sendGAEvent(this, "ContactRequests");
                // After starting the request screen this case falls through to the superclass
                // call.
                Intent intent = new Intent(this, ContactRequestActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the request badge each time the menu is invalidated, which the contact request
     * events trigger. Example: 7 incoming requests show "7" on the toolbar badge and on the drawer
     * entry; 150 show the max_notifications string; 0 hide both counts and show the empty icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.contact_notification);
        final MenuItem nav_contact_requests = mNavigationView.getMenu().findItem(R.id.nav_contact_requests);
        if (item != null) {
            final FrameLayout rootView = (FrameLayout) item.getActionView();
            final ImageView img_has_notifications = rootView.findViewById(R.id.img_has_notifications);
            final ImageView img_no_notifications = rootView.findViewById(R.id.img_no_notifications);
            final TextView txt_notification_count = rootView.findViewById(R.id.txt_notification_count);
            int notificationCount = HLClient.getInstance().getCurrentUser().getIncomingContactRequests().size();
            // The item uses a custom action view, so it gets its own click listener that opens the
            // request screen.
            item.getActionView().setOnClickListener(v -> {
                Intent intent = new Intent(this, ContactRequestActivity.class);
                startActivity(intent);
            });
            final TextView txt_nav_contact_requests = (TextView) nav_contact_requests.getActionView();
            if (notificationCount > 0) {
                img_has_notifications.setVisibility(View.VISIBLE);
                img_no_notifications.setVisibility(View.GONE);
                txt_notification_count.setVisibility(View.VISIBLE);
                txt_nav_contact_requests.setVisibility(View.VISIBLE);
                if (notificationCount > 99) {
                    txt_notification_count.setText(R.string.max_notifications);
                    txt_nav_contact_requests.setText(R.string.max_notifications);
                } else {
                    txt_notification_count.setText(String.valueOf(notificationCount));
                    txt_nav_contact_requests.setText(String.valueOf(notificationCount));
                }
            } else {
                img_has_notifications.setVisibility(View.GONE);
                img_no_notifications.setVisibility(View.VISIBLE);
                txt_notification_count.setVisibility(View.GONE);
                txt_nav_contact_requests.setVisibility(View.GONE);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. Only a closed drawer lets back leave the
        // activity.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the disclaimer accepted, the UI is enabled and fresh user info is requested.
        // Otherwise the UI stays disabled, and a disclaimer check is started only when the client
        // is both authenticated and connected.
        if (hlClient.isDisclaimerAccepted()) {
            enableUI();
            showTutorialIfNeeded();
            HLClient.getInstance().updateUserInfo();
        } else {
            disableUI();
            if (HLClient.getInstance().authenticated() && HLClient.getInstance().connected()) {
                HLClient.getInstance().getHLGaldrClient().getAuthenticationManager().checkDisclaimer(HLClient.getInstance().getCurrentUser().isAnonymous());
            }
        }
        refreshAccountInfo();
        updateNavDrawer();
        toggleEnterpriseView(isShowingEnterpriseView());
        invalidateOptionsMenu();

        // Restores the tab by selecting the bottom item at mReturnToTabPosition. The selection
        // goes through the bottom-bar listener, which moves the pager, and this is also where a
        // tab chosen by a deep link takes effect.
        if (mAdapter != null) {
            bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(mReturnToTabPosition).getItemId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 5 is the one used by the floating add-contact button and by the rationale dialog
        // below.
        if (requestCode == 5) {
            // There are three outcomes: the permission is granted and the add-contacts screen
            // opens; a rationale is due and a dialog explains it, asking again on OK; or no
            // rationale is to be shown and an indefinite snackbar links to the app's system
            // settings page.
            if (PermissionsUtil.verifyPermissions(grantResults)) {
                startActivity(new Intent(this, AddContactsActivity.class));
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permsExplanationContactsAlertTitle));
                builder.setMessage(getString(R.string.permsExplanationContactsAlertSubheader, ThemeManager.getInstance().getAppName(this)));
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(AppMainScreen.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        5));
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Snackbar.make(viewPager2, R.string.snackbarContactsPerms, BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAnchorView(mFAB.isShown() ? mFAB : bottomNavigationView)
                        .setAction(R.string.snackbarPermsAction, view -> {
                            Intent getAppDetailsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            getAppDetailsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            getAppDetailsIntent.setData(Uri.parse("package:" + getPackageName()));
                            getAppDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(getAppDetailsIntent);
                        }).show();
            }
        }
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus connectionStatus) {
        // Only CONNECTED and CONNECTING change anything. CONNECTED enables the UI only when the
        // disclaimer is accepted, CONNECTING always disables it, and every other status leaves the
        // UI as it is.
        switch (connectionStatus) {
            case CONNECTED:
                if (hlClient.isDisclaimerAccepted()) {
                    enableUI();
                } else {
                    disableUI();
                }
                break;

            case CONNECTING:
                disableUI();
                break;

            default:
                break;
        }
    }

    @Override
    public void onAuthenticationSuccess(HLAuthenticatedUser newUser) {
        super.onAuthenticationSuccess(newUser);
        // After the base class has handled the new user, the UI is enabled and the tutorial is
        // offered.
        enableUI();
        showTutorialIfNeeded();
    }

    @Subscribe
    public void onAccountInfoChanged(AccountInfoChangedEvent e) {
        Timber.v("onAccountInfoChanged");
        // Account changes for other users are ignored; Util.userIdsAreEqual compares the event's
        // account id with the current user's.
        if (Util.userIdsAreEqual(e.getAccount().getId(), HLClient.getInstance().getCurrentUser().getId())) {
            refreshAccountInfo();
        }
    }

    /**
     * Besides the header, this refreshes the availability snackbar, the on-call switch, the
     * do-not-disturb item and the tutorial check, so each account change updates all of them.
     */
    private void refreshAccountInfo() {
        final TextView txt_user_name = mHeaderView.findViewById(R.id.user_name_textView);
        txt_user_name.setText(HLClient.getInstance().getCurrentUser().getName());
        final TextView txt_user_email = mHeaderView.findViewById(R.id.user_email_textView);
        txt_user_email.setText(HLClient.getInstance().getCurrentUser().getEmail());
        final AppCompatImageView img_avatar_image = mHeaderView.findViewById(R.id.drawer_img);
        PictureManager.getInstance().loadImageIntoView(HLClient.getInstance().getCurrentUser().getAvatar().getUrl(), img_avatar_image, false);
        promptUserToBecomeAvailable();
        updateOnCallToggle();
        updateDoNotDisturbMenuItem();

        showTutorialIfNeeded();
    }

    private void showTutorialIfNeeded() {
        Timber.d("fwd - showTutorialIfNeeded in AppMainScreen");
        // The tutorial is offered only to an authenticated user who has accepted the disclaimer.
        if (HLClient.getInstance().authenticated() && hlClient.isDisclaimerAccepted()) {
            AppIntroActivity.Companion.startTutorialIfNeeded(this);
        }
    }

    public void promptUserToBecomeAvailable() {
        if (!hlClient.isDisclaimerAccepted())
            return;

        // Any previous snackbar is dismissed before a new one is built, so only one unavailable
        // prompt is shown at a time. The anchor is the floating button when it is visible and the
        // bottom bar otherwise.
        if (!HLClient.getInstance().getCurrentUser().isAvailable()) {
            dismissUnavailabilityPrompts();
            mUnavailableSnackbar = Snackbar.make(viewPager2, R.string.USER_UNAVAILABLE_NOTIFICATION, BaseTransientBottomBar.LENGTH_INDEFINITE)
                    .setAction(R.string.USER_UNAVAILABLE_ACTION, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            VIPAnalytics.getInstance().sendGAEvent(AppMainScreen.this, "MakeAvailable");
                            HLClient.getInstance().cancelUserUnavailable();
                        }
                    });
            if (mFAB.getVisibility() == View.VISIBLE) {
                mUnavailableSnackbar.setAnchorView(mFAB);
            } else {
                mUnavailableSnackbar.setAnchorView(bottomNavigationView);
            }
            mUnavailableSnackbar.show();
        } else {
            dismissUnavailabilityPrompts();
        }
    }


    public void dismissUnavailabilityPrompts() {
        // Safe to call before any prompt exists: a null or already hidden snackbar is left alone.
        if (mUnavailableSnackbar != null && mUnavailableSnackbar.isShown()) {
            mUnavailableSnackbar.dismiss();
        }
    }

    @Subscribe
    public void onUpdateUserInfo(UpdateUserInfoEvent e) {
        // Availability may change with any user info update, so the prompt is re-evaluated each
        // time.
        promptUserToBecomeAvailable();
    }

    /**
     * Sticky, so an event posted before this screen subscribes is still delivered. It is removed
     * after handling so it is not delivered again.
     */
    @Subscribe(sticky = true)
    public void onRefreshEnterprise(RefreshEnterpriseEvent e) {
        Timber.v("onRefreshEnterprise");
        toggleEnterpriseView(isShowingEnterpriseView());
        EventBus.getDefault().removeStickyEvent(e);
    }

    @Subscribe
    public void onContactRequestAdded(ContactRequestAddedEvent e) {
        onContactRequestChanged(e);
    }

    @Subscribe
    public void onContactRequestRemoved(ContactRequestEvent e) {
        onContactRequestChanged(e);
    }

    /**
     * Only incoming requests affect the badge, so outgoing ones do not invalidate the menu.
     */
    private void onContactRequestChanged(ContactRequestEvent e) {
        if (e.getDirection() == Direction.INCOMING) {
            Timber.v("onIncomingContactRequestChanged");
            invalidateOptionsMenu();
        }
    }

    @Subscribe
    public void onAvatarChanged(AvatarChangedEvent e) {
        if (e.isSuccess()) {
            View mView = findViewById(android.R.id.content);
            // Success shows a long snackbar anchored like the other prompts. Failure shows an
            // error dialog tagged "avatarError".
            Snackbar.make(mView, getText(R.string.AVATAR_UPDATE_SUCCESS), BaseTransientBottomBar.LENGTH_LONG)
                    .setAnchorView(mFAB.isShown() ? mFAB : bottomNavigationView).show();
        } else {
            alertDialog(R.string.ALERT_ERROR_HEADING, R.string.avatarError,"avatarError");
        }
    }

    @Subscribe
    public void onContactRequestsUpdated(ContactRequestsUpdatedEvent e) {
        if (e.isSuccess()) {
            // Only a successful update of incoming requests refreshes the badge.
            if (e.getDirection() == Direction.INCOMING) {
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent e) {
        Timber.d("andr-1893 onUserRefreshed");

        // Arriving here implies the connection is usable, so the UI is enabled before the steps
        // that depend on it.
        enableUI();
        // Runs the full refresh when the user's enterprise flag equals "has no enterprises".
        // Example: inEnterprise() true with zero enterprises, or false with at least one, calls
        // onRefreshUserInfo. Any other combination only updates the toolbar title.
        if (HLClient.getInstance().getCurrentUser().inEnterprise() == !(HLClient.getInstance().getCurrentUser().getEnterprises().size() > 0)) {
            onRefreshUserInfo(new RefreshUserInfoEvent());
        } else {
            updateToolbarTitle(isShowingEnterpriseView());
        }
        HLPermissions.check("manage_contacts");

        // The personal view re-applies the toggle; the enterprise view only tells the adapter its
        // data changed.
        if (!isShowingEnterpriseView()) {
            toggleEnterpriseView(isShowingEnterpriseView());
        } else {
            mAdapter.notifyDataSetChanged();
        }

        // Permissions may have changed, so the directory page is re-evaluated, then the view and
        // the current tab are applied again.
        updatePagerAdapter();
        toggleEnterpriseView(isShowingEnterpriseView());
        bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(mReturnToTabPosition).getItemId());

        invalidateOptionsMenu();
        setupDrawerHeader();
        updateNavDrawer();

        promptUserToBecomeAvailable();

        // The flag is cleared before starting the activity, so the request screen opens at most
        // once per launch intent.
        if (jumpToActivity) {
            jumpToActivity = false;
            Intent intent = new Intent(this, ContactRequestActivity.class);
            startActivity(intent);
        }

        // Replays a link held back while the disclaimer was pending. Because handleOpenIntent only
        // stores the index, the bottom item is selected right after to move to that page.
        if (isOpenLink(getIntent())) {
            handleOpenIntent(getIntent());
            bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(mReturnToTabPosition).getItemId());
        }

        mAdapter.onRefresh();
    }

    /**
     * Sticky for the same reason as onRefreshEnterprise, and removed after handling so a later
     * subscription does not run it again.
     */
    @Subscribe(sticky = true)
    public void onRefreshUserInfo(RefreshUserInfoEvent e) {
        Timber.d("onRefreshUserInfo");
        enableUI();
        toggleEnterpriseView(isShowingEnterpriseView());
        mAdapter.notifyDataSetChanged();
        setupDrawerHeader();
        EventBus.getDefault().removeStickyEvent(e);
    }

    @Subscribe
    public void onMainColorChangedEvent(MainColorChangedEvent e) {
        // Recreates the activity so every view is rebuilt with the new main colour.
        recreate();
    }

    public void setActionMode(boolean actionMode) {
        // Locks the drawer closed while an action mode is active and unlocks it again afterwards.
        if (actionMode) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onDialogPositiveClick(HLDialogFragment fragment) {
        // Only the unreachable-contact dialog has a positive action. It sends an invite to the
        // contact id the dialog was created with.
        if (fragment.getTag().equals("user_unreachable")) {
            HLClient.getInstance().sendContactInvite(fragment.getContactId()).done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    // The activity may be finishing by the time the invite completes, in which
                    // case no toast is shown.
                    if (!isFinishing()) {
                        showToast(R.string.invitation_sent_successfully);
                    }
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    alertDialog(R.string.ALERT_ERROR_HEADING, R.string.SEND_CONTACT_INVITE_ERROR_MESSAGE,"inviteFailed");
                }
            });
        }
    }

    @Override
    public void onDialogNegativeClick(HLDialogFragment fragment) {

    }

    //region View Methods

    private void updateNavDrawer() {
        // Sets which drawer items are visible on each resume and user refresh.
        HLPermissions.check("manage_contacts");

        boolean isEmpty = true;

        if (inEnterprise()) {
            isEmpty = !HLPermissions.check("manage_contacts");
        }

        // Always disable these
        isEmpty = true;
        // The enterprise toggle group stays hidden, because isEmpty is set to true just above,
        // whatever the enterprise branch computed.
        mNavigationView.getMenu().setGroupVisible(R.id.enterprise_toggle_menu, !isEmpty);

        // contact requests
        MenuItem nav_contact_requests = mNavigationView.getMenu().findItem(R.id.nav_contact_requests);
        HLPermissions.check("manage_contacts");
        // The contact request and invite entries stay hidden here too, matching their state after
        // onCreate.
        nav_contact_requests.setVisible(false);

        MenuItem nav_contact_invites = mNavigationView.getMenu().findItem(R.id.nav_friends);
        HLPermissions.check("manage_contacts");
        nav_contact_invites.setVisible(false);
    }

    private void toggleEnterpriseView(boolean showEnterpriseView) {
        // The flag is stored only for enterprise users. The adapter then reads it back through
        // isShowingEnterpriseView, so for other users the list follows the stored value or its
        // default instead of the argument.
        saveShowingEnterpriseViewFlag(showEnterpriseView);

        HLPermissions.check("manage_contacts");
        mAdapter.toggleContactList(isShowingEnterpriseView());

        // When the contacts page is current, the bottom item is selected again so that the page
        // updates with the new list.
        if (mReturnToTabPosition == 2) {
            bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(mReturnToTabPosition).getItemId());
        }

        updateToolbarTitle(showEnterpriseView);

        // The floating button has three states: the enterprise view with the "has_personal_room"
        // permission shows the call-invite button, the enterprise view without it hides the
        // button, and the personal view shows the add-contact button.
        boolean hasPersonalRoom = showEnterpriseView && HLPermissions.check("has_personal_room");
        if (showEnterpriseView) {
            if (hasPersonalRoom) {
                showFab();
                TooltipCompat.setTooltipText(mFAB, "");
                mFAB.setOnClickListener(v -> {
                    // Users without a licence type get no response from the invite button.
                    if (HLClient.getInstance().getCurrentUser().getLicenseType() != null) {
                        startActivity(new Intent(this,SendInviteToCallActivity.class));
                    }
                });
                mFAB.setImageResource(R.drawable.ic_icon_help_space_invite);
            } else {
                hideFab();
            }
        } else {
            showFab();
            TooltipCompat.setTooltipText(mFAB, getString(R.string.add_contact));

            mFAB.setOnClickListener(v -> {
                // With READ_CONTACTS granted, the add-contacts screen opens once the disclaimer is
                // accepted. Otherwise the permission is requested with code 5, and
                // onRequestPermissionsResult continues from there.
                if (PermissionsUtil.checkReadContactsPermission(this)) {
                    if (hlClient.isDisclaimerAccepted()) {
                        startActivity(new Intent(AppMainScreen.this, AddContactsActivity.class));
                    }
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            5);
                }
            });

            mFAB.setImageResource(R.drawable.ic_person_add_white_24dp);
        }
        updateOnCallToggle();
        updateDoNotDisturbMenuItem();
    }

    private void showFab() {
        // The button is shown only if it is hidden. Once it appears, the availability prompt is
        // rebuilt so the snackbar anchors to it.
        if (!mFAB.isShown()) {
            mFAB.show(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onShown(FloatingActionButton fab) {
                    super.onShown(fab);
                    promptUserToBecomeAvailable();
                }
            });
        }
    }

    private void hideFab() {
        // Once the button is hidden, the prompt is rebuilt so the snackbar moves its anchor to the
        // bottom bar.
        mFAB.hide(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton fab) {
                super.onHidden(fab);
                promptUserToBecomeAvailable();
            }
        });
    }

    private void updateOnCallToggle() {
        MenuItem item = mNavigationView.getMenu().findItem(R.id.nav_on_call);
        // The on-call item needs both an expert user and the "call_rollover" permission. When
        // shown, its switch is set from the user's current on-call state.
        boolean hasOnCallRights = HLClient.getInstance().getCurrentUser().isExpert() && HLPermissions.check("call_rollover");
        if (hasOnCallRights) {
            item.setVisible(true);
            OnCallSwitch onCallSwitch = (OnCallSwitch) item.getActionView();
            onCallSwitch.setExpertOnCall(HLClient.getInstance().getCurrentUser().isExpertOnCall());
        } else {
            item.setVisible(false);
        }
    }

    private void updateDoNotDisturbMenuItem() {
        MenuItem item = mNavigationView.getMenu().findItem(R.id.nav_do_not_disturb);
        // The icon reflects availability: "off" while the user is available, "on" while
        // do-not-disturb is in effect. The item is hidden without the "not_available_status"
        // permission.
        if (HLPermissions.check("not_available_status")) {
            item.setVisible(true);
            item.setIcon(ContextCompat.getDrawable(this, HLClient.getInstance().getCurrentUser().isAvailable() ?
                    R.drawable.ic_do_not_disturb_off : R.drawable.ic_do_not_disturb_on));
        } else {
            item.setVisible(false);
        }
    }

    /**
     * The view last stored by saveShowingEnterpriseViewFlag; until a link switches it, the
     * enterprise view for enterprise users and the personal view for others.
     */
    private boolean isShowingEnterpriseView() {
        HLPermissions.check("manage_contacts");
        return SharedPrefsUtil.Companion.readSharedSetting(this, "show_enterprise", inEnterprise());
    }
    private void saveShowingEnterpriseViewFlag(boolean showEnterpriseView) {
        // Only enterprise users persist a choice; for everyone else the stored value is left
        // unchanged.
        if (inEnterprise()) {
            SharedPrefsUtil.Companion.saveSharedSetting(this, "show_enterprise", showEnterpriseView);
        }
    }

    private void disableUI() {
        // Remove the Do Not Disturb Dialog fragment if it exists
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("do_not_disturb");
        if (fragment != null) {
            ((DialogFragment)fragment).dismiss();
        }

        // The network bar stays visible until enableUI hides it.
        mNetworkConnectionBar.show();

        // Greys out the on-call switch in the drawer while the UI is disabled.
        mNavigationView.getMenu().findItem(R.id.nav_on_call).getActionView().setEnabled(false);

        mAdapter.disableUI();
    }

    private void enableUI() {
        // Reverses disableUI except for the dismissed dialog, which is not reopened.
        mNetworkConnectionBar.hide();

        mNavigationView.getMenu().findItem(R.id.nav_on_call).getActionView().setEnabled(true);

        mAdapter.enableUI();
    }

    //endregion View Methods

}
