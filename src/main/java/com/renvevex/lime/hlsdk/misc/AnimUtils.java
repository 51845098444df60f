package com.renvevex.lime.hlsdk.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

/**
 * View animations shared by the call screens and the app: fades, cross fades, expand/collapse of a
 * bar, and the screen capture button's pressed animation.
 *
 * Note the argument order: fadeIn takes (duration, delay), fadeOut takes (delay, duration).
 */
public final class AnimUtils {

    /**
     * Told when a fade ends, or when it is cancelled (then onAnimationEnd is not called).
     */
    public interface AnimationCallback {
        void onAnimationEnd(View view);

        void onAnimationCancel(View view);
    }

    private static final long EXPAND_COLLAPSE_DURATION = 250;
    private static final int STATE_UNPRESSED = 1;
    private static final int STATE_PRESSED = 2;

    private AnimUtils() {
    }

    public static void fadeIn(View view, long duration) {
        fadeIn(view, duration, 0, null);
    }

    /**
     * Makes the view visible and fades it to full opacity. A hidden view starts from transparent; a
     * visible one fades from its current alpha, so it does not flash.
     */
    public static void fadeIn(View view, long duration, long delay, @Nullable AnimationCallback callback) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(1f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setListener(listenerFor(view, callback, false));
    }

    public static void fadeOut(View view, long delay, long duration) {
        fadeOut(view, delay, duration, null);
    }

    /**
     * Fades the view out and then makes it INVISIBLE with its alpha restored, so a later
     * setVisibility(VISIBLE) shows it whole.
     */
    public static void fadeOut(View view, long delay, long duration, @Nullable AnimationCallback callback) {
        view.animate()
                .alpha(0f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setListener(listenerFor(view, callback, true));
    }

    /**
     * Fades viewIn in and viewOut out at the same time; viewOut ends GONE.
     */
    public static void crossFadeViews(final View viewIn, final View viewOut, int duration) {
        fadeIn(viewIn, duration);
        viewOut.animate()
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewOut.setVisibility(View.GONE);
                        viewOut.setAlpha(1f);
                    }
                });
    }

    /**
     * Shows the view by growing its height from 0 to its wrapped height.
     */
    public static void expand(final View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                ((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, targetHeight, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    /**
     * Hides the view by shrinking its height to 0; it ends GONE with its height back to
     * WRAP_CONTENT.
     */
    public static void collapse(final View view) {
        animateHeight(view, view.getMeasuredHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    /**
     * The capture button's background: the theme's unpressed and pressed images, with the
     * transition image played when the button is pressed if that image is animatable. Returns null
     * when an image cannot be loaded, and the button then keeps its own background.
     */
    @Nullable
    public static AnimatedStateListDrawable createScreenCaptureAnimation(Activity activity) {
        ThemeManager themeManager = ThemeManager.getInstance();
        Drawable unpressed = ContextCompat.getDrawable(activity,
                themeManager.getDrawableResourceId(R.drawable.hltheme_ic_capture_unpressed));
        Drawable pressed = ContextCompat.getDrawable(activity,
                themeManager.getDrawableResourceId(R.drawable.hltheme_ic_capture_pressed));
        Drawable transition = ContextCompat.getDrawable(activity,
                themeManager.getDrawableResourceId(R.drawable.hltheme_ic_capture_transition));
        if (unpressed == null || pressed == null) {
            return null;
        }

        AnimatedStateListDrawable drawable = new AnimatedStateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed, STATE_PRESSED);
        drawable.addState(StateSet.WILD_CARD, unpressed, STATE_UNPRESSED);
        if (transition instanceof Animatable) {
            addTransition(drawable, transition);
        }
        return drawable;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Drawable & Animatable> void addTransition(AnimatedStateListDrawable drawable, Drawable transition) {
        drawable.addTransition(STATE_UNPRESSED, STATE_PRESSED, (T) transition, false);
    }

    private static void animateHeight(final View view, int from, int to, Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(EXPAND_COLLAPSE_DURATION);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(listener);
        animator.start();
    }

    /**
     * A listener is always set, because a ViewPropertyAnimator keeps the last one for the next
     * animation of the same view.
     */
    private static Animator.AnimatorListener listenerFor(final View view, @Nullable final AnimationCallback callback,
                                                         final boolean hideAtEnd) {
        return new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                if (callback != null) {
                    callback.onAnimationCancel(view);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                if (hideAtEnd) {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1f);
                }
                if (callback != null) {
                    callback.onAnimationEnd(view);
                }
            }
        };
    }
}
