package com.renvevex.lime.hlsdk.client;

import android.content.Context;
import android.content.Intent;

import com.renvevex.libballyhooj.fermata.FermataClient;
import com.renvevex.lime.hlsdk.HLTheme;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.lime.hlsdk.services.InCallService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

import timber.log.Timber;

/**
 * Holds the state of one call at a time: the deferred, the shared call-info map and the current
 * HLCall. Subclasses implement startCall.
 */
public abstract class HLClientBase {
    //
    // Defines
    //
    static final String HL_CALL_INFO_ID = "HLCallInfoCallID";

    private String torvaTorApiKey;

    private Class inCallService;

    //
    // The Deferred object used to initiate a call; resolved with the call info or rejected
    // with an error.
    //
    DeferredObject<Map<String, Object>, Throwable, Void> mDeferredObject;

    //
    // Dictionary of information about the call that is returned within the Done block of the
    // calling block.
    //
    Map<String, Object> mCallInfo;

    HLGaldrClient mGaldrClient;
    HLGssVideoManager mVideoManager;
    FermataClient mFermataClient;

    //
    // Members used during a call.
    //
    HLCall mHLCall;

    // Task stack intents
    private List<Intent> taskStackIntents = new ArrayList<>();

    //
    // Call delegate
    //
    HLCallDelegateImpl hlCallDelegateImpl;

    //
    // Reference to the context
    //
    WeakReference<Context> mContext;


    //
    // The most recent connection status
    //
    HLConnectionStatus mStatus;

    //
    // The lastHLCallId defines the last initiated HLCallId
    //
    private String lastHLCallId = "";

    //
    // Instance initializer
    //
    {
        // Hashtable rejects null keys and values. Starting at CONNECTING means the first change to
        // any other status posts an event.
        mCallInfo = new Hashtable<>();
        mStatus = HLConnectionStatus.CONNECTING;
    }

    public String getTorvaTorApiKey() {
        return torvaTorApiKey;
    }

    public void setTorvaTorApiKey(String apiKey) {
        torvaTorApiKey = apiKey;
    }

    /**
     * Stores the given list itself. Entering a call writes call_id extras into its intents, and
     * ending a call clears it.
     */
    public void setTaskStackIntents(ArrayList<Intent> intents) {
        taskStackIntents = intents;
    }

    List<Intent> getTaskStackIntents() {
        return taskStackIntents;
    }

    //
    // Public Methods
    //
    //
    // The same as startCall(), but uses the default mInCallService
    //
    public abstract Promise startCall(HLCall hlCall, Context context);

    //
    // Starts a Help Lightning call described by the HLCall object.
    // Returns a promise that is resolved with the call info or rejected with error details.
    // mInCallService should be a class which extends InCallService.
    //
    public abstract Promise startCall(HLCall hlCall, Context context,
                             Class<? extends InCallService> mInCallService);

    //
    // Returns the running HLGaldrClient
    //
    public HLGaldrClient getHLGaldrClient() {
        return mGaldrClient;
    }

    //
    // Stops the Galdr client
    //
    void stopGaldrClient() {
        // Requires mGaldrClient to have been set.
        mGaldrClient.shutdown();
    }

    //
    // Sets the InCallService class to use.
    //
    protected void setInCallService(Class<? extends InCallService> mInCallService) {
        Timber.d("setInCallService");
        this.inCallService = mInCallService;
    }

    //
    // Returns a class to use for the InCallService.
    //
    public Class getInCallService () {
        Timber.d("getInCallService");
        // Falls back to DefaultInCallService while no class has been set.
        return (inCallService == null) ? DefaultInCallService.class : inCallService;
    }

    //
    // Returns the deferred object of the current call.
    //
    DeferredObject<Map<String, Object>, Throwable, Void> getDeferredObject () {
        return mDeferredObject;
    }

    void setDeferredObject (DeferredObject<Map<String, Object>, Throwable, Void> deferredObject) {
        mDeferredObject = deferredObject;
    }

    //
    // Return a promise that will be rejected with the given exception
    //
    Promise failPromise (String message) {
        // Returns a promise that is already rejected.
        return (new DeferredObject<>())
                .reject(new Exception(message))
                .promise();
    }

    //
    // Return a promise that will be resolved with the call info.
    //
    Promise donePromise () {
        // Resolved with the shared mCallInfo map, not a snapshot, so later puts are visible to
        // anyone holding the result.
        return (new DeferredObject<>())
                .resolve(mCallInfo)
                .promise();
    }

    //
    // Return the call info.
    //
    Map<String, Object> getCallInfo () {
        return mCallInfo;
    }

    //
    // Return the current HLCall object
    //
    HLCall getHLCall () {
        return mHLCall;
    }

    //
    // Get the call id from the video manager
    //
    public String getHLCallId() {
        // Reads the HLGssVideoManager singleton, not the mVideoManager field.
        return HLGssVideoManager.getInstance().getCallId();
    }

    //
    // Returns the stored context. This can be null.
    //
    Context getContext () {
        // Returns null once the context has been collected. mContext itself must have been set.
        return mContext.get();
    }

    /**
     * Set the current connection status and fire an event notifying anyone that cares that this
     * has changed.
     */
    public void setHLConnectionStatus(HLConnectionStatus status) {
        // Posts only on a real change, so setting CONNECTING while already CONNECTING posts
        // nothing.
        if (mStatus != status) {
            EventBus.getDefault().post(new HLFullClientConnection(status));
        }

        mStatus = status;
    }

    public void setTheme(HLTheme hlTheme) {
        ThemeManager.getInstance().setHLTheme(hlTheme);
    }
}
