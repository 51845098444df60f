/*
 * Shows the screen after a call: it picks one of two post-call fragments, offers a call-quality
 * rating dialog once, and sends the chosen rating to the client. onCreate resolves the call id
 * from the intent, the saved state or the client and keeps it in surveyCallId. That id and the
 * dialog-shown flag are saved across recreation, so a rotated screen keeps its rating target and
 * does not offer the dialog again. Back presses are held while the tags-and-comments fragment has
 * unsaved edits, and a CONNECTING status closes the screen.
 */
package com.renvevex.lime.controllers;

import android.os.Bundle;
import android.text.TextUtils;

import com.renvevex.lime.R;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.fragments.PostCallFragment;
import com.renvevex.lime.fragments.StandardPostCallFragment;
import com.renvevex.lime.fragments.TagsAndCommentsPostCallFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.models.HLPermissions;

import timber.log.Timber;

public class PostCallActivity extends ClientActivity implements HLDialogFragment.HLDialogListener {

    /**
     * These tags let onBackPressed find the fragment again through the fragment manager.
     */
    final String TAGS_AND_COMMENTS_TAG = "tags_and_comments";
    final String STANDARD_TAG = "standard";
    private final String HAS_SHOWN_DIALOG_KEY = "has_shown_dialog_key";

    private final String CALL_ID_KEY = "call_id_key";

    private boolean hasShownCallRatingDialog = false;
    private String surveyCallId;
    PostCallFragment postCallFragment;

    @Override
    protected boolean supportsAnonymousLogin() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.post_call_activity);

        String callId = getIntent().getStringExtra("call_id");
        // A missing or empty call_id extra falls back to the saved call id, then the client's current call id.
        if (TextUtils.isEmpty(callId) && savedInstanceState != null) {
            callId = savedInstanceState.getString(CALL_ID_KEY);
        }
        if (TextUtils.isEmpty(callId)) {
            callId = hlClient.getHLCallId();
        }
        surveyCallId = callId;

        // Fragments are added only on a fresh start; on recreation the fragment manager restores
        // the existing one, so postCallFragment stays null here.
        if (savedInstanceState == null) {
            String tag;
            // The tags-and-comments fragment needs both a call id and the "add_tag_and_note"
            // permission; without either, the standard fragment is used.
            if (TextUtils.isEmpty(callId) || !HLPermissions.check("add_tag_and_note")) {
                postCallFragment = new StandardPostCallFragment();
                tag = STANDARD_TAG;

            } else {
                postCallFragment = new TagsAndCommentsPostCallFragment();
                tag = TAGS_AND_COMMENTS_TAG;
            }
            // commitNow applies the replace at once, so the fragment is in place before the dialog
            // check below runs.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, postCallFragment, tag)
                    .commitNow();
        } else {
            hasShownCallRatingDialog = savedInstanceState.getBoolean(HAS_SHOWN_DIALOG_KEY);
        }

        // The dialog appears only when no restored dialog already has the tag, it has not been
        // shown before, and the screen was not opened from recents.
        if ((getSupportFragmentManager().findFragmentByTag("call_quality_survey") == null) &&
        !hasShownCallRatingDialog && !getIntent().getBooleanExtra("is_from_recents",false)) {
            HLDialogFragment.newCallQualitySurveyInstance().show(getSupportFragmentManager(), "call_quality_survey");
            hasShownCallRatingDialog = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without these two values, recreation would offer the rating dialog again and could lose
        // the call id the rating belongs to.
        outState.putBoolean(HAS_SHOWN_DIALOG_KEY, hasShownCallRatingDialog);
        outState.putString(CALL_ID_KEY, surveyCallId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus status) {

        // Only CONNECTING is acted on; every other status leaves the screen open.
        switch (status) {
            case CONNECTING:
                finish();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // The lookup returns null when the standard fragment was chosen, so the cast is reached
        // only with a tags-and-comments fragment or null.
        TagsAndCommentsPostCallFragment tagsAndCommentsPostCallFragment =
                ((TagsAndCommentsPostCallFragment) getSupportFragmentManager().findFragmentByTag(TAGS_AND_COMMENTS_TAG));
        if (tagsAndCommentsPostCallFragment != null && tagsAndCommentsPostCallFragment.isVisible()) {
            // Unsaved tags or notes show a warning instead of leaving the screen.
            if (tagsAndCommentsPostCallFragment.isDirty()) {
                tagsAndCommentsPostCallFragment.showWarning();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent event) { }

    @Override
    public void onDialogPositiveClick(HLDialogFragment dialog) {
        Timber.d("andr-2212 rating = %s", dialog.getRating());
        // The rating is recorded against the call id this screen was opened for.
        String ratedCallId = TextUtils.isEmpty(surveyCallId) ? HLClient.getInstance().getCallId() : surveyCallId;
        // surveyCallId is empty only when the intent, the saved state and the client all gave no
        // id in onCreate; in that case the client is asked again when the button is clicked.
        HLClient.getInstance().setCallRating(ratedCallId, dialog.getRating());
    }

    @Override
    public void onDialogNegativeClick(HLDialogFragment dialog) {

    }

}
