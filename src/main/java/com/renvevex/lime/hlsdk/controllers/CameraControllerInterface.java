/*
 * The lifecycle methods mirror Application.ActivityLifecycleCallbacks, each taking the activity
 * and, for create and save, a Bundle. The rest covers the camera during a call: the preview
 * surface, switching cameras, torch, turning the camera on or off, freezing, photo state, call
 * profile and role changes.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.torvator.camera.FrozenState;

/**
 * What the in-call screen asks of its camera controller. The activity forwards its own lifecycle
 * to it.
 */
public interface CameraControllerInterface {

    /**
     * bundle is the activity's saved state, null when the activity starts fresh rather than being
     * recreated.
     */
    void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle);

    void onActivityStarted(@NonNull Activity activity);

    void onActivityResumed(@NonNull Activity activity);

    void onActivityPaused(@NonNull Activity activity);

    void onActivityStopped(@NonNull Activity activity);

    /**
     * bundle is the non-null outgoing state the activity is about to save.
     */
    void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle);

    void onActivityDestroyed(@NonNull Activity activity);

    void setSurfaceView(SurfaceView surfaceView);

    void displayMessage();

    void onCameraSwap();

    FrozenState getFrozenState();

    void openActiveCamera();

    boolean isCameraOn();

    boolean isTorched();

    boolean toggleTorch();

    void toggleCameraOnOff(boolean activate, boolean doNothingInBackground);

    void onEnteredPhotoState5(PhotoModes currentImageState);

    void onCallProfileChanged(CallProfileChanged event);

    void changeToRole(boolean takeAction, RoleType role);

    void toggleLocalFreeze(boolean isLocalFrozen);

    void onUserFinishedBackgroundDialog();
}
