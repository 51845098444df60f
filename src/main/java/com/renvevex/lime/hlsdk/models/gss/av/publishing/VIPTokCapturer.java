/*
 * Feeds camera frames to an OpenTok publisher: a Timer fires every mSendPeriod milliseconds and
 * posts to a Handler, which reads the newest buffer from a BufferRing, scales NV21 frames and
 * passes them on, or sends a black frame while the publisher is not connected. A quality tier
 * (PublishRecommendation) capped by the call profile sets both the scale applied to the capture
 * size and the frame rate. Changing the rate restarts the timer so that the new period takes
 * effect. init must run before startCapture, since it supplies the ring and the cap. A ten-second
 * frame count feeds the debug stats LiveData.
 */
package com.renvevex.lime.hlsdk.models.gss.av.publishing;

import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.torvator.camera.CallProfile;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.renvevex.libyuv.ImageTransform;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.PublishRecommendation;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.PublishRecommendationListener;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class VIPTokCapturer extends BaseVideoCapturer implements PublishRecommendationListener {

    private int rotation = 0;
    private int mFPS = 15;
    private int mWidth = 640;
    private int mHeight = 480;
    /**
     * Timestamp from System.nanoTime() of the last buffer read, passed to getReadBuffer on the
     * next tick; -1 until a frame has been read from the current ring.
     */
    private long mBufferTime = -1;
    private Timer mTimer = null;
    private boolean mIsCapturing = false;
    private Handler mHandler = new Handler();
    private BufferRing bufferRing;
    /**
     * Timer period in milliseconds, 1000 divided by the chosen fps; the default 500 matches the 2
     * fps of CONNECTING_FPS. It is read only when startCapture builds a timer.
     */
    private long mSendPeriod = 500;
    private PublishRecommendation publishRecommendation;
    private PublishRecommendation maxPublishRecommendation;
    /**
     * Factor applied to each side of the call profile's capture size and of NV21 frames, so 1/2
     * halves both width and height.
     */
    private float publishScale = 1f;
    private long startTime;
    private MutableLiveData<DebugStats> debugStatsMutableLiveData = new MutableLiveData<>();
    /**
     * Frames read in the current ten-second window; fpsCounterPrevious holds the count of the last
     * finished window.
     */
    private int fpsCounterCurrent;
    private int fpsCounterPrevious;
    private DebugStats latestDebugStats;
    /**
     * Counts each move to a tier with a lower ordinal than the current one.
     */
    int failedAttempts;
    private int resolutionPreference = 4; // corresponds to "auto"
    private boolean isPublisherConnected = false;
    /**
     * Connecting requests NORMAL_FPS (15) and disconnecting requests CONNECTING_FPS (2);
     * setSendPeriod further caps either value by the current tier's fps.
     */
    public void setPublisherConnected(boolean publisherConnected) {
        isPublisherConnected = publisherConnected;
        if (isPublisherConnected) {
            setSendPeriod(NORMAL_FPS);
        } else {
            setSendPeriod(CONNECTING_FPS);
        }
    }

    public static final long FROZEN_FPS = 1;
    public static final long NORMAL_FPS = 15;
    public static final long CONNECTING_FPS = 2;

    public VIPTokCapturer() {
    }

    @Override
    public void init() {
        Publisher.CameraCaptureResolution res = Publisher.CameraCaptureResolution.LOW;
        mTimer = null;
        mBufferTime = -1;
        bufferRing = BufferManager.getInstance().getNv21Ring();
        // The cap has to exist before the user preference is applied, since
        // setPublishRecommendation compares every request against maxPublishRecommendation.
        setMaxPublishRecommendationFromCallProfile(HLGssVideoManager.getInstance().getCurrentCallProfile());
        adjustResolutionBasedOnUserPreference();
    }

    public void updatePublishResolution() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the preference is read 100 ms later on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustResolutionBasedOnUserPreference();
            }
        }, 100);
    }

    private void adjustResolutionBasedOnUserPreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HLGssVideoManager.getInstance().getContext());
        // The preference is stored as a string; a non-integer value makes parseInt throw
        // NumberFormatException, and values outside 0 to 4 match no case and change nothing.
        String resolutionPreferenceString = preferences.getString("publish_resolution", "4");
        resolutionPreference = Integer.parseInt(resolutionPreferenceString);
        Timber.d("andrsdk-170 new preference: %s", resolutionPreference);
        switch (resolutionPreference) {
            case 0:
                setPreferredPublishRecommendation(PublishRecommendation.HIGH);
                break;
            case 1:
                setPreferredPublishRecommendation(PublishRecommendation.MEDIUM);
                break;
            case 2:
                setPreferredPublishRecommendation(PublishRecommendation.LOW);
                break;
            case 3:
                setPreferredPublishRecommendation(PublishRecommendation.LOW);
                break;
            // Auto keeps the tier that was set from the call profile cap.
            case 4: // auto
                break;
        }
    }

    private void setPreferredPublishRecommendation(PublishRecommendation recommendation) {
        // The preferred tier is applied as is; asking for it again keeps it.
        if (recommendation != publishRecommendation) {
            setPublishRecommendation(recommendation);
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public LiveData<DebugStats> getDebugStatsMutableLiveData() {
        return debugStatsMutableLiveData;
    }

    /**
     * Worked example: recommended 15 with a tier whose fps is 10 gives min 10 and a period of
     * 1000/10 = 100 ms. Because the period is read only when a timer is built, a running timer is
     * stopped and restarted one second later; with no timer, only mSendPeriod changes. A result of
     * 0 fps stops capture and leaves the period as it was.
     */
    private void setSendPeriod(long recommendedFPS) {
        Timber.d("andrsdk-150>>> setSendPeriod: %s", recommendedFPS);
        long maxFPS = (publishRecommendation != null ? publishRecommendation.getFps() : NORMAL_FPS);
        long fps = Math.min(recommendedFPS, maxFPS);
        if (fps == 0) {
            if (mTimer != null) {
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopCapture();
                    }
                }, 0);
            }
        } else {
            mSendPeriod = 1000 / fps;

            if (mTimer != null) {
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopCapture();
                        startCapture();
                    }
                }, 1000);
            }
        }
    }

    private final int BLACKOUT_WIDTH = 640;
    private final int BLACKOUT_HEIGHT = 480;
    /**
     * Built once per instance at construction and sent on each tick while the publisher is not
     * connected.
     */
    private final byte[] blackoutData = BufferManager.getInstance().getYuvBlackByteArray(BLACKOUT_WIDTH, BLACKOUT_HEIGHT);

    /** 
     * Sets the current rotation of the publisher's camera view. This should be set to match the current display orientation.
     * @param rotation The amount of rotation, in degrees, for the publisher's camera view.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setBufferRing(BufferRing bufferRing) {
        // A new ring resets mBufferTime, so a timestamp taken from the old ring is not passed to
        // the new one.
        if (this.bufferRing != bufferRing) {
            this.bufferRing = bufferRing;
            mBufferTime = -1;
        }
    }

    static {
        float[] defaultMatrix = new float[16];
        Matrix.setIdentityM(defaultMatrix, 0);
    }

    private void setMaxPublishRecommendationFromCallProfile(CallProfile callProfile) {
        maxPublishRecommendation = getPublishRecommendationFromCallProfile(callProfile);
        if (maxPublishRecommendation.ordinal() > PublishRecommendation.AUDIO_ONLY.ordinal()) {
            // values()[ordinal()] yields the same constant, so the tier is set to the cap itself;
            // a cap at or below AUDIO_ONLY in ordinal leaves the tier unset.
            setPublishRecommendation(PublishRecommendation.values()[maxPublishRecommendation.ordinal()]);
        }
    }

    /**
     * Ordinals form the ladder and maxPublishRecommendation caps it. Requesting the current tier
     * again steps one ordinal up, unless that would pass the cap. A different tier at or under the
     * cap is set, counting a failed attempt when it is lower than the current one; a different
     * tier above the cap is ignored, but the rest still runs with the current tier.
     */
    private void setPublishRecommendation(PublishRecommendation requestedPublishRecommendation) {
        if (requestedPublishRecommendation == publishRecommendation) {
            if (requestedPublishRecommendation.ordinal() + 1 > maxPublishRecommendation.ordinal()) {
                Timber.d("andrsdk-150>>> setPublishRecommendation NO CHANGE");
                return;
            } else {
                Timber.d("andrsdk-150>>> setPublishRecommendation BUMP UP");
                publishRecommendation = PublishRecommendation.values()[requestedPublishRecommendation.ordinal() + 1];
            }
        } else if (requestedPublishRecommendation.ordinal() <= maxPublishRecommendation.ordinal()) {
            Timber.d("andrsdk-150>>> setPublishRecommendation CHANGE");
            if (publishRecommendation != null && requestedPublishRecommendation.ordinal() < publishRecommendation.ordinal()) {
                failedAttempts++;
                Timber.d("andrsdk-150>>> failed attempts: %s", failedAttempts);
            }
            publishRecommendation = requestedPublishRecommendation;
        }
        // AUDIO_ONLY leaves the scale, send period and size as they were.
        if (publishRecommendation == PublishRecommendation.AUDIO_ONLY) {
            Timber.d("andrsdk-150>>> enter audio-only mode");
            return;
        }
        publishScale = getScaleFromPublishRecommendation(publishRecommendation);
        // The period is rescheduled only when the requested fps implies a period other than the
        // current one, and only while connected; otherwise it waits for setPublisherConnected.
        if (requestedPublishRecommendation.getFps() > 0 && (1000 / (requestedPublishRecommendation.getFps())) != mSendPeriod) {
            Timber.d("andrsdk-150>>> set the send period");
            if (isPublisherConnected) {
                setSendPeriod(publishRecommendation.getFps());
            }
        }
        // Example: a 1280 x 720 capture profile at scale 1/2 gives 640 x 360; the int cast
        // truncates any fraction.
        mWidth = (int) (HLGssVideoManager.getInstance().getCurrentCallProfile().getCapturingWidth() * publishScale);
        mHeight = (int) (HLGssVideoManager.getInstance().getCurrentCallProfile().getCapturingHeight() * publishScale);
    }

    /**
     * Scale depends on how far the tier sits below the cap: with a HIGH cap, MEDIUM gives 1/2 and
     * LOW or LOWEST 1/4 per side; with a MEDIUM cap, LOW or LOWEST gives 1/2; every other
     * combination, including a LOW cap, returns 1.
     */
    private float getScaleFromPublishRecommendation(PublishRecommendation recommendation) {
        if (recommendation == maxPublishRecommendation) {
            return 1f;
        }
        if (recommendation == PublishRecommendation.AUDIO_ONLY) {
            return 1f;
        }
        if (maxPublishRecommendation == PublishRecommendation.HIGH) {
            switch (recommendation) {
                case LOW:
                case LOWEST:
                    return 1f / 4;
                case MEDIUM:
                    return 1f / 2;
            }
        } else if(maxPublishRecommendation == PublishRecommendation.MEDIUM) {
            switch (recommendation) {
                case LOW:
                case LOWEST:
                    return 1f / 2;
            }
        } else if (maxPublishRecommendation == PublishRecommendation.LOW) {
        }
        return 1f;
    }

    /**
     * LOW, VERY_LOW and one further profile cap at LOW, MEDIUM caps at MEDIUM, and every other
     * profile caps at HIGH.
     */
    private PublishRecommendation getPublishRecommendationFromCallProfile(CallProfile calLProfile) {
        switch(calLProfile) {
            case LOW:
            case VERY_LOW:
            case VUZIX:
                return PublishRecommendation.LOW;
            case MEDIUM:
                return PublishRecommendation.MEDIUM;
            default:
                return PublishRecommendation.HIGH;
        }
    }

    @Override
    public synchronized int startCapture() {
        // A second start while running is refused with -1 and leaves the existing timer in place.
        if (mIsCapturing) {
            return -1;
        }

        startTime = SystemClock.elapsedRealtime();
        mTimer = new Timer();
        // Fixed-delay schedule starting at once; the period is read only here, which is why
        // setSendPeriod restarts capture to change it.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Frame work runs on mHandler, which is tied to the Looper of the thread that
                // constructed the capturer, not on the timer thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPublisherConnected) {
                            // A null result skips the frame for this tick and does not advance the
                            // counter.
                            BufferHandle buffer = bufferRing.getReadBuffer(mBufferTime);
                            if (buffer != null) {
                                mBufferTime = System.nanoTime();
                                try {
                                    // ARGB frames go out unscaled, NV21 frames are scaled by
                                    // publishScale first, and any other type is dropped but still
                                    // counted.
                                    switch (buffer.getBuffer().getImageType()) {
                                        case ARGB:
                                            provideBufferFrame(buffer.getBuffer().getData(), 10, buffer.getBuffer().getWidth(), buffer.getBuffer().getHeight(), rotation, false, new byte[0]);
                                            break;
                                        case NV21:
                                            com.renvevex.lime.hlsdk.models.renderer.Buffer scaledBuffer = getScaledByteBuffer(buffer);
                                            provideBufferFrame(scaledBuffer.getData(), 1, scaledBuffer.getWidth(), scaledBuffer.getHeight(), rotation, false, new byte[0]);
                                            break;
                                        default:
                                            break;
                                    }
                                } finally {
                                    // Releasing in finally returns the handle to the ring even
                                    // when provideBufferFrame throws.
                                    buffer.release();
                                }

                                fpsCounterCurrent++;
                                // After ten seconds the count moves to fpsCounterPrevious; for
                                // example, 148 frames are reported by updateDebugStats as 148/10 =
                                // 14 fps.
                                if (SystemClock.elapsedRealtime() - startTime > 10000) {
                                    startTime = SystemClock.elapsedRealtime();
                                    fpsCounterPrevious = fpsCounterCurrent;
                                    fpsCounterCurrent = 0;
                                }
                            }
                        } else {
                            provideByteArrayFrame(blackoutData, 3, BLACKOUT_WIDTH, BLACKOUT_HEIGHT, rotation, false);
                        }
                    }
                });
            }
        }, 0, mSendPeriod);
        mIsCapturing = true;
        return 0;
    }

    private com.renvevex.lime.hlsdk.models.renderer.Buffer getScaledByteBuffer(BufferHandle buffer) {
        // Unit scale needs no copy, and square frames are also passed through unscaled.
        if (publishScale == 1f || buffer.getBuffer().getWidth() == buffer.getBuffer().getHeight()) {
            return buffer.getBuffer();
        }
        // Rewinds the source data before it is read for scaling.
        buffer.getBufferData().position(0);
        Buffer scaledBuffer = new Buffer(0);
        // Example: a 1280 x 720 frame at scale 1/4 becomes 320 x 180; a new buffer is allocated
        // for every scaled frame.
        scaledBuffer.setDimensions((int) (buffer.getBuffer().getWidth() * publishScale), (int) (buffer.getBuffer().getHeight() * publishScale), Buffer.ImageEnum.NV21);
        ImageTransform.scaleYuv(
                buffer.getBuffer().getData(),
                buffer.getBuffer().getWidth(),
                buffer.getBuffer().getHeight(),
                scaledBuffer.getData(),
                scaledBuffer.getWidth(),
                scaledBuffer.getHeight());
        return scaledBuffer;
    }

    @Override
    public synchronized int stopCapture() {
        mIsCapturing = false;
        // Cancelling stops future ticks; runnables already posted to mHandler are not removed by
        // it.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        return 0;
    }

    @Override
    public boolean isCaptureStarted() {
        return mIsCapturing;
    }

    @Override
    public BaseVideoCapturer.CaptureSettings getCaptureSettings() {
        // fps always reports 15 because mFPS is never reassigned, while width and height follow
        // the latest tier; format 1 is the same value passed with NV21 frames.
        BaseVideoCapturer.CaptureSettings cs = new BaseVideoCapturer.CaptureSettings();
        cs.fps = mFPS;
        cs.width = mWidth;
        cs.height = mHeight;
        cs.format = 1;
        cs.expectedDelay = 0;
        return cs;
    }

    @Override
    public void onPublishRecommendation(PublishRecommendation publishRecommendation, DebugStats debugStats) {
        // Only the stats are used; the incoming recommendation does not change the tier here.
        updateDebugStats(debugStats);
    }

    private void updateDebugStats(DebugStats debugStats) {
        // Resolution shows the current mWidth x mHeight, fps is the last ten-second count divided
        // by 10 in integer arithmetic, and loss and bitrate come straight from the incoming stats.
        latestDebugStats = new DebugStats("Publisher",
                String.format("%s x %s", mWidth, mHeight),
                String.valueOf((fpsCounterPrevious/10)),
                debugStats.getTotalPacketLoss(),
                debugStats.getRecentPacketLoss(),
                debugStats.getRecentVideoKbps());
        // LiveData.setValue must be called on the main thread, so this callback has to arrive
        // there.
        debugStatsMutableLiveData.setValue(latestDebugStats);
    }

    public DebugStats getLatestDebugStats() {
        return latestDebugStats;
    }

}
