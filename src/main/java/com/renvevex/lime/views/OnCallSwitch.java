/*
 * Switch that lets an expert go on or off call. A user toggle is compared with the current user's
 * state in HLClient and, when the two differ, is logged as an analytics event and sent as an
 * on-call request. A failed request puts the switch back to the state HLClient reports, and
 * setExpertOnCall sets the switch from outside.
 */
package com.renvevex.lime.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.lang.ref.WeakReference;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;

import timber.log.Timber;

public class OnCallSwitch extends SwitchCompat implements CompoundButton.OnCheckedChangeListener {

    boolean isExpertOnCall;


    public OnCallSwitch(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    public OnCallSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }

    public OnCallSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Only a real change triggers a request. When setChecked is called with the state HLClient
        // already reports, as by setExpertOnCall or by the failure rollback, nothing is sent,
        // which keeps the rollback from starting a new request.
        if(isChecked != HLClient.getInstance().getCurrentUser().isExpertOnCall()) {
            if (isChecked)
                VIPAnalytics.getInstance().sendGAEvent(getContext(), "GoOnCall");
            else
                VIPAnalytics.getInstance().sendGAEvent(getContext(), "GoOffCall");


            Promise<Boolean, Throwable, Void> promise = HLClient.getInstance().setUserOnCall(isChecked);
            SetUserOnCallCallback c = new SetUserOnCallCallback(this);
            promise.then(c,c);
        }
    }

    public void setExpertOnCall(boolean expertOnCall){
        isExpertOnCall = expertOnCall;
        setChecked(isExpertOnCall);
    }

    private static class SetUserOnCallCallback implements DoneCallback<Boolean>, FailCallback<Throwable> {

        /**
         * Held weakly so a pending request does not keep the switch, and through it its context,
         * alive; if the switch has been collected, the rollback is only logged.
         */
        WeakReference<OnCallSwitch> switchCompat;
        SetUserOnCallCallback(OnCallSwitch switchCompat){
            this.switchCompat = new WeakReference<>(switchCompat);
        }

        @Override
        public void onDone(Boolean result) {
            //Do nothing
        }

        @Override
        public void onFail(Throwable result) {
            if(switchCompat.get() != null){
                switchCompat.get().setChecked(HLClient.getInstance().getCurrentUser().isExpertOnCall());
            }
            else {
                Timber.w("switchCompat is null.");
            }
        }
    }
}
