/*
 * Builds and sends an invitation link to one recipient, reached by email or by phone number.
 * onCreateView wires the fields and starts createLink, which asks HLClient for a link whose type
 * depends on whether a call is active and on the one-time-use checkbox. While the link is pending,
 * the spinner shows and the invite button stays disabled. Each edit runs isFormValid, which
 * enables the button only when a link exists, the email or phone is valid and the client is
 * authenticated. Contacts feed email autocomplete through a loader and fill the fields through the
 * contact picker. EventBus events are handled only between onResume and onPause.
 */
package com.renvevex.lime.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.misc.AnimUtils;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;
import com.renvevex.lime.widget.PhoneNumberTextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;

import timber.log.Timber;

public class SendIndirectInviteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnFocusChangeListener, ActivityResultCallback<Uri>, HLDialogFragment.HLDialogListener {
    /**
     * Tag under which the multiple-contacts chooser dialog is shown in the parent fragment
     * manager.
     */
    private static final String ALERT_MULTIPLE_CONTACTS = "multiple_contacts";
    /**
     * Id to identity READ_CONTACTS permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;

    /**
     * GUI Elements
     */
    private EditText mCustomInviteMessageView;
    private EditText mParticipantNameView;
    private CheckBox mOneTimeLinkCheckBox;

    private AutoCompleteTextView mEmailView;
    private TextInputLayout mEmailViewLayout;
    private PhoneNumberTextInputLayout phoneNumberLayout;
    private Button mInviteButton;
    private ProgressBar linkProgressBar;
    private TextView linkTextView;
    private ImageButton linkCopyButton;

    /**
     * Last email sent by sendInvitation. A tap whose email text equals it sends an empty email, so
     * the same address is not sent twice in a row.
     */
    private String currentEmail;
    /**
     * Counterpart of currentEmail for the formatted phone number. clearPhoneNumber resets it after
     * an SMS success.
     */
    private String currentNumber;
    /**
     * Type of the newest link request. createLink's callback compares against it to drop stale
     * results, and sendInvitation reads it to pick the analytics event.
     */
    private LinkType linkType;
    /**
     * Guard that lets registerToEventBus and unregisterFromEventBus be called repeatedly without
     * double registering or unregistering.
     */
    private boolean registeredToEventBus;
    /**
     * Null while a link request is pending. isFormValid then keeps the invite button disabled, and
     * updateLinkText shows the spinner.
     */
    private HLLink link;
    /**
     * Launches the system contact picker. The chosen contact's URI is delivered to
     * onActivityResult(Uri).
     */
    private ActivityResultLauncher<Void> getContactLauncher;
    private TextView mNetworkConnectionBar;
    private TextView mInviteToHLCall;

    @Override
    public void onAttach(@NonNull Context context) {
        // Result launchers must be registered before the fragment reaches STARTED, so registration
        // happens at attach time rather than in a click handler.
        super.onAttach(context);

        getContactLauncher = registerForActivityResult(new ActivityResultContracts.PickContact(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_indirect_invite, container, false);
        mEmailView = view.findViewById(R.id.email);
        mEmailViewLayout = view.findViewById(R.id.invite_email_layout);
        mEmailView.addTextChangedListener(this);
        mEmailView.setOnFocusChangeListener(this);
        // Either starts the contacts loader for email suggestions or, lacking permission, starts a
        // permission request.
        populateAutoComplete();

        phoneNumberLayout = view.findViewById(R.id.invite_phone_layout);
        phoneNumberLayout.addTextChangedListener(this);
        phoneNumberLayout.setPhoneOnFocusChangeListener(this);

        mParticipantNameView = view.findViewById(R.id.participant_name);
        mParticipantNameView.addTextChangedListener(this);
        mParticipantNameView.setOnFocusChangeListener(this);

        mInviteToHLCall = view.findViewById(R.id.invite_to_HL_call);
        // If resolving the app name fails, the error is logged and the view keeps its layout text.
        try {
            mInviteToHLCall.setText(getResources().getString(R.string.invite_to_HL_call, ThemeManager.getInstance().getAppName(getContext())));
        } catch (Exception e) {
            Timber.e(e, "activity was null");
        }

        mCustomInviteMessageView = view.findViewById(R.id.custom_invite_message);
        mCustomInviteMessageView.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard Send action on the message field sends only when the form is valid.
            // Otherwise it returns false so the default action handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEND && isFormValid()) {
                sendInvitation();
                return true;
            }
            return false;
        });

        mOneTimeLinkCheckBox = view.findViewById(R.id.one_time_use_link_checkbox);
        // The checkbox is shown only with the one_time_use_links permission and outside a call.
        // createLink honours its checked state only while it is VISIBLE.
        if (HLPermissions.check("one_time_use_links")) {
            if (!HLClient.getInstance().isInCall()) {
                // With no saved preference, the box starts checked.
                mOneTimeLinkCheckBox.setChecked(SharedPrefsUtil.Companion.readSharedSetting(requireActivity(), "pref_use_one_time_use_link", true));

                mOneTimeLinkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Persisting the choice makes the next screen start with the same checkbox
                        // state.
                        SharedPrefsUtil.Companion.saveSharedSetting(buttonView.getContext(), "pref_use_one_time_use_link", isChecked);
                        // After a 100 ms delay, createLink discards the current link and requests
                        // one whose type matches the new checkbox state.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createLink();
                            }
                        }, 100);
                    }
                });
                mOneTimeLinkCheckBox.setVisibility(View.VISIBLE);
            }
        }

        mInviteButton = view.findViewById(R.id.my_help_space_invite_button);
        mInviteButton.setOnClickListener(view1 -> sendInvitation());
        mNetworkConnectionBar = (TextView) view.findViewById(R.id.connection);

        TextView button = view.findViewById(R.id.address_book_button);
        button.setOnClickListener(view1 -> {
            // With contacts permission, the picker opens only once the disclaimer is accepted.
            // Without it, the request goes through the activity, so its result does not reach this
            // fragment's onRequestPermissionsResult.
            if (PermissionsUtil.checkReadContactsPermission(getContext())) {
                if (HLClient.getInstance().isDisclaimerAccepted())
                    getContactLauncher.launch(null);
            } else {
                if (getActivity() != null)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 5);
            }
        });

        linkProgressBar = view.findViewById(R.id.fetching_link_spinner);
        linkTextView = view.findViewById(R.id.link_url_text);

        // A long press on the URL and the copy button both call copyUrlToClipboard.
        linkTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyUrlToClipboard();
                return true;
            }
        });

        linkCopyButton = view.findViewById(R.id.link_url_copy_button);
        linkCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyUrlToClipboard();
            }
        });

        // If the view is rebuilt while this fragment instance keeps its link, the existing URL is
        // shown instead of requesting a new link.
        if (this.link == null)
            createLink();
        else
            updateLinkText();

        // Sets the invite button's initial enabled state. It stays disabled until the link
        // callback calls isFormValid again.
        isFormValid();

        return view;
    }

    /**
     * Clears the link first, so the button disables and the spinner shows until the response
     * arrives. In a call the type is TPI with the active session id as context. Otherwise it is
     * OTU when the visible checkbox is checked, else MHS, both with an empty context id.
     */
    private void createLink() {
        link = null;

        isFormValid();
        updateLinkText();

        linkType = LinkType.MHS;
        String contextId = "";
        if (HLClient.getInstance().isInCall()) {
            linkType = LinkType.TPI;
            contextId = HLClient.getInstance().getHLGaldrClient().getActiveGaldrCallEntryInfo().getSessionId();
        } else {
            if (mOneTimeLinkCheckBox.getVisibility() == View.VISIBLE && mOneTimeLinkCheckBox.isChecked()) {
                linkType = LinkType.OTU;
            }
        }
        // Captures the type for this request. Example: an OTU request is pending, the user
        // unchecks the box and an MHS request starts. When the OTU result arrives, OTU differs
        // from MHS, so it is ignored and cannot overwrite the newer link.
        final LinkType requestedType = linkType;
        HLClient.getInstance().createLink(linkType, contextId).done(new DoneCallback<HLLink>() {
            @Override
            public void onDone(HLLink result) {
                if (requestedType != linkType)
                    return;
                setLink(result);
                isFormValid();
            }
        });
    }

    /**
     * Storing the link must precede updateLinkText, which reads the field to decide between
     * spinner and URL.
     */
    private void setLink(HLLink link) {
        this.link = link;

        updateLinkText();
    }

    /**
     * A link whose URL is empty counts as pending. The copy button is enabled only while a URL is
     * displayed.
     */
    private void updateLinkText() {
        if (link == null || TextUtils.isEmpty(link.getUrl())) {
            linkProgressBar.setVisibility(View.VISIBLE);
            linkTextView.setVisibility(View.GONE);
            linkCopyButton.setEnabled(false);
        } else {
            linkTextView.setVisibility(View.VISIBLE);
            linkTextView.setText(link.getUrl());
            linkProgressBar.setVisibility(View.GONE);
            linkCopyButton.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on resume means invite results and refresh events are handled only while the
        // screen is in the foreground.
        registerToEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterFromEventBus();
    }

    /**
     * Being sticky, an event posted before registration is still delivered on register. Removing
     * it in finally makes it handled once, even if hiding the bar throws.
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

    /**
     * CONNECTING shows the status bar and disables invite. CONNECTED only re-evaluates the form,
     * and the bar is hidden by onRefreshUserInfo. Other statuses are ignored.
     */
    public void onHLConnectionStatusChanged(HLConnectionStatus status) {
        Timber.d("onBallyhooConnectionChange: %s", status);

        switch (status) {
            case CONNECTED:
                isFormValid();
                break;

            case CONNECTING:
                showNetworkStatusBar(true);
                mInviteButton.setEnabled(false);
                break;
        }
    }

    private void populateAutoComplete() {
        Timber.d("populateAutoComplete");
        if (!mayRequestContacts()) {
            return;
        }
        Timber.d("populateAutoComplete we have permission");
        // initLoader reuses an existing loader with this id, so a repeated call after a permission
        // grant does not start a second query.
        LoaderManager.getInstance(this).initLoader(REQUEST_READ_CONTACTS, null, this);
    }

    /**
     * Returns true when contacts can be read now. Below Android M permissions are granted at
     * install. Otherwise, if a request is started, it returns false, and the grant later arrives
     * in onRequestPermissionsResult, which retries populateAutoComplete.
     */
    private boolean mayRequestContacts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (requireActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            // With a rationale due, the request waits until the user taps OK on an indefinite
            // snackbar.
            Snackbar.make(mEmailView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, view -> requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS))
                    .show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        return false;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACTS) {
            // Retries loading only when exactly one result came back and it was granted.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutoComplete();
            }
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Timber.d("onCreateLoader");

        // The selection matches every email data row on the device, not just the profile contact,
        // with primary addresses first.
        return new CursorLoader(requireActivity(),
                // Retrieve data rows for the device user's 'profile' contact.
                ContactsContract.Data.CONTENT_URI,
                ProfileQuery.PROJECTION,

                // Select only email addresses.
                ContactsContract.CommonDataKinds.Email.MIMETYPE +
                        " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email
                        .CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Timber.d("onLoadFinished");
        // A null cursor leaves the autocomplete adapter unchanged.
        if (cursor == null)
            return;

        List<String> emails = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty suggestion list is set.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // ProfileQuery.ADDRESS is index 0, the Email.DATA column in the projection.
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }

        addEmailsToAutoComplete(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        // A new adapter per load replaces any previous suggestion list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(requireActivity(),
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        mEmailView.setAdapter(adapter);
    }

    // TextWatcher Methods
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Email, phone and name edits all land here, so the invite button tracks input live. The
        // name itself does not affect validity.
        isFormValid();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Errors are refreshed only when focus leaves the email or phone field. Both are updated
        // because each one's message can depend on the other field.
        if (!b) {
            if (view.getId() == mEmailView.getId() || view.getId() == phoneNumberLayout.getPhoneNumberViewId()) {
                setErrorForEmailView();
                setErrorForPhoneView();
            }
        }
    }

    /**
     * An empty or valid email clears the error. A non-empty email already satisfies
     * isRequiredFieldPresent, so a non-empty invalid email gets the not-a-valid-email message.
     */
    private void setErrorForEmailView() {
        if (!TextUtils.isEmpty(mEmailView.getText().toString().trim()) && !isEmailValid()) {
            if (!isRequiredFieldPresent())
                mEmailViewLayout.setError(getString(R.string.email_or_phone_is_required));
            else
                mEmailViewLayout.setError(getString(R.string.not_a_valid_email));
        } else {
            mEmailViewLayout.setError(null);
        }
    }

    /**
     * True when the trimmed email is non-empty, or when both the phone text and its country code
     * are non-empty.
     */
    private boolean isRequiredFieldPresent() {
        return !TextUtils.isEmpty(mEmailView.getText().toString().trim()) || (!TextUtils.isEmpty(phoneNumberLayout.getText()) && !TextUtils.isEmpty(phoneNumberLayout.getCountryCode()));
    }

    /**
     * Has the side effect of clearing the email error when valid. It never sets an error.
     */
    private boolean isEmailValid() {
        boolean validEmailAddress = Util.isValidEmailAddress(mEmailView.getText().toString().trim());
        if (validEmailAddress)
            mEmailViewLayout.setError(null);

        return validEmailAddress;
    }

    /**
     * Requires a link. A valid email wins, and isPhoneValid then runs only to clear a stale phone
     * error, its result ignored. Example: valid email plus half-typed phone still counts as valid.
     * The returned value ignores authentication, but the button also needs it.
     */
    private boolean isFormValid() {
        boolean isValid = false;
        if (link != null) {
            if (!TextUtils.isEmpty(mEmailView.getText().toString().trim()) && isEmailValid()) {
                isValid = true;
                isPhoneValid();
            } else if (!TextUtils.isEmpty(phoneNumberLayout.getCountryCode()) && !TextUtils.isEmpty(phoneNumberLayout.getText() ) && isPhoneValid()) {
                isValid = true;
            }
        }

        mInviteButton.setEnabled(isValid && HLClient.getInstance().authenticated());

        return isValid;
    }

    /**
     * Needs both a country code and a number before asking the layout to validate. A valid number
     * clears the phone error.
     */
    private boolean isPhoneValid() {
        String number = phoneNumberLayout.getText();
        boolean isValid = !TextUtils.isEmpty(phoneNumberLayout.getCountryCode()) && !TextUtils.isEmpty(number);
        if (isValid) {
            isValid = phoneNumberLayout.isValidNumber();
            if (isValid)
                phoneNumberLayout.setError(null);
        }
        return isValid;
    }

    private void setErrorForPhoneView() {
        // Example: phone text typed, no country code and no email. isRequiredFieldPresent is
        // false, so the required message shows. With an email present, the invalid-phone message
        // shows instead.
        if (!TextUtils.isEmpty(phoneNumberLayout.getText()) && !isPhoneValid()) {
            if (!isRequiredFieldPresent())
                phoneNumberLayout.setError(getString(R.string.email_or_phone_is_required));
            else
                phoneNumberLayout.setError(getString(R.string.not_a_valid_phone));
        } else {
            phoneNumberLayout.setError(null);
        }
    }

    @Subscribe
    public void handleOneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResultEvent event) {
        // SMS and email statuses are checked separately. Status 0 shows a success toast and clears
        // that field, status 1 does nothing, and any other status shows a failure and keeps the
        // screen open. The activity finishes only if neither status fell into that last group.
        if (event.wasSuccessful()) {
            boolean shouldExitScreen = true;
            switch (event.getResult().getSmsInviteStatus()) {
                case 0:
                    showSuccess(event.getResult().getPhoneNumber());
                    clearPhoneNumber();
                    break;
                case 1:
                    break;
                default:
                    shouldExitScreen = false;
                    // Maps the SMS status code to a known error. The two invalid-number errors get
                    // a not-a-mobile-number message, and all others get the generic per-recipient
                    // error.
                    BallyhooExceptionDB exceptionDB = BallyhooExceptionDB.lookupEnum(event.getResult().getSmsInviteStatus());
                    switch (exceptionDB) {
                        case INVALID_E164_NUMBER:
                        case INVALID_MOBILE_NUMBER:
                            showFailure(R.string.send_sms_invite_error_not_mobile_number, event.getResult().getPhoneNumber());
                            break;
                        default:
                            showFailure(R.string.help_space_invitation_send_specific_error, event.getResult().getPhoneNumber());
                            break;
                    }
                    break;
            }
            switch (event.getResult().getEmailInviteStatus()) {
                case 0:
                    showSuccess(event.getResult().getEmail());
                    clearEmail();
                    break;
                case 1:
                    break;

                default:
                    shouldExitScreen = false;
                    showFailure(R.string.help_space_invitation_send_specific_error, event.getResult().getEmail());
                    break;
            }
            if (shouldExitScreen) {
                requireActivity().finish();
            }
        } else
            showFailure(R.string.help_space_invitation_send_error, "");
    }

    /**
     * Copies only when a context, a link and a non-empty URL all exist. The confirmation snackbar
     * needs the fragment's view.
     */
    public void copyUrlToClipboard() {
        Context ctx = getContext();
        if (ctx != null && link != null) {
            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                if (!TextUtils.isEmpty(link.getUrl())) {
                    ClipData clip = ClipData.newPlainText("personal_room_url", link.getUrl());
                    clipboard.setPrimaryClip(clip);
                    if (getView() != null)
                        Snackbar.make(getView(), getText(R.string.link_copied_to_clipboard), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showSuccess(String recipient) {
        Toast.makeText(requireActivity(), getString(R.string.help_space_invitation_sent_successfully, recipient), Toast.LENGTH_LONG).show();
    }

    private void showFailure(int stringResource, String recipient) {
        // The recipient fills the format argument of the given string resource.
        Toast.makeText(requireActivity(), getString(stringResource, recipient), Toast.LENGTH_LONG).show();
    }

    /**
     * Callers reach this only after isFormValid passed, which guarantees a non-null link. The
     * number comes from getFormattedNumber, while validation used getText.
     */
    private void sendInvitation() {
        String number = phoneNumberLayout.getFormattedNumber();
        if(Objects.equals(number, currentNumber))
            number = "";

        String email = mEmailView.getText().toString();
        if(Objects.equals(email, currentEmail))
            email = "";

        currentEmail = email;
        currentNumber = number;

        if(TextUtils.isEmpty(email) && TextUtils.isEmpty(number))
            return;

        // The done callback only logs. No status toast is shown from it.
        HLClient.getInstance().sendLink(
                mParticipantNameView.getText().toString(),
                email,
                number,
                mCustomInviteMessageView.getText().toString(),
                link.getUrl(),
                link.getSignature()
        ).done(hlLinkInviteResult -> Timber.d("andr-2133 successfully sent link %s", hlLinkInviteResult.getEmail()));

        // TPI links send no analytics event.
        switch (linkType) {
            case OTU:
                VIPAnalytics.getInstance().sendGAEvent(requireActivity(), "OneTimeUseLink", "createsend");
                break;
            case MHS:
                VIPAnalytics.getInstance().sendGAEvent(requireActivity(), "MyHelpSpace", "SentInvite");
                break;
        }
    }

    /**
     * Resetting currentEmail lets the same address be sent again. Setting the text triggers
     * afterTextChanged and revalidation.
     */
    private void clearEmail() {
        currentEmail = "";
        mEmailView.setText("");
    }

    /**
     * Resetting currentNumber lets the same number be sent again. Setting the text goes through
     * the layout and triggers revalidation.
     */
    private void clearPhoneNumber() {
        currentNumber = "";
        phoneNumberLayout.setText("");
    }

    /**
     * ADDRESS must stay equal to the position of Email.DATA in PROJECTION, because onLoadFinished
     * reads by index.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }

    @Override
    public void onActivityResult(Uri contactUri) {
        Timber.d("andr-2227 onActivityResult");

        // Reads every email and phone of the picked contact, dropping duplicates. The fields are
        // filled directly when each list has at most one entry; otherwise a chooser dialog opens.
        Activity activity = getActivity();
        if (activity != null) {
            ArrayList<String> emails = new ArrayList<>();
            ArrayList<String> phones = new ArrayList<>();
            String name = "";
            Cursor emailRes = null;
            Cursor phoneRes = null;

            try {
                // The contact id is the last path segment of the picked contact's URI.
                String contactId = contactUri.getLastPathSegment();

                emailRes = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                        new String[]{contactId}, null);
                if (emailRes != null) {
                    int dataCol = emailRes.getColumnIndex(
                            ContactsContract.CommonDataKinds.Email.DATA);
                    int nameCol = emailRes.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    if (emailRes.moveToFirst()) {
                        do {
                            // The name ends up as the display name from the last email row read.
                            name = emailRes.getString(nameCol);
                            String email = emailRes.getString(dataCol);
                            if (!emails.contains(email)) {
                                emails.add(email);
                            }
                        } while (emailRes.moveToNext());
                    }
                }
                // Email.CONTACT_ID and Phone.CONTACT_ID name the same contact_id column, so this
                // filters phone rows by the same contact.
                phoneRes = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                        new String[]{contactId}, null);
                if (phoneRes != null) {
                    int dataCol = phoneRes.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DATA);
                    int nameCol = phoneRes.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    if (phoneRes.moveToFirst()) {
                        do {
                            // Phone rows supply the name only when no email row provided one.
                            if (TextUtils.isEmpty(name)) {
                                name = phoneRes.getString(nameCol);
                            }
                            String phone = phoneRes.getString(dataCol);
                            if (!phones.contains(phone)) {
                                phones.add(phone);
                            }
                        } while (phoneRes.moveToNext());
                    }
                }

            } catch (Exception e) {
                // use whatever was read before the failure
            } finally {
                // Filling the form happens in finally, so it also runs after an exception, using
                // whatever rows were read.
                if (emailRes != null) {
                    emailRes.close();
                }
                if (phoneRes != null) {
                    phoneRes.close();
                }

                // More than one email or phone opens the chooser. A leave-blank entry is appended
                // to both lists, so the user can choose no email or no phone.
                if (emails.size() > 1 || phones.size() > 1) {
                    emails.add(getResources().getString(R.string.leave_blank));
                    phones.add(getResources().getString(R.string.leave_blank));

                    HLDialogFragment dialog = HLDialogFragment.newAlertInstanceContacts(R.string.title_alert_contacts, emails, phones, name);

                    dialog.show(getParentFragmentManager(), ALERT_MULTIPLE_CONTACTS);
                    // Dialog button callbacks return to onDialogPositiveClick and
                    // onDialogNegativeClick.
                    dialog.setHlDialogListener(this);
                } else {
                    mParticipantNameView.setText(name);
                    // A single value is filled in. With none, the field is cleared so data from an
                    // earlier contact does not remain.
                    if (emails.size() == 1) {
                        mEmailView.setText(emails.get(0));
                    } else {
                        mEmailView.setText("");
                    }
                    if (phones.size() == 1) {
                        phoneNumberLayout.setText(phones.get(0));
                    } else {
                        phoneNumberLayout.setText("");
                    }
                }
            }
        }
    }

    /**
     * Shows an email picker on the main thread, titled with the Name entry of the first map.
     * contactArray must therefore be non-empty.
     */
    private void _showEmailDialog(final ArrayList<HashMap<String, String>> contactArray) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EmailPickerDialogFragment reconnectDialog = EmailPickerDialogFragment.newInstance(contactArray.get(0).get("Name"), contactArray);
                reconnectDialog.show(getParentFragmentManager(), "emailDialog");
            }

        });
    }

    @Override
    public void onDialogPositiveClick(HLDialogFragment dialog) {
        // Copies the chooser's selection into the form. Each setText triggers revalidation.
        mParticipantNameView.setText(dialog.getContactName());
        mEmailView.setText(dialog.getContactEmail());
        phoneNumberLayout.setText(dialog.getContactPhone());
    }

    @Override
    public void onDialogNegativeClick(HLDialogFragment dialog) {
    }

    /**
     * Showing picks an unreachable or connecting message from network availability, and expands
     * the bar after 100 ms unless it is already visible. Hiding collapses a visible bar after 100
     * ms and then re-runs isFormValid to restore the invite button.
     */
    private void showNetworkStatusBar(boolean show) {
        if ( show ) {
            if ( !Util.isNetworkAvailable( requireActivity() ) )
                mNetworkConnectionBar.setText(R.string.unreachable);
            else
                mNetworkConnectionBar.setText(R.string.connecting);

            if ( mNetworkConnectionBar.getVisibility() != View.VISIBLE )
                new Handler().postDelayed(() -> AnimUtils.expand(mNetworkConnectionBar), 100);
        }
        else {
            if (mNetworkConnectionBar.getVisibility() != View.GONE && mNetworkConnectionBar.getVisibility() != View.INVISIBLE)
                new Handler().postDelayed(() -> AnimUtils.collapse(mNetworkConnectionBar), 100);

            isFormValid();
        }
    }

    private void registerToEventBus() {
        // Only the flag prevents registering twice, so calls from repeated resumes are harmless.
        if (!registeredToEventBus) {
            EventBus.getDefault().register(this);
            registeredToEventBus = true;
        }
    }

    private void unregisterFromEventBus() {
        // Only unregisters when registered, so pausing twice does nothing.
        if ( registeredToEventBus ) {
            EventBus.getDefault().unregister(this);
            registeredToEventBus = false;
        }
    }
}
