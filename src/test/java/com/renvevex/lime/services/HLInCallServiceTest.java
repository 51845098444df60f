package com.renvevex.lime.services;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.graphics.Bitmap;

import com.renvevex.lime.controllers.SendInviteToCallActivity;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;
import java.util.Map;

import host.Host;

/** What HLInCallService does with the events of a call: screen captures, inviting a third participant, invite results. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HLInCallServiceTest {
    private Host host;
    private Callee olivia;

    @Before
    public void inCall() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        olivia = Callee.inCallWith(host);
    }

    @After
    public void stop() throws Exception {
        olivia.stop();
        host.stop();
    }

    @Test
    public void screenCaptureIsAttachedToTheCall() {
        // The renderer hands the captured screen to the video manager.
        HLGssVideoManager.getInstance().onScreenCaptured(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        host.until("the capture attached", () -> !host.server().attachments(HLClient.getInstance().getHLCallId()).isEmpty());
        List<Map<String, Object>> attachments = host.server().attachments(HLClient.getInstance().getHLCallId());
        assertEquals(1, attachments.size());
        assertEquals((byte) 0xFF, ((byte[]) attachments.get(0).get("data"))[0]); // a JPEG
        assertEquals((byte) 0xD8, ((byte[]) attachments.get(0).get("data"))[1]);
    }

    @Test
    public void invitingAThirdParticipantOpensTheInviteScreenAndToldItsResult() {
        HLGssVideoManager.getInstance().getHlCallDelegate().onInviteThirdParticipant();
        host.until("the invite screen", () -> host.top() instanceof SendInviteToCallActivity);
        host.tapText("Olivia Tech");
        host.tapText("Send");
        host.until("the invite's result", () -> host.texts().contains("Olivia Tech is busy."));
    }
}
