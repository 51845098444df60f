/*
 * Status strip that shows whether the network is unreachable or only reconnecting, and slides
 * itself open or shut through AnimUtils after a 100 ms delay; show and hide animate only when the
 * visibility actually has to change.
 */
package com.renvevex.lime.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.misc.AnimUtils;
import com.renvevex.lime.misc.Util;

public class NetworkStatusBar extends AppCompatTextView {

    public NetworkStatusBar(Context context) {
        super(context);
    }

    public NetworkStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The text is refreshed on every call, even while the bar is already visible, so a bar that
     * shows the connecting text switches to the unreachable text once the network drops.
     */
    public void show(){
        if(!Util.isNetworkAvailable(getContext()))
            setText(R.string.unreachable);
        else
            setText(R.string.connecting);

        if(getVisibility() != View.VISIBLE) {
            new Handler().postDelayed(() ->
                    AnimUtils.expand(NetworkStatusBar.this), 100);
        }
    }
    public void hide(){
        if(getVisibility() != View.GONE &&  getVisibility() != View.INVISIBLE) {
            new Handler().postDelayed(() ->
                            AnimUtils.collapse(NetworkStatusBar.this), 100);
        }
    }
}
