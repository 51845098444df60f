/*
 * Exposes a ZebraHud head-mounted display as an HLCameraInterface camera and mirrors a SurfaceView
 * onto that display. HUD frames arrive in onCameraImage and go to HLCameraCallback as NV21, or
 * once as a JPEG when a freeze was requested. isOpen records that the camera was requested even
 * while the HUD is disconnected, so onConnected can start capture later. Mirroring runs a Timer
 * that every 80 ms asks a PushImageHandlerThread to copy the view and push it to the HUD, and
 * activity lifecycle callbacks forward to ZebraHud and pause or resume mirroring.
 */
package com.renvevex.lime.zebracamera;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;
import com.symbol.zebrahud.ZebraHud;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class HLZebraCamera implements ZebraHud.EventListener, Application.ActivityLifecycleCallbacks,
        HLCameraInterface {

    Activity activity;
    HLCameraCallback hlCameraCallback;
    ZebraHud zebraHud = new ZebraHud();
    /**
     * Freeze cycle: freeze moves NOT_FROZEN to FREEZING, the next frame moves FREEZING to FROZEN,
     * and openCamera or startPreview return it to NOT_FROZEN.
     */
    FrozenState frozenState;

    // Zebra - Mirror Display
    PushImageHandlerThread pushImageHandlerThread;
    View zebraView;
    AppCompatImageView imageView;
    SurfaceView surfaceView;
    Timer timer;

    /**
     * True between openCamera and releaseCamera, whether or not the HUD is connected.
     */
    boolean isOpen;

    public HLZebraCamera(Activity activity, HLCameraCallback hlCameraCallback){
        this.activity = activity;
        this.hlCameraCallback = hlCameraCallback;
        frozenState = FrozenState.NOT_FROZEN;

        Timber.d("ZEBRA new zebra %s", zebraHud);
    }

    /**
     * Sets the view whose content is mirrored to the Zebra display
     * @param surfaceView - view to mirror
     */
    public void setSurfaceView(SurfaceView surfaceView){
        Timber.d("ZEBRA setSurfaceView: %s", surfaceView);
        this.surfaceView = surfaceView;
    }

    public void displayMessage()
    {
        if(!zebraHud.isConnected())
            return;

        // Mirroring is stopped first so the periodic screen push does not overwrite the message on
        // the HUD.
        stopMirroring();
        if(pushImageHandlerThread != null)
            pushImageHandlerThread.displayMessage(zebraHud,
                    activity.getString(R.string.check_phone_title),
                    activity.getString(R.string.check_phone_message, activity.getString(activity.getApplicationInfo().labelRes)));

        //restart the mirroring after 4 seconds
        final Timer restartTimer = new Timer();
        // A separate one-shot Timer restarts mirroring 4000 ms later. It cancels itself inside run
        // so its thread ends, and it checks the connection again because the HUD may have gone
        // away in the meantime.
        TimerTask timerTask = new TimerTask() {
            public void run() {
                restartTimer.cancel();
                if(zebraHud != null && zebraHud.isConnected())
                    startMirroring();
            }
        };
        // new instance of timer in order to start timer after current mirroring stopped
        restartTimer.schedule(timerTask, 4000);
    }

    public boolean isConnected(){
        if(zebraHud!=null)
            return zebraHud.isConnected();
        return false;
    }


    /**--------------------------------------------------------------------------------------------
     * ZebraHud.EventListener implementation
     *--------------------------------------------------------------------------------------------*/
    @Override
    public void onConnected(Boolean b) {
        Timber.d("ZEBRA onConnected: %s", b);
        // On connect, the handler thread must exist before mirroring starts, and capture resumes
        // if the camera was requested while disconnected. On disconnect, capture stops but isOpen
        // is kept, so a reconnect reopens it.
        if(b) {
            Timber.d("ZEBRA connected");
            // Start Zebra handler thread
            startHandlerThread();
            startMirroring();

            //If open, start camera...
            if(isOpen)
                openZebraCamera();

            hlCameraCallback.onExternalCameraConnected(ZebraCameraId);
        }
        else {
            stopHandlerThread();
            stopMirroring();

            // When Zebra is disconnected, stop everything.
            closeZebraCamera();

            hlCameraCallback.onExternalCameraDisconnected(ZebraCameraId);
        }
    }

    @Override
    public void onCameraImage(Bitmap bitmap) {
        // Frames during FROZEN fall through to default and are dropped. In FREEZING the first
        // frame stops capture, switches the state to FROZEN before notifying, and is handed over
        // as a full-quality JPEG, so later frames already in flight are ignored.
        switch (frozenState){
            case NOT_FROZEN:
                // Width and height come from the bitmap, and rotation is always 0 for this camera.
                hlCameraCallback.onFrameCaptured(getNV21(bitmap), bitmap.getWidth(), bitmap.getHeight(), 0,
                        ZebraCameraId);
                break;
            case FREEZING:
                closeZebraCamera();
                frozenState = FrozenState.FROZEN;

                hlCameraCallback.onCameraFreezeStateChanged(FrozenState.FROZEN);
                hlCameraCallback.onFrozenImageCaptured(getJpegByteArrayFromBitmap(bitmap, 100),
                        0, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("onActivityStarted");

        if(null!=zebraHud) {
            Timber.d("onActivityStarted for real");
            zebraHud.onStart(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("onActivityResumed");
        if(null != zebraHud) {
            Timber.d("onActivityResumed for real");
            zebraHud.onResume(activity, this);

            // Resuming restarts mirroring only while the HUD is connected, and pausing stops it,
            // so the timer does not push frames while the activity is in the background.
            if(zebraHud.isConnected())
                startMirroring();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("ZEBRA onActivityPaused %s", zebraHud.isConnected());
        if(null!=zebraHud) {
            zebraHud.onPause(activity);

            if(zebraHud.isConnected())
                stopMirroring();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d("ZEBRA onActivityStopped %s", activity.getLocalClassName());
        if(null!=zebraHud) {
            Timber.d("ZEBRA onActivityStopped and calling stop on ZEBRA");
            // The HUD display is cleared before ZebraHud is stopped; the second argument is true
            // only when the activity is stopping without finishing.
            zebraHud.clearDisplay();
            zebraHud.onStop(activity, !activity.isFinishing());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //Quit handler when activity destroyed to free up thread.
        stopHandlerThread();
    }


    /**--------------------------------------------------------------------------------------------
     * HLCameraInterface Implementation
     *--------------------------------------------------------------------------------------------*/

    private static final int ZebraCameraId = 102;

    @Override
    public void openCamera(HLCameraSetup setup) {
        Timber.d("ZEBRA openCamera. Zebra connected: %s", zebraHud.isConnected());
        // When the HUD is disconnected, only isOpen is recorded and onConnected starts capture
        // later. onCameraOpened is reported only on the first open, not on repeated calls.
        if(zebraHud.isConnected()) {
            if (frozenState != FrozenState.NOT_FROZEN) {
                Timber.d("ZEBRA openCamera and set to NOT_FROZEN");
                frozenState = FrozenState.NOT_FROZEN;
            }

            if(!isOpen) {
                openZebraCamera();
                hlCameraCallback.onCameraOpened(ZebraCameraId);
            }
        }
        isOpen=true;
    }

    @Override
    public void onImageUpdated(byte[] bytes) {

    }

    @Override
    public int setCurrentRotation(int i) {
        return 0;
    }

    @Override
    public void swapCamera(HLCameraSetup setup) {

    }

    @Override
    public void releaseCamera() {
        // isOpen is cleared even when the HUD is disconnected, so a later connection leaves
        // capture off.
        if(zebraHud.isConnected())
            closeZebraCamera();
        isOpen=false;
    }

    @Override
    public boolean setTorch(boolean b) {
        return false;
    }

    @Override
    public void freeze() {
        // Freezing only marks the request; the actual capture happens in onCameraImage on the next
        // frame. A second freeze while FREEZING or FROZEN is ignored, and without a connection
        // nothing changes.
        if(zebraHud.isConnected()) {
            if (frozenState != FrozenState.NOT_FROZEN)
                return;

            frozenState = FrozenState.FREEZING;
        }
    }

    @Override
    public void startPreview() {
        Timber.d("ZEBRA startPreview");
        if(zebraHud.isConnected()) {
            if (frozenState != FrozenState.NOT_FROZEN){
                Timber.d("ZEBRA startPreview and set to NOT_FROZEN");
                frozenState = FrozenState.NOT_FROZEN;
            }

            // Capture is restarted here because completing a freeze stopped it; unlike openCamera,
            // this neither checks isOpen nor calls onCameraOpened.
            openZebraCamera();
        }
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    @Override
    public boolean isCameraOpen() {
        return isOpen;
    }

    @Override
    public boolean isTorched() {
        return false;
    }

    @Override
    public int getOpenCameraId() {
        return ZebraCameraId;
    }

    @Override
    public int getNumberOfCameras() {
        // The HUD counts as one camera while connected and as none otherwise.
        return zebraHud.isConnected() ? 1 : 0;
    }

    @Override
    public int getOnIcon() {
        return R.drawable.ic_hmd;
    }

    @Override
    public int getOffIcon() {
        return R.drawable.ic_hmd;
    }


    /**--------------------------------------------------------------------------------------------
     * Helper methods follow
     *--------------------------------------------------------------------------------------------*/

    private void openZebraCamera() {
        Timber.d("ZEBRA openZebraCamera %s", frozenState);
        zebraHud.startCameraCapture();
    }

    private void closeZebraCamera() {
        Timber.d("ZEBRA closeZebraCamera %s", frozenState);
        zebraHud.stopCameraCapture();
    }


    /**--------------------------------------------------------------------------------------------
     * Zebra Mirror Screen Helper methods follow
     *--------------------------------------------------------------------------------------------*/

    private void startHandlerThread() {
        // A quit HandlerThread cannot be started again, so a new one replaces it once it has
        // finished, while a live thread is reused.
        if (pushImageHandlerThread == null || !pushImageHandlerThread.isAlive()) {
            pushImageHandlerThread = new PushImageHandlerThread();
            pushImageHandlerThread.start();
        }
    }

    private void stopHandlerThread() {
        Timber.d("andrsdk-105 stopHandlerThread");
        if(pushImageHandlerThread != null)
            pushImageHandlerThread.quitSafely();
    }

    private void startMirroring() {
        if(surfaceView != null) {
            startHandlerThread();
            // Any running timer is cancelled first so two timers never push at once, and a fresh
            // HUD view is created for each start.
            stopMirroring();

            zebraView = zebraHud.createHudView(R.layout.zebra_layout);
            imageView = zebraView.findViewById(R.id.camera_capture);

            //pull the screen from android at a given time interval
            // and push it to Zebra Heads-Up-Display
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    if(pushImageHandlerThread != null)
                        pushImageHandlerThread.updateScreen(surfaceView, zebraHud, imageView, zebraView);
                }
            };
            // A cancelled Timer cannot be rescheduled, so each start makes a new one. The task
            // runs on the Timer's own thread and only posts work. An 80 ms period gives about 12
            // requests per second, and the handler thread drops any that arrive while a copy is
            // still running.
            timer = new Timer();
            timer.schedule(timerTask, 0, 80);//every 80ms
        }
    }

    private void stopMirroring(){
        if(timer!=null && pushImageHandlerThread!=null)
            timer.cancel();
    }


    /**--------------------------------------------------------------------------------------------
     * Utility methods to convert bitmap to NV21 byte arrays follow
     *--------------------------------------------------------------------------------------------*/
    private byte[]  getNV21(Bitmap bitmap) {
        int inputWidth = bitmap.getWidth();
        int inputHeight = bitmap.getHeight();

        // NV21 needs one luma byte per pixel plus half as many chroma bytes: 640x480 gives 307200
        // + 153600 = 460800 bytes.
        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeNV21( yuv, getInt32Pixels(bitmap), inputWidth, inputHeight );

        return yuv;
    }

    private void encodeNV21(byte[] yuv, int[] argb, int width, int height) {
        final int frameSize = width * height;

        // The Y plane fills the first frameSize bytes, and the interleaved V and U bytes follow
        // from there.
        int yIndex = 0;
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                // For a white pixel (255, 255, 255), Y is ((220 * 255 + 128) >> 8) + 16 = 219 + 16
                // = 235, and U and V both come out as 128; each result is clamped to 0..255 before
                // it is stored.
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is written only on even rows and at even values of the running index, V
                // before U, so a 2x2 block of pixels shares one pair.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                    yuv[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                }

                index ++;
            }
        }
    }
    private int[] getInt32Pixels(Bitmap bitmap) {
        int inputWidth = bitmap.getWidth();
        int inputHeight = bitmap.getHeight();
        int[] argb = new int[inputWidth * inputHeight];

        // A stride equal to the width packs the rows back to back, which is the layout encodeNV21
        // walks with its running index.
        bitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        return argb;
    }
    private byte[] getJpegByteArrayFromBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Called with quality 100 for frozen frames.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        return outputStream.toByteArray();
    }

}
