package com.renvevex.lime.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvevex.lime.misc.Util;

/**
 * Base of the after-call screens shown by PostCallActivity: they show the call's survey link, when
 * the server has one, on surveyButton.
 */
public abstract class PostCallFragment extends Fragment {

    /**
     * The call the screen is about.
     */
    String callId;

    View surveyButton;

    /**
     * Set once the survey has been opened in a Custom Tab.
     */
    boolean hasStartedChromeCustomTab;

    /**
     * Shows the survey for the call; link is the survey's URL.
     */
    public abstract void addSurvey(String link);

    /**
     * A tap on surveyButton opens link in a Custom Tab.
     */
    void setupSurveyButton(final String link) {
        surveyButton.setOnClickListener(v -> {
            hasStartedChromeCustomTab = true;
            Util.openCustomTab(requireActivity(), link);
        });
    }
}
