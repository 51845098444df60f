/*
 * Tests the in-call screen's controls from tap to outcome. Each test brings the host into a call
 * with the callee `olivia`, taps a control and checks the result in the local HLGssVideoManager
 * singleton, in Robolectric's camera shadow, or in the session state as read through the callee's
 * gss client. Photo and freeze tests step through the numbered use_photo and use_mode values under
 * PHOTO: the callee writes one step with oliviaSets and the test waits for the host to write the
 * next. `shows` and `near` compare the renderer's buffer or a fetched JPEG against a colour, with
 * a tolerance on each channel. The guest tests start a host of their own, and `stopGuest` stops
 * the third callee they keep in a field.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import host.DeviceCamera;
import host.Host;

/** The in-call screen's action bar: hang-up, mute, the camera and main menus, roles, recording. */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest extends InCallScreen {

    /**
     * Reads the singleton anew on each call, so every check sees the manager as it is at that
     * moment.
     */
    private static HLGssVideoManager video() {
        return HLGssVideoManager.getInstance();
    }

    @Test
    public void hangUpAsksFirstThenEndsTheCallForBoth() throws Exception {
        inCall();
        host.tap("hangup_menu");
        assertTrue(host.texts().contains("End the call?"));
        // Answering "No" must leave the call running.
        host.tapText("No");
        assertTrue(video().isInCall());
        host.tap("hangup_menu").tapText("Yes");
        // The callee hearing gssSessionVideoEnded shows that the end reached the other side, not
        // only the local screen.
        olivia.heard("gssSessionVideoEnded");
        host.until("the call's end", () -> !video().isInCall());
    }

    @Test
    public void muteThenUnmute() throws Exception {
        inCall();
        host.tap("mute_button");
        assertTrue(video().getVideoStreamService().isMuted());
        host.tap("mute_button");
        assertFalse(video().getVideoStreamService().isMuted());
    }

    /**
     * Maria helps and freezes Olivia's picture: Olivia's device accepts, sends its frozen frame,
     * Maria's fetches and shows it; "Live video" unfreezes it.
     */
    @Test
    public void freezeThenUnfreeze() throws Exception {
        inCall();
        role("Give help");
        host.tap("camera_menu").tapDescribed("Freeze");
        // The helper's freeze writes use_photo 1 with use_mode 2; the callee then accepts with 2,
        // uploads her frame and sets photo_uri, and the host answers with 4.
        awaitOlivias(PHOTO + "use_photo", 1);
        assertEquals(2, olivias(PHOTO + "use_mode"));
        oliviaSets("use_photo", 2);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        picture(0xFFCC6633).compress(Bitmap.CompressFormat.JPEG, 90, frame);
        String id = (String) olivia.await(olivia.gss.uploadResource(olivia.gssToken, "image/jpeg", "Frozen Image",
                new ByteArrayInputStream(frame.toByteArray())));
        oliviaSets("photo_uri", "hl://resource/" + id);
        awaitOlivias(PHOTO + "use_photo", 4);
        // The loop polls up to 200 times at 100 ms, so the frame has 20 s to appear.
        for (int i = 0; i < 200 && !shows(0xFFCC6633); i++) host.waitFor(100);
        assertTrue("Olivia's frozen frame in the renderer's ring", shows(0xFFCC6633));
        assertTrue(video().isPhotoMode());
        host.tap("camera_menu").tapDescribed("Live video");
        awaitOlivias(PHOTO + "use_photo", 0);
        assertEquals(0, olivias(PHOTO + "use_mode"));
    }

    /** No frames fed by the test: Olivia's device shows Maria's camera, at its preview size, grey as the device's cameras see. */
    @Test
    public void theCameraPictureReachesOlivia() throws Exception {
        inCall();
        // Each watched frame is an int[] whose first two values are compared with the preview's
        // width and height.
        List<int[]> frames = olivia.watch();
        host.until("a frame of Maria's camera", () -> !frames.isEmpty());
        Camera.Size size = Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters().getPreviewSize();
        // A frame counts as the camera's when its size equals the preview size and frame[2] lies
        // within 10 of 133, that is from 124 to 142.
        Predicate<int[]> camera = frame -> frame[0] == size.width && frame[1] == size.height && Math.abs(frame[2] - 133) < 10;
        // At least 10 such frames must arrive within the same 20 s limit.
        for (int i = 0; i < 200 && frames.stream().filter(camera).count() < 10; i++) host.waitFor(100);
        assertTrue(frames.size() + " frames, " + frames.stream().filter(camera).count() + " of the camera",
                frames.stream().filter(camera).count() >= 10);
    }

    /** A helper's camera is off while its background is checked on the next role: the camera's frames end the check. */
    @Test
    public void fromHelperToReceiverTheCameraIsBackOn() throws Exception {
        inCall();
        role("Give help");
        // The helper's own camera is checked first: off while it is, then on.
        host.until("the helper's background check", () -> !video().isLocalCameraOn());
        host.until("the helper's camera on", () -> video().isLocalCameraOn());
        role("Receive help");
        // Back in the receiver role, the state must show the local camera on.
        awaitOlivias("participants/" + maria() + "/camera_on", true);
    }

    /**
     * Olivia helps and freezes Maria's picture: Maria's device takes it with its camera and sends it;
     * Olivia fetches it. Unfrozen, a second freeze in the same call sends the new picture.
     */
    @Test
    public void oliviaFreezesMariasCamera() throws Exception {
        inCall();
        role("Receive help");
        // The two colours differ, so the second round proves that the second freeze sent a new
        // picture and not the first one again.
        for (int color : new int[]{0xFF33AA55, 0xFFAA5533}) {
            DeviceCamera.view(picture(color));
            // use_mode 2 from the callee asks for the freeze, and the host answers with use_photo
            // 3 and a photo_uri.
            oliviaSets("use_mode", 2);
            awaitOlivias(PHOTO + "use_photo", 3);
            oliviaFetches(color);
            // After the callee's use_photo 4, the frozen receiver's camera must go off within 20
            // s.
            oliviaSets("use_photo", 4);
            for (int i = 0; i < 200 && video().isLocalCameraOn(); i++) host.waitFor(100);
            assertFalse("a frozen receiver's camera is off", video().isLocalCameraOn());
            // use_mode 0 unfreezes, and the camera coming back on leaves the next round starting
            // from the same state.
            oliviaSets("use_mode", 0);
            host.until("the receiver's camera back on", () -> video().isLocalCameraOn());
        }
    }

    @Test
    public void swapBackAndFrontCameras() throws Exception {
        inCall();
        role("Receive help");
        // The camera ids returned by ShadowCamera are compared with the facing constants, so the
        // receiver starts on the back camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        host.tap("camera_menu").tapDescribed("Swap camera");
        host.until("the front camera", () -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        host.tap("camera_menu").tapDescribed("Swap camera");
        host.until("the back camera", () -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Test
    public void torchOnThenOff() throws Exception {
        inCall();
        role("Receive help");
        host.tap("main_menu").tapDescribed("Torch");
        // The torch is read from the back camera's parameters, polled until the flash mode says
        // torch.
        host.until("the torch on", () -> Camera.Parameters.FLASH_MODE_TORCH.equals(Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters().getFlashMode()));
        host.tap("main_menu").tapDescribed("Torch");
        host.until("the torch off", () -> Camera.Parameters.FLASH_MODE_OFF.equals(Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters().getFlashMode()));
    }

    @Test
    public void cameraOff() throws Exception {
        inCall();
        role("Receive help");
        // Waiting for camera_on true first means the false that follows can only come from the
        // tap.
        awaitOlivias("participants/" + maria() + "/camera_on", true);
        host.tap("camera_menu").tapDescribed("Turn off camera");
        awaitOlivias("participants/" + maria() + "/camera_on", false);
    }

    /**
     * Prefix of the photo resource's state paths; oliviaSets and the awaits append a field name to
     * it.
     */
    private static final String PHOTO = "role/params/photo_resource/";

    private static Bitmap picture(int color) {
        // 64 by 48 pixels of one colour, so the middle pixel of any decoded copy should keep that
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A picture the device holds, as a content or file uri the picker returns. */
    private Uri picture(File file, int color) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Stored as a JPEG at quality 90, so readers must allow for compression error, as near
            // does.
            picture(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Olivia's device changes a field of the photo resource, as the SDK does. */
    private void oliviaSets(String field, Object value) {
        // The value is wrapped in a one-element Object[] as the UPDATE command's argument.
        olivia.await(olivia.gss.updateState(olivia.gssToken, new GssStateCommand(PHOTO + field, StateOperation.UPDATE, new Object[]{value})));
    }

    /** The resource at the state's photo_uri, fetched by Olivia's device, is a picture of about this colour. */
    private void oliviaFetches(int color) {
        String uri = (String) olivias(PHOTO + "photo_uri");
        Bitmap fetched = BitmapFactory.decodeStream((InputStream) olivia.await(olivia.gss.getResource(olivia.gssToken,
                uri.substring(uri.lastIndexOf('/') + 1))));
        assertTrue(uri, near(fetched.getPixel(fetched.getWidth() / 2, fetched.getHeight() / 2), color));
    }

    /** The renderer's newest picture is about this colour (a JPEG's) in its middle. */
    private static boolean shows(int color) {
        // A null handle means nothing has been rendered yet; returning false lets the caller's
        // polling loop go on.
        BufferHandle handle = BufferManager.getInstance().getArgbRing().getReadBuffer(0);
        if (handle == null) return false;
        Buffer buffer = handle.getBuffer();
        // The index of the middle pixel is its row height/2 times the width plus the column
        // width/2: for 64 by 48 that is 24 * 64 + 32 = 1568.
        int pixel = handle.getBufferData().asIntBuffer().get(buffer.getWidth() * buffer.getHeight() / 2 + buffer.getWidth() / 2);
        // The handle is released after its one pixel has been read, before the comparison.
        handle.release();
        return near(pixel, color);
    }

    /** The pixel is about this colour, as a JPEG's. */
    private static boolean near(int pixel, int color) {
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. Each channel may
        // be off by up to 12: CC against C0 differs by 12 and passes, by 13 it would fail.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xFF) - (color >> shift & 0xFF)) > 12) return false;
        }
        return true;
    }

    /**
     * Maria's photo was asked for (use_mode help on a photo) and uploaded: Olivia's device, the
     * receiver, fetches it (use_photo 3, then 4); Maria's shows it (5) and her pinch pans and zooms
     * it for Olivia; "Live video" ends it for both.
     */
    private void photoSharedThenLiveVideo(int color) {
        // Help on the helper's own photo starts at use_mode 1, with use_photo 2 and a photo_uri
        // already uploaded by the host.
        awaitOlivias(PHOTO + "use_photo", 2);
        assertEquals(1, olivias(PHOTO + "use_mode"));
        String uri = (String) olivias(PHOTO + "photo_uri");
        assertTrue(uri, uri.startsWith("hl://resource/"));
        // The callee steps use_photo to 3, fetches the photo, then sets 4, and the host answers 5
        // when it shows the photo.
        oliviaSets("use_photo", 3);
        oliviaFetches(color);
        oliviaSets("use_photo", 4);
        awaitOlivias(PHOTO + "use_photo", 5);
        assertTrue(video().isPhotoMode());
        for (int i = 0; i < 200 && !shows(color); i++) host.waitFor(100);
        assertTrue("the photo in the renderer's ring", shows(color));
        // The matrix before the pinch is kept only to compare against; it is not checked to be an
        // identity.
        Object[] identity = (Object[]) olivias("role/params/photo_transform_matrix");
        pinch(true);
        // Polls up to 20 s until the matrix in the state differs from the one kept.
        for (int i = 0; i < 200 && Arrays.equals(identity, (Object[]) olivias("role/params/photo_transform_matrix")); i++) host.waitFor(100);
        assertFalse("pinch changed the matrix", Arrays.equals(identity, (Object[]) olivias("role/params/photo_transform_matrix")));
        // "Live video" resets use_photo to 0 and leaves photo mode.
        host.tap("camera_menu").tapDescribed("Live video");
        awaitOlivias(PHOTO + "use_photo", 0);
        assertFalse(video().isPhotoMode());
    }

    @Test
    public void helpOnAPhotoFromTheGallery() throws Exception {
        inCall();
        role("Give help");
        // Choosing "Gallery" opens a picker, which host.result answers with the picture's file
        // uri.
        host.tap("camera_menu").tapDescribed("Give help on a photo").tapText("Gallery");
        Uri photo = picture(new File(host.top().getCacheDir(), "pick.jpg"), 0xFF3366CC);
        host.result(Activity.RESULT_OK, new Intent().setData(photo));
        photoSharedThenLiveVideo(0xFF3366CC);
    }

    /** A second photo after "Live video", in the same call, is shared as the first was. */
    @Test
    public void helpOnAPhotoFromTheCamera() throws Exception {
        inCall();
        role("Give help");
        for (int color : new int[]{0xFF3366CC, 0xFFCC3399}) {
            host.tap("camera_menu").tapDescribed("Give help on a photo").tapText("Camera");
            // The camera intent that is still unanswered carries the output uri; the JPEG is
            // written to a cache file with that uri's last path segment.
            Uri output = host.unanswered().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            picture(new File(host.top().getCacheDir(), output.getLastPathSegment()), color);
            // The answer carries no data, so the picture exists only at that output location.
            host.result(Activity.RESULT_OK, null);
            photoSharedThenLiveVideo(color);
        }
    }

    @Test
    public void inviteAThirdParticipant() throws Exception {
        inCall();
        host.tap("main_menu").tapDescribed("Invite");
        host.until("the invite screen", () -> host.top().getClass().getSimpleName().equals("SendInviteToCallActivity"));
    }

    /**
     * Set only by guestAnswered; stopGuest stops it after each test that set it.
     */
    private Callee guest;

    @After
    public void stopGuest() {
        if (guest != null) guest.stop();
    }

    /** Maria in her help space with Olivia; a guest knocks and Maria answers on the in-call screen. */
    private Object guestAnswered(String button) throws Exception {
        // These tests start their own host and sign-in instead of using inCall, because the call
        // begins from a help space.
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        host.open("https://vendor.example/meet/maria");
        olivia = Callee.signInWithOAuth(host, "olivia");
        olivia.enterHelpSpace("/meet/maria");
        host.until("the call's screen", () -> host.top() instanceof InCallActivity);
        guest = Callee.anonymous(host);
        // The knock's Deferred resolves once the host answers, and guest.await returns its result.
        Deferred joining = guest.knock("/meet/maria");
        host.until("the guest's knock", () -> host.texts().contains("Callee wants to join the call."));
        host.tap(button);
        return guest.await(joining);
    }

    @Test
    public void acceptAGuestWaitingInTheHelpSpace() throws Exception {
        // Accepting gives the guest a join response and a second remote participant besides the
        // callee.
        assertTrue(guestAnswered("accept_button") instanceof GssSessionJoinResponse);
        host.until("the guest in the call", () -> video().getRemoteParticipants().size() == 2);
    }

    @Test
    public void declineAGuestWaitingInTheHelpSpace() throws Exception {
        // On decline the result is not a join response, and the callee stays the only remote
        // participant.
        assertFalse(guestAnswered("decline_button") instanceof GssSessionJoinResponse);
        assertEquals(1, video().getRemoteParticipants().size());
    }

    @Test
    public void settingsShowTheVideoStatistics() throws Exception {
        // Written with commit, which writes synchronously, before inCall opens the call screen.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("debug_mode", true).commit();
        inCall();
        host.tap("main_menu").tapDescribed("Show video statistics");
        host.until("the video statistics", () -> host.find("in_call_stats_view").getVisibility() == View.VISIBLE);
        host.tap("main_menu").tapDescribed("Show video statistics");
        // The second tap hides the view again, checked at once without waiting.
        assertEquals(View.GONE, host.find("in_call_stats_view").getVisibility());
    }

    @Test
    public void giveHelp() throws Exception {
        inCall();
        role("Give help");
        // Giving help names the local user as helper and the callee as receiver in the role's
        // params.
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
        // Switching from the helper role to face to face replaces role/name.
        role("Face to face");
        assertEquals("face_to_face", olivias("role/name"));
    }

    /** Maria taps the recording button and the choice it offers; its text. */
    private String recordingChoice() throws Exception {
        host.tap("rec_button");
        // The popup sits in a private field of the button's class, so reflection reads it; its
        // content view is the one choice, a TextView.
        java.lang.reflect.Field popup = host.find("rec_button").getClass().getDeclaredField("popupWindow");
        popup.setAccessible(true);
        android.widget.TextView choice = (android.widget.TextView) ((android.widget.PopupWindow) popup.get(host.find("rec_button"))).getContentView();
        choice.performClick();
        return choice.getText().toString();
    }

    /** Olivia's state has "record_session" in its features, and her recording settings say so. */
    private void awaitOliviasRecording(boolean on) {
        // Polls up to 20 s until the state's features list either contains "record_session" or
        // lacks it, as asked.
        for (int i = 0; i < 200 && Arrays.asList((Object[]) olivias("features")).contains("record_session") != on; i++) host.waitFor(100);
        assertEquals(on, Arrays.asList((Object[]) olivias("features")).contains("record_session"));
        // The recording settings the callee reads must agree with the features list.
        assertEquals(on, ((Organizer) olivia.await(olivia.gss.getRecordingSettings(olivia.gssToken))).isEnabled());
    }

    @Test
    public void recordingButtonTurnsRecordingOnThenOff() throws Exception {
        inCall();
        awaitOliviasRecording(false);
        assertEquals("Record this session", recordingChoice());
        awaitOliviasRecording(true);
        // The notice names the user who turned recording on.
        for (int i = 0; i < 200 && !host.texts().contains("Maria Expert turned recording on."); i++) host.waitFor(100);
        assertTrue(host.texts().toString(), host.texts().contains("Maria Expert turned recording on."));
        assertTrue(video().isRecordingEnabled());
        assertEquals("Do not record", recordingChoice());
        awaitOliviasRecording(false);
        assertFalse(video().isRecordingEnabled());
    }

    /** The recording policy read in a Turkish locale, where "opt_in" upper-cases to OPT_İN unless the root locale is used. */
    @Test
    public void recordingIsOfferedInATurkishLocale() throws Exception {
        Locale given = Locale.getDefault();
        // The default locale is set for the whole JVM, so the finally block restores it even when
        // the assertion fails.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            inCall();
            assertEquals("Record this session", recordingChoice());
        } finally {
            Locale.setDefault(given);
        }
    }
}
