/*
 * Shows the post-call screen: a call-ended message with the app name, a close button, and a survey
 * button that fades in if a survey link is returned. The call id comes from the activity's call_id
 * extra, or from HLClient's current call id when that extra is empty, and the survey link is
 * fetched for it asynchronously. The has_started_cct flag survives recreation through the saved
 * state, and whenever it is set onResume finishes the activity.
 */
package com.renvevex.lime.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.misc.AnimUtils;

import timber.log.Timber;

public class StandardPostCallFragment extends PostCallFragment {
    View surveyLayout;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.standard_post_call_fragment, container, false);
        surveyLayout = rootView.findViewById(R.id.survey_layout);
        surveyButton = rootView.findViewById(R.id.survey_button);
        TextView message = rootView.findViewById(R.id.message);
        message.setText(getString(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(getContext())));
        // The close button finishes the activity.
        rootView.findViewById(R.id.close_activity_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) getActivity().finish();
            }
        });
        try {
            // A null or empty extra is handled below by falling back to HLClient's call id.
            callId = requireActivity().getIntent().getStringExtra("call_id");
        } catch(NullPointerException npe){
            Timber.e(npe);
        }
        if(TextUtils.isEmpty(callId)){
            callId = HLClient.getInstance().getHLCallId();
        }
        surveyButton = rootView.findViewById(R.id.survey_button);
        HLClient.getInstance().getCallSurvey(callId).done(surveyLink -> {
            // The link arrives later, so the activity must still be present and neither finishing
            // nor destroyed; an empty link shows no survey.
            if(getActivity() != null && !(getActivity().isDestroyed() || getActivity().isFinishing()) && !TextUtils.isEmpty(surveyLink)){
                addSurvey(surveyLink);
            }
        });
        return rootView;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            hasStartedChromeCustomTab = savedInstanceState.getBoolean("has_started_cct", false);
        }
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("has_started_cct", hasStartedChromeCustomTab);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Once the flag is set, returning to this fragment closes the activity.
        if (hasStartedChromeCustomTab) {
            if (getActivity() != null) getActivity().finish();
        }
    }
    
    @Override
    public void addSurvey(String link) {
        // Fades the survey section in through AnimUtils, then hands the link to the inherited
        // setupSurveyButton.
        AnimUtils.fadeIn(surveyLayout, 450, 100, null);
        setupSurveyButton(link);
    }
}
