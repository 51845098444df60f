/*
 * Stand-in for AppIntro's SlideBackgroundColorHolder (com.github.appintro, served only by JitPack,
 * not by this build's registry). Written from the slides that implement it; see README "Stand-ins".
 */
package com.github.appintro;

/**
 * A slide that names its own background colour. The stand-in host (AppIntro) draws no colour
 * transitions, so it shows each slide with the background of the slide's own layout.
 */
public interface SlideBackgroundColorHolder {

    int getDefaultBackgroundColor();

    void setBackgroundColor(int backgroundColor);
}
