/*
 * Screen that lists incoming contact requests through ContactRequestAdapter and shows a
 * placeholder text whenever the adapter is empty. Contact request events from the bus call reload,
 * which refreshes the adapter data and then the placeholder. The screen closes itself when the
 * client starts reconnecting, when Home is pressed, or when a removal leaves no incoming requests.
 * On creation it also cancels notification id 1.
 */
package com.renvevex.lime.controllers;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.renvevex.lime.R;
import com.renvevex.lime.adapters.ContactRequestAdapter;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.models.Direction;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class ContactRequestActivity extends ClientActivity {

    private TextView mNoContactRequest;
    private ContactRequestAdapter mDataAdapter;

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus connectionStatus) {
        // Only a change to CONNECTING finishes the screen; every other status is ignored.
        if (connectionStatus == HLConnectionStatus.CONNECTING) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_request_activity);

        setupBasicActionBar(R.string.CONTACT_REQUEST_STRING);

        mDataAdapter = new ContactRequestAdapter(this);
        mNoContactRequest = ((TextView) findViewById(R.id.txt_no_contact_request));
        // The placeholder is set from the adapter's first count before the list is attached.
        refreshContactRequestMsg();

        ListView listView = ((ListView) findViewById(R.id.contactRequestList));
        listView.setAdapter(mDataAdapter);

        mDataAdapter.notifyDataSetInvalidated();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification posted under id 1 through the system NotificationManager.
        notificationManager.cancel(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back arrow from setupBasicActionBar arrives as android.R.id.home and closes the
            // screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressDialog(int title) {
        // No isFinishing check here, unlike progressDialog in the base class; the "progressDialog"
        // tag is what onContactRequestRemoved looks up to dismiss it.
        HLDialogFragment progressFragment =
                HLDialogFragment.newProgressInstance(title);
        progressFragment.show(getSupportFragmentManager(), "progressDialog");
    }

    @Subscribe
    public void onIncomingContactRequestsUpdated(ContactRequestsUpdatedEvent event) {
        Timber.d("onIncomingContactRequestsUpdated %s", event.getDirection());
        // Reloads only for incoming updates while the list is empty; a list that already has items
        // is not refreshed by this event.
        if (event.getDirection() == Direction.INCOMING && mDataAdapter.getCount() == 0) {
            reload();
        }
    }

    private void refreshContactRequestMsg() {
        // A count of zero or less shows the placeholder; anything higher hides it and removes it
        // from layout.
        if (mDataAdapter.getCount() <= 0) {
            mNoContactRequest.setVisibility(View.VISIBLE);
        } else {
            mNoContactRequest.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onContactRequestAdded(ContactRequestAddedEvent event) {
        // Incoming additions reload the list; outgoing ones are only logged.
        switch (event.getDirection()) {
            case INCOMING:
                reload();
                break;
            case OUTGOING:
                Timber.v("onOutgoingContactRequestAdded");
                break;
        }
    }

    @Subscribe
    public void onContactRequestRemoved(ContactRequestRemovedEvent event) {
        Timber.v("ContactRequest Removed %s", event.getContactRequest().getId());
        // Any progress dialog still showing is dismissed before the list reloads.
        Fragment fragPrev = getSupportFragmentManager().findFragmentByTag("progressDialog");
        if (fragPrev != null) {
            DialogFragment dialogFragment = (DialogFragment) fragPrev;
            dialogFragment.dismiss();
        }
        reload();
        // Checked after reload: removing the last incoming request closes the screen.
        if(HLClient.getInstance().getCurrentUser().getIncomingContactRequests().size()==0) {
            finish();
        }
    }

    private void reload() {
        mDataAdapter.updateData();
        refreshContactRequestMsg();
    }

    /**
     * Nothing extra on refresh; the base class has already stored settings and applied the theme.
     */
    @Override
    public void onUserRefreshed(RefreshUserEvent event) { }
}
