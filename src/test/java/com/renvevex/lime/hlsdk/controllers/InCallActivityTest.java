package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

import host.Host;

/** The in-call screen's action bar: hang-up, mute, the camera and main menus, roles, recording. */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest extends InCallScreen {

    private static HLGssVideoManager video() {
        return HLGssVideoManager.getInstance();
    }

    @Test
    public void hangUpAsksFirstThenEndsTheCallForBoth() throws Exception {
        inCall();
        host.tap("hangup_menu");
        assertTrue(host.texts().contains("End the call?"));
        host.tapText("No");
        assertTrue(video().isInCall());
        host.tap("hangup_menu").tapText("Yes").waitFor(1500);
        olivia.heard("gssSessionVideoEnded");
        assertFalse(video().isInCall());
    }

    @Test
    public void muteThenUnmute() throws Exception {
        inCall();
        host.tap("mute_button");
        assertTrue(video().getVideoStreamService().isMuted());
        host.tap("mute_button");
        assertFalse(video().getVideoStreamService().isMuted());
    }

    @Test
    public void freezeThenUnfreeze() throws Exception {
        inCall();
        role("Give help");
        host.tap("camera_menu").tapDescribed("Freeze").waitFor(1500);
        assertEquals(2, olivias("role/params/photo_resource/use_mode"));
        host.tap("camera_menu").tapDescribed("Freeze").waitFor(1500);
        assertEquals(0, olivias("role/params/photo_resource/use_mode"));
    }

    @Test
    public void liveVideoEndsTheFreeze() throws Exception {
        inCall();
        role("Give help");
        host.tap("camera_menu").tapDescribed("Freeze").waitFor(1500);
        host.tap("camera_menu").tapDescribed("Live video").waitFor(1500);
        assertEquals(0, olivias("role/params/photo_resource/use_mode"));
    }

    @Test
    public void swapBackAndFrontCameras() throws Exception {
        inCall();
        role("Receive help");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        host.tap("camera_menu").tapDescribed("Swap camera").waitFor(1000);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        host.tap("camera_menu").tapDescribed("Swap camera").waitFor(1000);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void torchOnThenOff() throws Exception {
        inCall();
        role("Receive help");
        host.tap("main_menu").tapDescribed("Torch").waitFor(1000);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters().getFlashMode());
        host.tap("main_menu").tapDescribed("Torch").waitFor(1000);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters().getFlashMode());
    }

    @Test
    public void cameraOff() throws Exception {
        inCall();
        role("Receive help");
        assertEquals(true, olivias("participants/" + maria() + "/camera_on"));
        host.tap("camera_menu").tapDescribed("Turn off camera").waitFor(1500);
        assertEquals(false, olivias("participants/" + maria() + "/camera_on"));
    }

    /** A picture the device holds, as a content or file uri the picker returns. */
    private Uri picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void helpOnAPhotoFromTheGallery() throws Exception {
        inCall();
        role("Give help");
        host.tap("camera_menu").tapDescribed("Give help on a photo").tapText("Gallery");
        Uri photo = picture(new File(host.top().getCacheDir(), "pick.jpg"));
        host.result(Activity.RESULT_OK, new Intent().setData(photo)).waitFor(5000);
        assertEquals(1, olivias("role/params/photo_resource/use_mode"));
        assertTrue(((String) olivias("role/params/photo_resource/photo_uri")).startsWith("hl://resource/"));
    }

    @Test
    public void helpOnAPhotoFromTheCamera() throws Exception {
        inCall();
        role("Give help");
        host.tap("camera_menu").tapDescribed("Give help on a photo").tapText("Camera");
        Uri output = host.unanswered().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(host.top().getCacheDir(), output.getLastPathSegment()));
        host.result(Activity.RESULT_OK, null).waitFor(5000);
        assertEquals(1, olivias("role/params/photo_resource/use_mode"));
        assertTrue(((String) olivias("role/params/photo_resource/photo_uri")).startsWith("hl://resource/"));
    }

    @Test
    public void inviteAThirdParticipant() throws Exception {
        inCall();
        host.tap("main_menu").tapDescribed("Invite").waitFor(1000);
        assertEquals("SendInviteToCallActivity", host.top().getClass().getSimpleName());
    }

    private Callee guest;

    @After
    public void stopGuest() {
        if (guest != null) guest.stop();
    }

    /** Maria in her help space with Olivia; a guest knocks and Maria answers on the in-call screen. */
    private Object guestAnswered(String button) throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        host.open("https://vendor.example/meet/maria").waitFor(1500);
        olivia = Callee.signInWithOAuth(host, "olivia");
        olivia.enterHelpSpace("/meet/maria");
        host.waitFor(1500);
        guest = Callee.anonymous(host);
        Deferred joining = guest.knock("/meet/maria");
        host.waitFor(1500);
        assertTrue(host.texts().toString(), host.texts().contains("Callee wants to join the call."));
        host.tap(button);
        return guest.await(joining);
    }

    @Test
    public void acceptAGuestWaitingInTheHelpSpace() throws Exception {
        assertTrue(guestAnswered("accept_button") instanceof GssSessionJoinResponse);
        host.waitFor(1000);
        assertEquals(2, video().getRemoteParticipants().size());
    }

    @Test
    public void declineAGuestWaitingInTheHelpSpace() throws Exception {
        assertFalse(guestAnswered("decline_button") instanceof GssSessionJoinResponse);
        assertEquals(1, video().getRemoteParticipants().size());
    }

    @Test
    public void settingsShowTheVideoStatistics() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("debug_mode", true).commit();
        inCall();
        host.tap("main_menu").tapDescribed("Show video statistics").waitFor(3000);
        assertEquals(View.VISIBLE, host.find("in_call_stats_view").getVisibility());
        host.tap("main_menu").tapDescribed("Show video statistics");
        assertEquals(View.GONE, host.find("in_call_stats_view").getVisibility());
    }

    @Test
    public void giveHelp() throws Exception {
        inCall();
        role("Give help");
        assertEquals(maria(), olivias("role/params/helper"));
        assertEquals(olivia.participantId, olivias("role/params/receiver"));
    }

    @Test
    public void receiveHelp() throws Exception {
        inCall();
        role("Receive help");
        assertEquals(maria(), olivias("role/params/receiver"));
    }

    @Test
    public void faceToFace() throws Exception {
        inCall();
        role("Give help");
        role("Face to face");
        assertEquals("face_to_face", olivias("role/name"));
    }

    @Test
    public void recordingButtonTurnsRecordingOn() throws Exception {
        inCall();
        host.tap("rec_button");
        java.lang.reflect.Field popup = host.find("rec_button").getClass().getDeclaredField("popupWindow");
        popup.setAccessible(true);
        ((android.widget.PopupWindow) popup.get(host.find("rec_button"))).getContentView().performClick();
        host.waitFor(1500);
        assertTrue(video().isRecordingEnabled());
    }
}
