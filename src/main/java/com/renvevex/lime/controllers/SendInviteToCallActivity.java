/*
 * Hosts the contacts, directory and send-invite pages in a ViewPager2 whose pages are switched
 * only by a bottom navigation bar. Which pages exist is decided once, from call state,
 * video-manager abilities, the "directory" permission and the user's license. currentTabPosition
 * is the shared state: navigation clicks set it, saved state restores it, and transitionToTab uses
 * it to move the pager and set the action-bar title. Connection and user-refresh events show or
 * hide the network status bar. Invite-result events are turned into toasts that may close the
 * screen, and a finished call closes it.
 */
package com.renvevex.lime.controllers;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.SendInvitePagerAdapter;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.views.NetworkStatusBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SendInviteToCallActivity extends ClientActivity {

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int REQUEST_READ_CONTACTS = 0;

    private final String SAVEDSTATE_CURRENT_TAB = "savedstate_current_tab";

    private BottomNavigationView bottomNavigationView;
    private NetworkStatusBar mNetworkConnectionBar;
    private SendInvitePagerAdapter pagerAdapter;
    private ViewPager2 viewPager2;

    private Map<String, Integer> fragmentIndexMap = new HashMap<>();
    /**
     * Holds an adapter position, not a page id, so the same page can sit at different positions
     * depending on which pages were created.
     */
    private int currentTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_to_my_help_space);
        bottomNavigationView = findViewById(R.id.invite_bottom_nav_view);
        mNetworkConnectionBar = findViewById(R.id.connection);

        // Restored before setupPagerAdapter, which moves to this position at its end.
        if(savedInstanceState != null){
            currentTabPosition = savedInstanceState.getInt(SAVEDSTATE_CURRENT_TAB);
        }

        setupPagerAdapter();

    }

    private void setupPagerAdapter() {
        viewPager2 = (ViewPager2)findViewById(R.id.invite_content_view_pager);
        // With state saving off, the pager does not restore its own page; currentTabPosition takes
        // over that job.
        viewPager2.setSaveEnabled(false);
        // Swiping is off, so the bottom navigation bar is the only way to change pages.
        viewPager2.setUserInputEnabled(false);


        boolean isInCall = HLClient.getInstance().isInCall();
        // A contact invite needs both the video manager's ability and the "directory" permission.
        boolean canInviteContact = HLGssVideoManager.getInstance().canInviteContact() && HLPermissions.check("directory");
        // During a call, link invites depend on the video manager; outside a call, only users with
        // the EXPERT license can send them.
        boolean canInviteLink = isInCall ? HLGssVideoManager.getInstance().canInviteLink() :
                HLClient.getInstance().getCurrentUser().getLicenseType().equals(LicenseType.EXPERT);
        pagerAdapter = new SendInvitePagerAdapter(this, isInCall,
                canInviteContact, canInviteLink);

        viewPager2.setAdapter(pagerAdapter);
        // Runs after the adapter is attached, because the menu visibility depends on which page
        // ids the adapter holds.
        updatePagerAdapter();

        // Page ids: 10 = contacts, 11 = directory, 12 = send invite
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Reset first, so an item id that matches no case falls back to position 0.
                currentTabPosition = 0;
                switch (item.getItemId()) {
                    case R.id.nav_in_call_contacts: {
                        // The id is turned into a position through the adapter, because positions
                        // shift when some pages are left out.
                        currentTabPosition = pagerAdapter.getPositionFromId(10);
                        break;
                    }

                    case R.id.nav_in_call_directory: {
                        currentTabPosition = pagerAdapter.getPositionFromId(11);
                        break;
                    }

                    case R.id.nav_in_call_send_invite: {
                        currentTabPosition = pagerAdapter.getPositionFromId(12);
                        break;
                    }
                }
                transitionToTab(currentTabPosition);
                return true;
            }
        });
        // Applies the restored or default position once at setup, which also sets the first
        // action-bar title.
        transitionToTab(currentTabPosition);
    }

    private void updatePagerAdapter() {
        // With a single page the bar is hidden. Otherwise each menu item is shown only if the
        // adapter holds its page id.
        if (pagerAdapter.getItemCount() > 1) {
            bottomNavigationView.setVisibility(View.VISIBLE);
            bottomNavigationView.getMenu().findItem(R.id.nav_in_call_send_invite).setVisible
                    (pagerAdapter.containsItem(12L));
            bottomNavigationView.getMenu().findItem(R.id.nav_in_call_directory).setVisible
                    (pagerAdapter.containsItem(11L));
            bottomNavigationView.getMenu().findItem(R.id.nav_in_call_contacts).setVisible(pagerAdapter.containsItem(10L));
        }else{
            bottomNavigationView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity reopens the same page.
        outState.putInt(SAVEDSTATE_CURRENT_TAB,currentTabPosition);
    }

    private void transitionToTab(int currentTabPosition) {
        // Skips setCurrentItem when the pager is already there; passing false jumps without a
        // scroll animation.
        if(viewPager2.getCurrentItem() != currentTabPosition) {
            viewPager2.setCurrentItem(currentTabPosition,false);
        }
        // The title follows the page id at that position; any id other than 11 or 10 gets the
        // send-invitation title.
        if(pagerAdapter.getItemId(currentTabPosition) ==  11L){
            setupBasicActionBar(R.string.tab_directory_txt);
        }else if(pagerAdapter.getItemId(currentTabPosition) == 10L){
            setupBasicActionBar(R.string.contacts);
        }else{
            setupBasicActionBar(R.string.send_invitation);
        }
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
        showNetworkStatusBar(false);
    }

    /**
     * A sticky subscription also gets the last event posted before this activity subscribed.
     * Removing it in finally stops it from being delivered again, even if hiding the bar throws.
     */
    @Subscribe(sticky = true)
    public void onRefreshUserInfo(RefreshUserInfoEvent event) {
        Timber.d("onRefreshUserInfo");
        try {
            showNetworkStatusBar(false);
        } finally {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus status) {
        Timber.d("onBallyhooConnectionChange: %s", status);

        switch (status) {
            case CONNECTING:
                showNetworkStatusBar(true);
                break;

            case CONNECTED:
                // A connection whose disclaimer is not yet accepted keeps the bar visible.
                if (!hlClient.isDisclaimerAccepted()) {
                    showNetworkStatusBar(true);
                } else {
                    showNetworkStatusBar(false);
                }
                break;

            // Other statuses leave the bar as it is.
            default:
                break;
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                //User has pressed the back button in the Action Bar menu.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void populateAutoComplete() {
        Timber.d("populateAutoComplete");
        if (!mayRequestContacts()) {
            return;
        } else {
            Timber.d("populateAutoComplete we have permission");
        }
    }

    private boolean mayRequestContacts() {
        // Before Android M, permissions are granted at install, so no check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACTS) {
            // Exactly one result must be present, and it must be a grant.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutoComplete();
            }
        }
    }

    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(SendInviteToCallActivity.this,
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
    }

    @Subscribe
    public void handleOneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResultEvent event){
        if (event.wasSuccessful()) {
            // Records whether to close once both the SMS and the email status have been handled.
            boolean amFinished = false;
            // For example, an SMS status of 0 with a failing email status gives two toasts and
            // closes the screen. An unknown SMS status with an email status of 1 gives one failure
            // toast and keeps the screen open.
            switch (event.getResult().getSmsInviteStatus()) {
                case 0:
                    showSuccess(event.getResult().getPhoneNumber());
                    amFinished = true;
                    break;
                case 1:
                    amFinished = true;
                    break;
                default:
                    // SMS statuses other than 0 and 1 are looked up as error codes; invalid-number
                    // codes get their own message and the rest get a generic one, but none of them
                    // close the screen.
                    BallyhooExceptionDB err = BallyhooExceptionDB.lookupEnum(event.getResult().getSmsInviteStatus());
                    switch (err) {
                        case INVALID_E164_NUMBER:
                        case INVALID_MOBILE_NUMBER:
                            showFailure(R.string.send_sms_invite_error_not_mobile_number, event.getResult().getPhoneNumber());
                            break;
                        default:
                            showFailure(R.string.help_space_invitation_send_specific_error, event.getResult().getPhoneNumber());
                            break;
                    }
            }

            switch (event.getResult().getEmailInviteStatus()) {
                case 0:
                    showSuccess(event.getResult().getEmail());
                    break;
                case 1:
                    break;
                default:
                    // An email failure closes the screen even when the SMS part did not succeed.
                    amFinished = true;
                    showFailure(R.string.help_space_invitation_send_specific_error, event.getResult().getEmail());
                    break;
            }

            if (amFinished) {
                finish();
            }
        } else {
            // An unsuccessful event shows the generic error with an empty contact string and
            // leaves the screen open.
            showFailure(R.string.help_space_invitation_send_error, "");
        }
    }

    @Subscribe
    public void onCallFinished(CallFinishedEvent event) {
        // Inviting makes no sense once the call is over, so the screen closes.
        finish();
    }

    private void showSuccess(String contactMethod) {
        // The message string is formatted with the phone number or email the invite went to.
        Toast.makeText(this,
                getString(R.string.help_space_invitation_sent_successfully,
                        contactMethod), Toast.LENGTH_LONG).show();
    }
    private void showFailure(int stringId, String contactMethod) {
        Toast.makeText(this,
                getString(stringId, contactMethod),Toast.LENGTH_LONG).show();
    }

    /**
     * Both branches check for null, so a layout without the connection view simply skips the bar.
     */
    private void showNetworkStatusBar(boolean show) {
        if (show) {
            if (mNetworkConnectionBar != null) {
                mNetworkConnectionBar.show();
            }

        } else {
            if (mNetworkConnectionBar != null) {
                mNetworkConnectionBar.hide();
            }
        }
    }
}
