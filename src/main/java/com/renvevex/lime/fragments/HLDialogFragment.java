package com.renvevex.lime.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.misc.DoNotDisturbDialog;
import com.renvevex.lime.views.HLRatingBar;
import com.renvevex.lime.widget.PhoneNumberTextInputLayout;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Generic dialog fragment whose content is chosen by the "type" argument.
 *
 */
public class HLDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener, TextWatcher
{
    /**
     * The Constant DECLINE_DISCLAIMER_TAG - Decline disclaimer tag
     */
    public static final  String DECLINE_DISCLAIMER_TAG   = "decline_disclaimer";
    /**
     * These types are plain strings rather than Type members. They are matched against the "type"
     * argument in onCreateDialog.
     */
    public static final String CALL_QUALITY_SURVEY = "call_quality_survey";
    public static final String USER_UNREACHABLE = "user_unreachable";

    /**
     * The Constant ALERT_STRING_WITH_CANCEL - Alert Dialog string with cancel
     */
    private static final String ALERT_STRING_WITH_CANCEL     = "alert_string_with_cancel";

    /**
     * The Constant ALERT_MULTIPLE_CONTACTS - Alert Dialog for multiple contacts
     */
    private static final String ALERT_MULTIPLE_CONTACTS      = "multiple_contacts";

    /**
     * Type used to determine what type of Dialog is being used.
     *
     */
    private enum Type
    {
        /**
         * The alert - Alert Dialog with string resources
         */
        alert,
        /**
         * Alert Dialog with plain strings
         */
        alertString,
        /**
         * Dialog for editing an account value
         */
        changeAccountString,
        /**
         * Alert Dialog with a link, using string resources
         */
        alertWithLink,
        /**
         * Alert Dialog with a link, using plain strings
         */
        alertWithLinkString,
        /**
         * Do not disturb dialog
         */
        doNotDisturb
    }

    /**
     * The hl dialog listener.
     */
    private HLDialogListener hlDialogListener;

    /**
     * The changed account string.
     */
    private String           changedAccountString = "";

    /**
     * contact Name.
     */
    private String           contactName          = "";

    /**
     * contact phone.
     */
    private String           contactPhone         = "";

    /**
     * contact email.
     */
    private String           contactEmail         = "";

    /**
     * The phone number layout.
     */
    private PhoneNumberTextInputLayout  phoneNumberLayout;

    /**
     * Holds the rating bar position plus one, so the first position gives 1. 0 means nothing has
     * been chosen yet.
     */
    private int rating;
    /**
     * Key used to keep the rating across recreation.
     */
    private final String USER_RATING_KEY = "user_rating_key";

    /**
     * Set only by the contactUnreachable dialog, and 0 otherwise.
     */
    private int contactId;

    /**
     * onTextChanged.
     *
     * Override the function to learn about the text changes
     *
     * @param s
     *            the s
     * @param start
     *            the start
     * @param before
     *            the before
     * @param count
     *            the count
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        // Do nothing
    }

    /**
     * beforeTextChanged.
     *
     * Override the function to learn about the text changes
     *
     * @param s
     *            the s
     * @param start
     *            the start
     * @param count
     *            the count
     * @param after
     *            the after
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
        // Do nothing
    }

    /**
     * afterTextChanged.
     *
     * Override the function to learn about the text changes
     *
     * @param s
     *            the s
     */
    @Override
    public void afterTextChanged(final Editable s)
    {
        // This watcher is registered only in phone-number mode, so phoneNumberLayout is set here.
        // Empty text counts as acceptable, so the field can be cleared; any other invalid number
        // shows an error and disables OK.
        if(!phoneNumberLayout.isValidNumber() && !phoneNumberLayout.getText().isEmpty())
        {
            phoneNumberLayout.setError(getString(R.string.not_a_valid_phone));
            // getDialog() is still null while onCreateDialog sets the initial text, which fires
            // this watcher.
            if(getDialog() != null)
            {
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
        else
        {
            phoneNumberLayout.setError(null);
            if(getDialog() != null)
            {
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }

    /**
     * newAlertInstance.
     *
     * This function is used to create instance for Alert dialog
     *
     * @param aTitle
     *            the a title
     * @param aMessage
     *            the a message
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newAlertInstance(final int aTitle, final int aMessage)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putInt("title", aTitle);
        aBundle.putInt("message", aMessage);
        // Every factory stores a "type" that onCreateDialog matches. In this one, title and
        // message are resource ids.
        aBundle.putString("type", Type.alert.toString());
        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * newAlertInstance.
     *
     * This function is used to create instance for Alert dialog
     * It passes in string for both title and message
     *
     * @param aTitle
     *            the a title
     * @param aMessage
     *            the a message
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newAlertInstance(final String aTitle, final String aMessage)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putString("title", aTitle);
        aBundle.putString("message", aMessage);
        // Same keys as the resource version, but holding plain text. The type decides which getter
        // reads them.
        aBundle.putString("type", Type.alertString.toString());
        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * newAlertInstance with cancel button.
     *
     * This function is used to create instance for Alert dialog
     *
     * @param aTitle
     *            the a title
     * @param aMessage
     *            the a message
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newAlertInstanceWithCancel(final int aTitle, final int aMessage, final int aPositive)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putInt("title", aTitle);
        aBundle.putInt("message", aMessage);
        aBundle.putInt("positive", aPositive);
        aBundle.putString("type", ALERT_STRING_WITH_CANCEL);
        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * newSelectContacts.
     *
     * This function is used to create instance for Contacts dialog
     *
     * @param aTitle
     *            the a title
     * @param emailArray
     *            the email array
     * @param phoneArray
     *            the phone array
     * @param name
     *            the name
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newAlertInstanceContacts(final int aTitle, final ArrayList<String> emailArray,
            final ArrayList<String> phoneArray, final String name)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putInt("title", aTitle);
        aBundle.putString("type", ALERT_MULTIPLE_CONTACTS);
        // In onCreateDialog the last entry of each list means "leave blank", so callers append
        // such an entry.
        aBundle.putStringArrayList("email_array", emailArray);
        aBundle.putStringArrayList("phone_array", phoneArray);
        aBundle.putString("contact_name", name);

        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * newAlertInstanceWithLink.
     *
     * This function is used to create instance for Alert dialog
     *
     * @param aTitle
     *            the a title
     * @param aMessage
     *            the a message
     * @param aLink
     *            the link
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newAlertInstanceWithLink(final int aTitle, final int aMessage, final int aLink)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putInt("title", aTitle);
        aBundle.putInt("message", aMessage);
        aBundle.putInt("link", aLink);
        aBundle.putString("type", Type.alertWithLink.toString());
        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * newAlertInstanceWithLink.
     * This function is used to create instance for Alert dialog with string parameters
     *
     * @param aTitle
     *            the a title
     * @param aMessage
     *            the a message
     * @param aLink
     *            the link
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newAlertInstanceWithLink(final String aTitle, final String aMessage,
            final int aLink)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putString("title", aTitle);
        aBundle.putString("message", aMessage);
        aBundle.putInt("link", aLink);
        aBundle.putString("type", Type.alertWithLinkString.toString());
        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * newProgressInstance.
     *
     * This function is used to create instance for Progress dialog
     *
     * @param aMessage
     *            the a message
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newProgressInstance(final int aMessage)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putInt("message", aMessage);
        // "progress" matches no branch in onCreateDialog and falls through to the progress dialog
        // at its end.
        aBundle.putString("type", "progress");
        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * newChangeAccountStringInstance.
     *
     * This function is used to create instance for the change account string dialog
     *
     * @param currentValue
     *            the current value
     * @param title
     *            title of the dialog
     * @param hint
     * the hint text
     * @return the h l dialog fragment
     */
    public static HLDialogFragment newChangeAccountStringInstance(final String currentValue, final String title,
            final String hint, boolean isPhoneNumber)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putString("type", Type.changeAccountString.toString());
        aBundle.putString("currentValue", currentValue);
        aBundle.putString("dialogTitle", title);
        aBundle.putString("textHint", hint);
        aBundle.putBoolean("isPhoneNumber", isPhoneNumber);

        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * New do not disturb dialog
     * @return fragment instance
     */
    public static HLDialogFragment newDoNotDisturbInstance()
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putString("type", Type.doNotDisturb.toString());
        fragment.setArguments(aBundle);
        return fragment;
    }

    public static HLDialogFragment newCallQualitySurveyInstance()
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putString("type", CALL_QUALITY_SURVEY);
        fragment.setArguments(aBundle);
        return fragment;
    }

    public static HLDialogFragment newContactUnreachableInstance(String contactName, int contactId)
    {
        HLDialogFragment fragment = new HLDialogFragment();
        Bundle aBundle = new Bundle();
        aBundle.putString("type", "contactUnreachable");
        aBundle.putString("contact_name", contactName);
        aBundle.putInt("contact_id", contactId);
        fragment.setArguments(aBundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // The branch is chosen by the "type" argument. Any unmatched type becomes the progress
        // dialog, which still needs an int "message" resource.
        if (TextUtils.equals(getArguments().getString("type"), Type.alert.toString()))
        {
            return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt("title"))
                    .setMessage(getArguments().getInt("message")).setPositiveButton(android.R.string.ok, this).create();
        }
        else if (TextUtils.equals(getArguments().getString("type"), Type.alertString.toString()))
        {
            return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message")).setPositiveButton(android.R.string.ok, this)
                    .create();
        }
        else if (TextUtils.equals(getArguments().getString("type"), ALERT_STRING_WITH_CANCEL))
        {

            // The positive label is a string resource id taken from the "positive" argument.
            return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt("title"))
                    .setMessage(getArguments().getInt("message"))
                    .setPositiveButton(getArguments().getInt("positive"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            if (hlDialogListener != null)
                            {
                                hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            if (hlDialogListener != null)
                            {
                                hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                            }
                        }
                    }).create();
        }
        else if (TextUtils.equals(getArguments().getString("type"), ALERT_MULTIPLE_CONTACTS))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getInt("title"));
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.fragment_alert_contact, null);

            final ArrayList<String> emailArray = getArguments().getStringArrayList("email_array");
            final ArrayList<String> phoneArray = getArguments().getStringArrayList("phone_array");
            final String contactName = getArguments().getString("contact_name");

            ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, emailArray);
            emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            ArrayAdapter<String> phoneAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, phoneArray);
            phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spinEmail = (Spinner) dialogView.findViewById(R.id.spinner_email);
            final Spinner spinPhone = (Spinner) dialogView.findViewById(R.id.spinner_phone);

            spinEmail.setAdapter(emailAdapter);
            spinPhone.setAdapter(phoneAdapter);

            builder.setView(dialogView);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {

                    // Choosing the last item leaves the field at its current value, "" unless set
                    // earlier.
                    if (spinEmail.getSelectedItemPosition() == emailArray.size() - 1)
                    {
                        // make part of info blank
                    }
                    else
                    {
                        contactEmail = spinEmail.getSelectedItem().toString();
                    }

                    if (spinPhone.getSelectedItemPosition() == phoneArray.size() - 1)
                    {
                        // make part of info blank
                    }
                    else
                    {
                        contactPhone = spinPhone.getSelectedItem().toString();
                    }
                    // Copied from the arguments so the listener can read it through
                    // getContactName.
                    HLDialogFragment.this.contactName = contactName;

                    if (hlDialogListener != null)
                    {
                        hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                    }
                }
            });

            return builder.create();
        }
        else if (TextUtils.equals(getArguments().getString("type"), Type.alertWithLink.toString()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getInt("title"));
            builder.setMessage(getArguments().getInt("message"));

            builder.setPositiveButton(getResources().getString(R.string.UPDATE),
                    (final DialogInterface dialog, final int which) -> {
                        // The "link" resource is formatted with one argument before being parsed
                        // as the URI to view.
                        final Intent viewIntent = new Intent("android.intent.action.VIEW",
                                Uri.parse(getResources().getString(getArguments().getInt("link"),
                                        "com.example.remoteassist")));
                        startActivity(viewIntent);
                    });

            return builder.create();
        }
        else if (TextUtils.equals(getArguments().getString("type"), Type.alertWithLinkString.toString()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString("title"));
            builder.setMessage(getArguments().getString("message"));

            builder.setPositiveButton(getResources().getString(R.string.UPDATE),
                    (final DialogInterface dialog, final int which) -> {
                        final Intent viewIntent = new Intent("android.intent.action.VIEW",
                                Uri.parse(getResources().getString(getArguments().getInt("link"),
                                        "com.example.remoteassist")));
                        startActivity(viewIntent);
                    });

            return builder.create();
        }
        else if (TextUtils.equals(getArguments().getString("type"), Type.changeAccountString.toString()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.change_account_string_dialog_layout, null);
            AppCompatEditText accountStringEditText;

            // Phone mode hides the plain field and uses the edit text inside the phone layout,
            // found by its tag. Only this mode attaches the validating watcher.
            if (getArguments().getBoolean("isPhoneNumber", false))
            {
                dialogView.findViewById(R.id.account_string).setVisibility(View.GONE);
                phoneNumberLayout = dialogView.findViewById(R.id.phone_layout);
                accountStringEditText = phoneNumberLayout.findViewWithTag("phone_edit_text_tag");
                phoneNumberLayout.addTextChangedListener(this);
            }
            else
            {
                dialogView.findViewById(R.id.phone_layout).setVisibility(View.GONE);
                accountStringEditText = dialogView.findViewById(R.id.account_string);
                accountStringEditText.setHint((CharSequence) getArguments().get("textHint"));
            }

            // In phone mode this triggers afterTextChanged before the dialog exists.
            accountStringEditText.setText((CharSequence) getArguments().get("currentValue"));
            accountStringEditText.requestFocus();

            builder.setView(dialogView)
                    // Add action buttons
                    .setTitle(getArguments().getString("dialogTitle"))
                    .setPositiveButton(android.R.string.ok, (final DialogInterface dialog, final int which) -> {
                        // Without a listener, OK only closes the dialog and nothing is read.
                        if (hlDialogListener != null)
                        {
                            try
                            {
                                if (getArguments().getBoolean("isPhoneNumber", false))
                                {
                                    changedAccountString = phoneNumberLayout.getFormattedNumber();
                                }
                                else
                                {
                                    changedAccountString = Objects.requireNonNull(accountStringEditText.getText()).toString();
                                }
                            }
                            catch (NullPointerException ex)
                            {
                                // A null anywhere along the read gives "" instead of a crash.
                                changedAccountString = "";
                            }
                            hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (final DialogInterface dialog, final int which)
                            -> {
                        if(hlDialogListener != null)
                        {
                            hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                        }
                    });


            return builder.create();
        }
        else if (TextUtils.equals(getArguments().getString("type"), Type.doNotDisturb.toString()))
        {
            // DoNotDisturbDialog builds its own content.
            return new DoNotDisturbDialog(requireActivity());
        }
        else if (TextUtils.equals(getArguments().getString("type"), CALL_QUALITY_SURVEY))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Activity context = getActivity();
            // Without an activity the dialog is created with no content or buttons.
            if(context != null) {
                LayoutInflater inflater = context.getLayoutInflater();
                View view = inflater.inflate(R.layout.call_quality_survey_layout, null);

                HLRatingBar hlRatingBar = view.findViewById(R.id.hl_rating_bar);
                // After recreation the saved rating wins over the field value.
                if (savedInstanceState != null) {
                    rating = savedInstanceState.getInt(USER_RATING_KEY);
                }
                // Bar positions are zero-based, so with no rating yet this passes -1.
                hlRatingBar.setSelectedPosition(rating - 1);
                hlRatingBar.setSelectionListener(new HLRatingBar.HLRatingBarSelectionListener() {
                    @Override
                    public void onSelectionMade(int position) {
                        // A rating is reported as soon as it is chosen. There is no separate OK
                        // button.
                        rating = position + 1;
                        if (hlDialogListener != null) {
                            hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                        }
                    }
                });

                builder.setView(view)
                        .setNegativeButton(R.string.close, (dialog, which) -> {
                            if (hlDialogListener != null) {
                                hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                            }
                        });
            }
            AlertDialog dialog = builder.create();
            // Taps outside the dialog do not dismiss it; the Close button still does.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
        else if(TextUtils.equals(getArguments().getString("type"), "contactUnreachable"))
        {
            // Kept on the fragment so the listener can read it through getContactId.
            contactId = getArguments().getInt("contact_id");
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.send_invite_alert_title);
            String topMessage = getString(R.string.message_unreachable_top);
            String bottomMessage = getString(R.string.message_unreachable_bottom);

            // <br><b> opening the bolded part of the string, </b><br> closing bolded part, followed by a line break
            builder.setMessage(HtmlCompat.fromHtml(topMessage + "<br><b>"
                    + TextUtils.htmlEncode(String.valueOf(getArguments().getString("contact_name")))
                    + "</b><br>" + bottomMessage,
                    HtmlCompat.FROM_HTML_MODE_COMPACT));
            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    if (hlDialogListener != null)
                    {
                        hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    if (hlDialogListener != null)
                    {
                        hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                    }
                }
            });

            return builder.create();
        }

        // Fallback for "progress" and any unmatched type. It cannot be cancelled by the user, so
        // the caller must dismiss it.
        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(getArguments().getInt("message")));
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the rating so the survey reselects it after recreation.
        outState.putInt(USER_RATING_KEY, rating);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hl dialog listener.
     *
     */
    public interface HLDialogListener
    {
        /**
         * On dialog positive click.
         *
         * @param dialog
         *            the dialog
         */
        void onDialogPositiveClick(final HLDialogFragment dialog);

        /**
         * On dialog negative click.
         *
         * @param dialog
         *            the dialog
         */
        void onDialogNegativeClick(final HLDialogFragment dialog);
    }

    /**
     * Sets the hl dialog listener.
     *
     * @param aParam
     *            the new hl dialog listener
     */
    public void setHlDialogListener(final HLDialogListener aParam)
    {
        // A listener set before attach takes precedence; onAttach falls back to the host only
        // while this is null.
        this.hlDialogListener = aParam;
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try
        {
            // Use the host as listener if none was set
            if(hlDialogListener == null)
            {
                // If the host does not implement the interface, the listener stays null. Callbacks
                // that check for null then do nothing.
                hlDialogListener = (HLDialogListener) context;
            }
        }
        catch (final ClassCastException e)
        {
            // The host doesn't implement the interface, log it
            Timber.e(e, "%s must implement HLDialogListener", context.toString());
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Shared OK handler for the alert and alertString types. Only the "authFailedAlert" tag on
        // AppMainScreen logs out; otherwise the button just closes the dialog.
        if (getActivity() instanceof AppMainScreen && "authFailedAlert".equals(getTag()))
        {
            dismiss();
            EventBus.getDefault().post(new LogoutEvent());
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Gets the changed account string.
     *
     * @return the changed account string
     */
    public String getChangedAccountString()
    {
        // "" until OK is pressed in the changeAccountString dialog, and also when the text could
        // not be read.
        return changedAccountString;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Gets the contact name.
     *
     * @return the contact name
     */
    public String getContactName()
    {
        return contactName;
    }

    /**
     * Gets the contact phone.
     *
     * @return the contact phone
     */
    public String getContactPhone()
    {
        // "" unless a number was chosen in the multiple-contacts dialog.
        return contactPhone;
    }

    /**
     * Gets the contact email.
     *
     * @return the contact email
     */
    public String getContactEmail()
    {
        return contactEmail;
    }

    public int getContactId() {
        return contactId;
    }
}
