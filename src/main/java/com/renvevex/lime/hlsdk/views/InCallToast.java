/*
 * Builds and immediately shows a long-lasting toast from a custom in-call layout. Its header and
 * description lines are hidden when their text is empty. It is pinned to the top centre and
 * shifted left, and a slide-down animation starts on an inner layout. Constructing an instance is
 * enough to display it, so callers never need to call show themselves.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvevex.lime.hlsdk.R;

public class InCallToast extends Toast {

    public InCallToast(Context context, CharSequence header, CharSequence descr) {
        super(context);

        // Inflate our custom Toast layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.custom_toast_incall, null);
        RelativeLayout.LayoutParams toastLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(toastLayoutParams);

        TextView headerView = layout.findViewById(R.id.inCall_toast_header);
        // Null or empty text sets the view to GONE, so it takes no space and the other line fills
        // the toast.
        if (TextUtils.isEmpty(header)) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setText(header);
        }

        TextView descrView = layout.findViewById(R.id.inCall_toast_desc);
        if(TextUtils.isEmpty(descr)){
            descrView.setVisibility(View.GONE);
        }else {
            descrView.setText(descr);
        }

        setDuration(Toast.LENGTH_LONG);
        setView(layout);

        float pxWidth = context.getResources().getDimension(R.dimen.in_call_action_bar_width);
        // getDimension yields pixels, and dividing by density converts them to dp; the extra
        // factor of 2 halves that. Example: a 112 px width at density 2.0 gives 112 / 4 = 28, so
        // the toast sits 28 units left of centre.
        int offset = (int)(pxWidth / (Resources.getSystem().getDisplayMetrics().density * 2f));
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -1 * offset, 0);
        show();
        // The animation is attached after show(), and to the inner layout rather than the toast
        // root.
        LinearLayout layoutForAnimation = (LinearLayout) layout.findViewById(R.id.toast_anim_lay);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        animation.setDuration(800);
        layoutForAnimation.setAnimation(animation);
        layoutForAnimation.animate();
        animation.start();
    }
}
