/*
 * Lets the user tag a finished call and post comments on it. onCreateView takes the call id from
 * the intent, or from the client when the intent has none, and may fetch a survey. It then wires
 * every tag input path into addTag and loads the call's existing tags and comments asynchronously.
 * Tags exist only as Chip children of chipGroup: getTags reads them back, and getNewTags and
 * shouldSetTags compare them with existingCallTags to choose between setCallTags and addCallTags
 * when saving. Each comment is sent on its own, and the list reloads when the send promise
 * resolves; leaving via home with unsaved input opens a save/discard dialog.
 */
package com.renvevex.lime.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.PostCallActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.misc.AnimUtils;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.Promise;

import timber.log.Timber;

public class TagsAndCommentsPostCallFragment extends PostCallFragment {
    AutoCompleteTextView tagInputField;
    ChipGroup chipGroup;
    AppCompatEditText newComment;
    LinearLayout comments;
    /**
     * Starts empty so the first adapter and findMatchingTag work before the enterprise tag request
     * completes.
     */
    String[] predefinedTags = new String[0];
    /**
     * Tags the server already holds for this call; this is the baseline for getNewTags and
     * shouldSetTags, and it stays empty until setupCallTags' callback runs.
     */
    String[] existingCallTags = new String[0];
    /**
     * Read from the "show_survey" intent extra, which defaults to true.
     */
    private boolean shouldShowSurvey;
    View sendCommentButton;
    AppCompatImageView sendCommentButtonIcon;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tags_and_comments_post_call_fragment, container, false);
        try {
            // A missing activity or intent is only logged here; the empty-id check below then
            // supplies a fallback.
            callId = requireActivity().getIntent().getStringExtra("call_id");
        } catch (NullPointerException ex) {
            timber.log.Timber.e(ex);
        }

        // Covers a missing or empty "call_id" extra by using the client's current call id.
        if (TextUtils.isEmpty(callId)) {
            callId = (HLClient.getInstance().getHLCallId());
        }

        shouldShowSurvey = requireActivity().getIntent().getBooleanExtra("show_survey", true);

        // The survey is fetched only when enabled and the custom tab has not yet been opened.
        if (shouldShowSurvey && !hasStartedChromeCustomTab) {
            surveyButton = v.findViewById(R.id.survey_button);
            HLClient.getInstance().getCallSurvey(callId).done(transformedSurveyEntities ->
                {
                    // The callback can arrive after the screen is gone; this bails out when there
                    // is no activity or it is both destroyed and finishing.
                    if (getActivity() == null || (getActivity().isDestroyed() && getActivity().isFinishing())) {
                        // view is not visible
                        return;
                    }
                    if (!TextUtils.isEmpty(transformedSurveyEntities)) {
                        addSurvey(transformedSurveyEntities);
                    }

                }
            );
        }

        tagInputField = (AutoCompleteTextView) v.findViewById(R.id.auto_complete_text);
        // Built over the still-empty predefinedTags; the enterprise tag callback below replaces
        // this adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_dropdown_item_1line, predefinedTags);
        tagInputField.setAdapter(adapter);

        tagInputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Clears the typed prefix so the field is empty once the picked suggestion becomes
                // a chip.
                tagInputField.getText().clear();
                String tag = (String) parent.getItemAtPosition(position);
                addTag(tag, true);
            }
        });

        tagInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is what the Enter key reports, and DONE comes from the soft keyboard;
                // returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL) {
                    String newTag = v.getText().toString();
                    v.setText("");
                    addTag(newTag, true);
                    return true;
                }
                else{
                    return false;
                }
            }
        });

        tagInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A separator typed as the last character commits everything before it, so typing
                // "vip," adds "vip". A separator anywhere else, as in pasted "a,b", clears the
                // field and shows a toast without adding anything. Clearing re-enters this
                // callback with empty text, which matches neither pattern.
                if (s.toString().matches(".*[,;'\"\\n\\r]")){
                    addTag(s.subSequence(0,s.length()-1).toString(), true);
                    tagInputField.getText().clear();
                }else if(s.toString().matches(".*[,;'\"\\n\\r]+.*")){
                    tagInputField.getText().clear();
                    ((PostCallActivity)requireActivity()).showToast(R.string.text_contained_invalid_characters);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        tagInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                // Losing focus commits any typed text; empty text is dropped by isTagValid.
                if (!hasFocus) {
                    TextView textView = (TextView) view;
                    String tag = textView.getText().toString();
                    textView.setText("");
                    addTag(tag, true);
                }
            } });

        chipGroup = (ChipGroup) v.findViewById(R.id.chip_group);
        // Tapping the chip area moves focus to the input field.
        chipGroup.setOnClickListener(view -> tagInputField.requestFocus());
        AppCompatImageView commenterAvatar = v.findViewById(R.id.new_commenter_avatar_image);
        PictureManager.getInstance().loadImageIntoView(HLClient.getInstance().getCurrentUser().getAvatar().getUrl(), commenterAvatar, false);
        TextView commenterName = v.findViewById(R.id.new_commenter_name);
        commenterName.setText(HLClient.getInstance().getCurrentUser().getName());
        sendCommentButton = v.findViewById(R.id.comment_send_button);
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d( "send comment button was clicked");
                // saveComment returns null when there is nothing to send; otherwise the comment
                // list reloads after the server call resolves.
                Promise promise = saveComment();
                if (promise != null) {
                    promise.then(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            setupCallComments();
                        }
                    });
                }
            }
        });
        sendCommentButtonIcon = v.findViewById(R.id.comment_send_button_icon);
        newComment = v.findViewById(R.id.new_comment_text);
        newComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed so that text made only of whitespace does not enable sending.
                String text = editable.toString().trim();
                if (text.length() > 0) {
                    enableSendComment();
                } else {
                    disableSendComment();
                }
            }
        });

        // Sets the initial button state, because the watcher fires only on later edits.
        if (newComment.getText() != null && newComment.getText().length() >0){
            enableSendComment();
        }else{
            disableSendComment();
        }
        comments = (LinearLayout) v.findViewById(R.id.comment_list);
        // setupCallInfo ignores its argument; both loaders read the callId field.
        setupCallInfo(callId);
        HLClient.getInstance().getEnterpriseCallTags().done(new DoneCallback<String[]>() {
            @Override
            public void onDone(String[] enterpriseCallTags) {
                // Once enterprise tags arrive, they feed both the suggestions and the case
                // matching in findMatchingTag.
                if(getActivity() != null && !getActivity().isDestroyed()) {
                    predefinedTags = enterpriseCallTags;
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_dropdown_item_1line, predefinedTags);
                    tagInputField.setAdapter(adapter);
                }
            }
        });
        setupBasicActionBar(v);
        // Needed for onCreateOptionsMenu to be called, which wires the save action.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void addSurvey(String surveyJson) {
        // Skipped once the custom tab has been opened, so the survey button is not shown again.
        if (!hasStartedChromeCustomTab) {
            AnimUtils.fadeIn(surveyButton, 450, 400, null);
            setupSurveyButton(surveyJson);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only tags not already on the server are saved; the existing ones come back through
        // setupCallTags when the view is rebuilt.
        outState.putStringArray("new_tags_array", getNewTags());
        outState.putBoolean("has_started_chrome_custom_tab", hasStartedChromeCustomTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restored tags are re-added as editable chips; any already present are rejected as
        // duplicates by isTagValid.
        if (savedInstanceState != null) {
            String[] newTagsArray = savedInstanceState.getStringArray("new_tags_array");
            if (newTagsArray != null) {
                for (String tag : newTagsArray) {
                    addTag(tag, true);
                }
            }
            hasStartedChromeCustomTab = savedInstanceState.getBoolean("has_started_chrome_custom_tab", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the survey button after returning from the custom tab.
        if (hasStartedChromeCustomTab) {
            surveyButton.setVisibility(View.GONE);
        }
    }

    private void setupCallInfo(String mCallID) {
        setupCallTags();
        setupCallComments();
    }

    /**
     * Rebuilds the whole comment list by clearing it and inflating one comment_item per result. It
     * runs at startup and again after each sent comment.
     */
    private void setupCallComments() {
        HLClient.getInstance().getCallComments(callId).then(new DoneCallback<CallComment[]>() {
            @Override
            public void onDone(CallComment[] results) {
                if(getActivity() != null && !getActivity().isDestroyed()) {
                    comments.removeAllViews();
                    for (CallComment comment : results) {
                        View v = getLayoutInflater().inflate(R.layout.comment_item, null);
                        ((TextView) v.findViewById(R.id.comment_text)).setText(comment.getComment());
                        ((TextView) v.findViewById(R.id.commenter_name)).setText(comment.getAuthorName());
                        ((TextView) v.findViewById(R.id.comment_time)).setText(Util.getFormattedStringFromDate(comment.getTime()));
                        PictureManager.getInstance().loadImageIntoView(comment.getAuthorAvatarUrl(), (AppCompatImageView) v.findViewById(R.id.commenter_avatar_image));
                        comments.addView(v);
                    }
                }
            }
        });
    }

    private void setupCallTags() {
        // Server tags are added with editable false, so they get no accent stroke, but they can
        // still be removed with the close icon.
        HLClient.getInstance().getCallTags(callId).then(new DoneCallback<String[]>() {
            @Override
            public void onDone(String[] result) {
                if(getActivity() != null && !getActivity().isDestroyed()) {
                    timber.log.Timber.d("got it");
                    existingCallTags = result;
                    for (final String tag : existingCallTags) {
                        addTag(tag, false);
                    }
                }
            }
        });
    }

    /**
     * Trims the text, takes the predefined tag's spelling when one matches ignoring case, and
     * rejects empty or duplicate tags. For example, with predefined "VIP", typing " vip " adds a
     * chip "VIP", and typing it again is rejected because "VIP" is already a chip.
     */
    private void addTag(String aTag, boolean editable) {
        aTag = aTag.trim();
        String tag = findMatchingTag(aTag);
        if (isTagValid(tag)) {

            final Chip newTag = new Chip(requireActivity());
            // The editable flag only adds the accent stroke; every chip gets a close icon.
            if (editable) {
                if (getContext() != null) {
                    newTag.setChipStrokeColor(ColorStateList.valueOf(com.renvevex.lime.hlsdk.misc.Util.getAccentColor(getContext())));
                }
                newTag.setChipStrokeWidth(getResources().getDimension(R.dimen.chip_stroke_width));
            }
            newTag.setText(tag);
            newTag.setClickable(true);
            newTag.setCheckable(false);
            newTag.setCloseIconVisible(true);
            newTag.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing a chip drops it from getTags, so removing a server tag makes
                    // shouldSetTags true.
                    chipGroup.removeView(newTag);
                }
            });
            chipGroup.addView(newTag);
        }
    }

    /**
     * The comparison is case-sensitive. Predefined tags are already normalised by findMatchingTag,
     * but free-text "foo" and "Foo" can both be added.
     */
    private boolean isTagValid(String aTag) {
        String[] tags = getTags();
        for (String tag : tags) {
            if (TextUtils.equals(aTag, tag)) {
                return false;
            }
        }
        return !TextUtils.isEmpty(aTag);
    }

    private String findMatchingTag(String aTag) {
        // Uses the default locale's lowercase rules for the case-insensitive match.
        String lowerCaseTag = aTag.toLowerCase();
        for (String predefinedTag : predefinedTags) {
            if (TextUtils.equals(lowerCaseTag, predefinedTag.toLowerCase())) {
                return predefinedTag;
            }
        }
        return aTag;
    }

    /**
     * Installs the toolbar as the action bar with a close navigation icon; taps on it reach
     * onOptionsItemSelected as android.R.id.home.
     */
    protected void setupBasicActionBar(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar_actionbar);
        ((PostCallActivity) requireActivity()).setSupportActionBar(toolbar);
        if (((PostCallActivity) requireActivity()).getSupportActionBar() != null) {
            ((PostCallActivity) requireActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((PostCallActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.call_details));
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_info, menu);
        MenuItem doneMenuItem = menu.findItem(R.id.save_call_info);
        if (doneMenuItem != null) {
            // The save item uses an action view, and clicks on an action view do not reach
            // onOptionsItemSelected, so the listener is attached here.
            doneMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveTags();
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Commits any typed text first. If any server tag was removed, the server's tags are replaced
     * with the full chip list; existing [a,b] with chips [a,c] calls setCallTags with [a,c]. If
     * tags were only added, addCallTags receives the full chip list; chips [a,b,c] yield new tag c
     * and send [a,b,c]. Otherwise nothing is sent, and the activity finishes in every case.
     */
    private void saveTags() {
        String tag = tagInputField.getText().toString();
        tagInputField.setText("");
        addTag(tag, true);
        if (shouldSetTags()) {
            VIPAnalytics.getInstance().sendGAEvent(requireActivity(), "TagCommentsPageTags", "set");
            HLClient.getInstance().setCallTags(callId, getTags());
        } else if (getNewTags().length > 0) {
            VIPAnalytics.getInstance().sendGAEvent(requireActivity(), "TagCommentsPageTags", "added");
            HLClient.getInstance().addCallTags(callId, getTags());
        }
        requireActivity().finish();
    }

    /**
     * Sends the untrimmed text and clears the field as soon as the request starts, and clearing it
     * disables the send button through the watcher. Returns null when there is no text.
     */
    private Promise saveComment() {
        if (newComment.getText() != null) {
            String comment = newComment.getText().toString();
            if (!TextUtils.isEmpty(comment)) {
                VIPAnalytics.getInstance().sendGAEvent(requireActivity(), "TagCommentsPageComments", "added");
                Promise promise = HLClient.getInstance().addCallComment(callId, comment);
                newComment.getText().clear();
                return promise;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The confirmation dialog appears only when isDirty reports unsaved input.
                if (isDirty()) {
                    showWarning();
                } else {
                    requireActivity().finish();
                }
                return true;
            default:
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Subscribe
    public void onRecentCallsRefreshedEvent(RecentCallsRefreshedEvent event) {}

    public boolean isDirty() {
        return shouldSetTags()/*set tags*/
                || getNewTags().length > 0 /*add tags without setting them all*/
                || !TextUtils.isEmpty(tagInputField.getText()) /*add tag without confirming*/
                || !TextUtils.isEmpty(newComment.getText().toString().trim()); /* unsaved comment */
    }


    public void showWarning() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(getString(R.string.unsaved_changes_warning));

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveTags();
                // finish() inside saveTags does not stop this handler, so the comment is still
                // sent afterwards.
                saveComment();
            }
        });

        builder.setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Discard finishes without sending any tags or comments.
                requireActivity().finish();
            }
        });
        builder.create().show();
    }

    private String[] getTags() {
        // Assumes every child of chipGroup is a Chip added by addTag, and keeps the chips in
        // display order.
        String[] tags = new String[chipGroup.getChildCount()];
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            Chip tagChip = (Chip) chipGroup.getChildAt(i);
            tags[i] = (String) tagChip.getText();
        }
        return tags;
    }

    /**
     * Returns the chip texts minus the server tags; existing [a,b] with chips [a,c] gives [c].
     */
    private String[] getNewTags() {
        List<String> existingTagsList = Arrays.asList(existingCallTags);
        List<String> newTagsList = new ArrayList<String>(Arrays.asList(getTags()));
        newTagsList.removeAll(existingTagsList);
        return newTagsList.toArray(new String[0]);
    }

    /**
     * True when any server tag is missing from the chips, meaning it was removed. An empty
     * existingCallTags always gives false.
     */
    private boolean shouldSetTags() {
        List<String> newTagsList = Arrays.asList(getTags());
        List<String> existingTagsList = Arrays.asList(existingCallTags);
        return !newTagsList.containsAll(existingTagsList);
    }

    /**
     * Enabled, clickable and focusable are toggled together, and the icon switches between its
     * solid and light forms.
     */
    private void enableSendComment() {
        sendCommentButton.setEnabled(true);
        sendCommentButton.setClickable(true);
        sendCommentButton.setFocusable(true);
        sendCommentButtonIcon.setImageResource(R.drawable.ic_paper_plane_solid);
    }

    private void disableSendComment() {
        sendCommentButton.setEnabled(false);
        sendCommentButton.setClickable(false);
        sendCommentButton.setFocusable(false);
        sendCommentButtonIcon.setImageResource(R.drawable.ic_paper_plane_light);
    }
}
