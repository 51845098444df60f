/*
 * Shows the first tutorial slide. It inflates the layout, fills the title and first paragraph with
 * strings formatted around the app name from ThemeManager, and wires two click handlers. Tapping
 * the image hides it and turns the page's web view into a player for a remote tutorial video. The
 * button asks the host AppIntroActivity to advance. The web view is paused and resumed with the
 * fragment, and the slide reports white to the intro library as its background color while
 * ignoring colors it is given.
 */
package com.renvevex.lime.controllers.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlideBackgroundColorHolder;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 */
public class FirstCustomPageFragment extends Fragment implements SlideBackgroundColorHolder {

    /**
     * These view references are assigned in onCreateView and stay valid for the life of the
     * inflated view.
     */
    private TextView tutorialTextP1;
    private TextView tutorialTitle;
    private WebView webView;

    public FirstCustomPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View pageFragment = inflater.inflate(R.layout.fragment_page_first, container, false);
        tutorialTitle = (TextView) pageFragment.findViewById(R.id.tutorial_title);
        tutorialTextP1 = (TextView) pageFragment.findViewById(R.id.tutorial_text_p1);
        // A failure while formatting either text is logged instead of thrown, so the view is still
        // returned, showing the layout's default text.
        try {
            tutorialTitle.setText(getResources().getString(R.string.tutorial_title, ThemeManager.getInstance().getAppName(getContext())));
            tutorialTextP1.setText(getResources().getString(R.string.tutorial_text_p1, ThemeManager.getInstance().getAppName(getContext())));
        } catch (Exception e) {
            Timber.e(e, "Activity was null");
        }

        // The listener passes the image itself to playTutorialVideo, so the image is the view that
        // gets hidden.
        pageFragment.findViewById(R.id.ivFirstImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTutorialVideo(v);
            }
        });


        // The host activity is cast to AppIntroActivity to reach nextSlide.
        pageFragment.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppIntroActivity) getActivity()).nextSlide();
            }

        });

        // The web view is only configured once the tutorial video is requested
        webView = (WebView) pageFragment.findViewById(R.id.layout_dynamic);
        return pageFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // webView is null until onCreateView assigns it, so lifecycle calls that come earlier are
        // skipped. Pausing it here stops playback while the fragment is not in the foreground.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Hides the clicked view and plays the tutorial video in the web view.
     */
    public void playTutorialVideo(View viewClicked) {
        // Once hidden, the trigger is gone, so the video starts only once per inflated view.
        viewClicked.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A plain WebViewClient keeps page navigation inside this web view instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setLoadWithOverviewMode(false);
        // With the wide viewport on and overview mode off, the page's own viewport rules apply
        // without zooming out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollContainer(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.loadUrl("https://vendor.example/media/tutorials/ProductOverview_q50.webm");
    }


    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(this.getContext(), R.color.white);
    }

    /**
     * The incoming color is ignored, so the slide keeps its default white.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // do nothing
    }
}
