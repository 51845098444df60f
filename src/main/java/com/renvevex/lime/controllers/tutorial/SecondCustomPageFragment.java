/*
 * Second tutorial slide. It inflates its layout, sets the paragraph text formatted with the app
 * name, and wires the button to advance the host AppIntroActivity. Both steps run only when
 * getActivity() returns a host; otherwise the layout is returned with its default text and a
 * button without a listener.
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
 * A simple {@link Fragment} subclass.
 */
public class SecondCustomPageFragment extends Fragment {

    private TextView tutorialTextP1Slide2;

    public SecondCustomPageFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View pageFragment = inflater.inflate(R.layout.fragment_page_second, container, false);
        tutorialTextP1Slide2 = (TextView) pageFragment.findViewById(R.id.tutorial_text_p1_slide2);

        // The host is captured as a final local so the anonymous listener can call nextSlide on
        // that same instance later.
        final AppIntroActivity activity = ((AppIntroActivity) getActivity());

        if (activity != null) {
            tutorialTextP1Slide2.setText(activity.getResources().getString(R.string.tutorial_text_p1_slide2, ThemeManager.getInstance().getAppName(getContext())));
            pageFragment.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.nextSlide();
                }

            });
        }

        return pageFragment;
    }

}
