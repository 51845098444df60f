/*
 * Inflates the last tutorial page and, when the host is an AppIntroActivity, fills its text with
 * the app name from ThemeManager and hands the button tap to the activity's nextSlide.
 */
package com.renvevex.lime.controllers.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

/**
 * Slide 5, the last of the tutorial: one text and a button that ends the tutorial.
 */
public class FifthCustomPageFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public FifthCustomPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageFragment = inflater.inflate(R.layout.fragment_page_fifth, container, false);
        TextView tutorialText = pageFragment.findViewById(R.id.tutorial_text_slide5);

        // The host must be an AppIntroActivity or the cast throws; a null activity leaves the
        // layout text and no click listener.
        final AppIntroActivity activity = (AppIntroActivity) getActivity();
        if (activity != null) {
            // The app name is the format argument of the slide's string resource.
            tutorialText.setText(activity.getResources().getString(R.string.tutorial_text_slide5, ThemeManager.getInstance().getAppName(getContext())));
            pageFragment.findViewById(R.id.button).setOnClickListener(view -> activity.nextSlide());
        }

        return pageFragment;
    }
}
