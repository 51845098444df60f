package com.opentok.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTest {

    static class Capturer extends BaseVideoCapturer {
        boolean capturing;
        @Override public void init() { }
        @Override public int startCapture() { capturing = true; return 0; }
        @Override public int stopCapture() { capturing = false; return 0; }
        @Override public void destroy() { }
        @Override public boolean isCaptureStarted() { return capturing; }
        @Override public CaptureSettings getCaptureSettings() { return new CaptureSettings(); }
        @Override public void onPause() { }
        @Override public void onResume() { }
    }

    static class Renderer extends BaseVideoRenderer {
        final List<Frame> frames = new ArrayList<>();
        @Override public void onFrame(Frame frame) { frames.add(frame); }
        @Override public View getView() { return null; }
        @Override public void onPause() { }
        @Override public void onResume() { }
        @Override public void onVideoPropertiesChanged(boolean mirrorEnabled) { }
        @Override public void setStyle(String key, String value) { }
    }

    static class Streams implements Session.SessionListener {
        final List<Stream> received = new ArrayList<>();
        @Override public void onConnected(Session session) { }
        @Override public void onDisconnected(Session session) { }
        @Override public void onStreamReceived(Session session, Stream stream) { received.add(stream); }
        @Override public void onStreamDropped(Session session, Stream stream) { received.remove(stream); }
        @Override public void onError(Session session, OpentokError error) { }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private Session join(Streams streams, Capturer capturer, String name) {
        Session session = new Session.Builder(context, "key", "room").setIpWhitelist(true).build();
        session.setSessionListener(streams);
        session.connect("token");
        session.publish(new Publisher.Builder(context).name(name).capturer(capturer).build());
        return session;
    }

    @Test
    public void participantsSeeEachOthersStreamsAndFrames() {
        Streams aliceSees = new Streams();
        Streams bobSees = new Streams();
        Capturer aliceCamera = new Capturer();
        Session alice = join(aliceSees, aliceCamera, "alice");
        Session bob = join(bobSees, new Capturer(), "bob");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("bob", aliceSees.received.get(0).getName());
        assertEquals("alice", bobSees.received.get(0).getName());
        assertEquals(1, aliceSees.received.size());
        assertEquals(1, bobSees.received.size());
        assertTrue(aliceCamera.isCaptureStarted());

        Renderer bobScreen = new Renderer();
        bob.subscribe(new Subscriber.Builder(context, bobSees.received.get(0)).renderer(bobScreen).build());
        shadowOf(Looper.getMainLooper()).idle();
        // NV21 2x2: four Y, then V and U
        aliceCamera.provideByteArrayFrame(new byte[] {10, 20, 30, 40, 50, 60}, 1, 2, 2, 0, false);

        BaseVideoRenderer.Frame frame = bobScreen.frames.get(0);
        assertEquals(2, frame.getWidth());
        assertEquals(2, frame.getHeight());
        ByteBuffer i420 = frame.getBuffer();
        byte[] bytes = new byte[i420.remaining()];
        i420.get(bytes);
        assertArrayEquals(new byte[] {10, 20, 30, 40, 60, 50}, bytes);

        alice.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bobSees.received.isEmpty());
        assertFalse(aliceCamera.isCaptureStarted());
        bob.disconnect();
    }
}
