/*
 * Collects a friend's name and email, typed by the user, passed in the launch intent's name and
 * email extras, or picked from the device contacts, and sends a contact request. Text watchers
 * re-run validation so that the invite button is enabled only with a non-blank name and a valid
 * email. Picking a contact needs READ_CONTACTS (request code 5) and an accepted disclaimer before
 * the system picker starts with code 100. The picked contact's email rows are collected and passed
 * to an email picker dialog. Sending shows a progress dialog; the outcome arrives later as a
 * FriendInvitedEvent, which dismisses it and then either finishes or shows an error.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.fragments.EmailPickerDialogFragment;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;

public class InviteFriendsActivity extends ClientActivity {

    private TextInputEditText mNameTxt, mEmailTxt;
    private MaterialButton mContactBookButton;
    private Button mInviteBtn;
    /**
     * Result of the last email check; _validateInviteFields combines it with the name.
     */
    private boolean mEmailCorrect;
    /**
     * One map per email row of the picked contact, keyed Name and Email; rebuilt on each picker
     * result.
     */
    private ArrayList<HashMap<String, String>> mContactArray;

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus hlConnectionStatus) {
        // The activity closes as soon as the client reports CONNECTING.
        if (hlConnectionStatus == HLConnectionStatus.CONNECTING) {
            finish();
        }
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent refreshUserEvent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_friends_activity);

        setupBasicActionBar(R.string.INVITE_FRIENDS);

        mNameTxt = findViewById(R.id.invite_name_edit_text);
        mEmailTxt = findViewById(R.id.invite_email_edit_text);
        mContactBookButton = findViewById(R.id.contact_book_edit_text);
        mInviteBtn = findViewById(R.id.invite_btn);

        // Runs once with empty fields so the button starts disabled; filling the fields from the
        // extras below fires the watchers and validates again.
        _validateEmail();

        mContactBookButton.setOnClickListener((view) -> {

            boolean permissionGranted = PermissionsUtil.checkReadContactsPermission(this);

            if (permissionGranted)
            {
                // With the permission held but the disclaimer not accepted, the click does
                // nothing.
                if (hlClient.isDisclaimerAccepted())
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 100);
                }
            }
            else
            {
                // Code 5 is matched in onRequestPermissionsResult, which opens the picker once the
                // permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 5);
            }
        });


        mNameTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                _validateEmail();
            }
        });

        mEmailTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                _validateEmail();
            }
        });

        // Without extras the fields stay empty; a missing name or email extra sets empty text.
        if(getIntent().getExtras() != null){
            String email = getIntent().getExtras().getString("email");
            mEmailTxt.setText(email);

            String name = getIntent().getExtras().getString("name");
            mNameTxt.setText(name);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            // The disclaimer is checked again, so a grant alone does not open the picker.
            if (PermissionsUtil.verifyPermissions(grantResults) && hlClient.isDisclaimerAccepted()) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 100);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A cancelled picker is ignored; only RESULT_OK reads the chosen contact.
            case (100):
                if (resultCode == Activity.RESULT_OK) {

                    Cursor c = null;
                    mContactArray = new ArrayList<>();
                    try {
                        Uri contactURI = data.getData();
                        // The last path segment of the picked contact URI is its contact id, used
                        // to select every email row for that contact.
                        String id = contactURI.getLastPathSegment();

                        c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                                new String[] { id }, null);
                        if (c != null) {

                            //Email
                            int emailIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                            //Name
                            int nameIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                            // Each row becomes one Name/Email map, so a contact with two addresses
                            // yields two entries with the same name.
                            if (c.moveToFirst()) {
                                do {
                                    HashMap<String, String> contactHashMap = new HashMap<>();
                                    contactHashMap.put("Name", c.getString(nameIdx));
                                    contactHashMap.put("Email", c.getString(emailIdx));

                                    mContactArray.add(contactHashMap);
                                }while (c.moveToNext());
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        if (c != null) c.close();
                        // Runs even after a caught exception: any collected rows open the email
                        // dialog, while none clear both fields and show the no-email toast.
                        if (mContactArray.size() > 0) {
                            _showEmailDialog();
                        } else {
                            mNameTxt.setText("");
                            mEmailTxt.setText("");
                            showToast(R.string.NO_EMAIL);
                        }
                    }
                }
                break;
        }
    }

    public void sendInvitation(View targetView) {
        // Tagged so that onFriendInvited can find and dismiss it when the result event arrives.
        HLDialogFragment.newProgressInstance(R.string.INVITE_PROGRESS).show(getSupportFragmentManager(), "inviteProgress");
        if (mEmailTxt.getText() != null && mNameTxt.getText() != null) {
            HLClient.getInstance().createContactRequest(mEmailTxt.getText().toString(), mNameTxt.getText().toString()).then(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    // The analytics event fires when the request completes; the outcome shown to
                    // the user is handled separately in onFriendInvited.
                    VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(), "InviteFriend", "invitationsent");
                }
            });
        }
    }

    @Subscribe
    public void onFriendInvited(FriendInvitedEvent e) {
        Fragment progressDialog = getSupportFragmentManager().findFragmentByTag("inviteProgress");

        if (progressDialog != null) {
            ((DialogFragment) progressDialog).dismiss();
        }
        if (e.isSuccess()) {
            showToast(R.string.invitation_sent_successfully);
            finish();
        } else {

            // The error text is chosen in order: the description of an exception that
            // BallyhooExceptionDB recognises, then the no-network message, then the
            // duplicate-request message when the error message equals that string ignoring case,
            // otherwise the generic failure message.
            HLDialogFragment.newAlertInstance(R.string.ALERT_ERROR_HEADING,
                BallyhooExceptionDB.isBallyhooException(e.getError()) ? BallyhooExceptionDB.getDescription(e.getError()) : !Util.isNetworkAvailable(getApplicationContext()) ? R.string.NETWORK_UNAVAILABLE :
                    getResources().getString(R.string.DUPLICATE_FRIEND_REQUEST).equalsIgnoreCase(e.getError().getMessage()) ? R.string.DUPLICATE_FRIEND_REQUEST_ERR_MSG : R.string.SEND_FRIEND_INVITE_ERROR_MESSAGE)
                .show(getSupportFragmentManager(), "friendInviteFailed");
        }
    }

    private void _showEmailDialog() {
        // Posted to the main looper so the dialog is shown on the UI thread after onActivityResult
        // returns.
        Handler handler = new Handler(getMainLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {

                // The first row's name is passed along with the full list of rows.
                EmailPickerDialogFragment emailChoiceDialog = EmailPickerDialogFragment.newInstance(mContactArray.get(0).get("Name"), mContactArray);
                emailChoiceDialog.show(getSupportFragmentManager(), "emailDialog");
            }

        });
    }

    /**
     * Setting both fields fires the text watchers, so the invite button state updates.
     */
    public void fillInContactInfo(String name, String email) {

        mNameTxt.setText(name);
        mEmailTxt.setText(email);
    }

    private void _validateEmail() {
        mEmailCorrect = Util.isValidEmailAddress(mEmailTxt.getText().toString().trim());

        _validateInviteFields();
    }


    private void _validateInviteFields() {
        // A blank or whitespace-only name, or an invalid email, disables the button.
        if (mNameTxt.getText().toString().trim().equalsIgnoreCase("") || mEmailCorrect == false)
            mInviteBtn.setEnabled(false);
        else
            mInviteBtn.setEnabled(true);
    }
}
