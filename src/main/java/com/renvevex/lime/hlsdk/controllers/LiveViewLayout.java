package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlend;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.nio.ByteBuffer;

/**
 * Shows two live pictures, taken from video buffer rings, in two containers of a layout.
 * <p>
 * While attached, a worker thread refreshes the pictures every UPDATE_PERIOD_MS through
 * {@link #updateBitmaps()}, and the main thread then shows them through {@link #setImageBitmaps()}.
 * The rings are chosen by {@link #setup(StateRenderData)}, again whenever the photo, the shared
 * document or a participant's stream changes. The containers must be ViewGroups; an ImageView
 * filling each is added on attach.
 */
public abstract class LiveViewLayout {

    private static final long UPDATE_PERIOD_MS = 100;

    private final int leftContainerId;
    private final int rightContainerId;

    BufferRing leftRing;
    BufferRing rightRing;
    boolean isPhotoMode;

    ImageView leftImageView;
    ImageView rightImageView;
    Bitmap leftBitmap;
    Bitmap rightBitmap;
    long timestampLeft = -1;
    long timestampRight = -1;

    RenderScript mergeScript;
    ScriptIntrinsicBlend scriptIntrinsicBlend;
    int remoteWidth;
    int remoteHeight;
    int localWidth;
    int localHeight;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread updateThread;
    private Handler updateHandler;
    private volatile boolean attached = false;

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (!attached) {
                return;
            }
            updateBitmaps();
            mainHandler.post(() -> {
                if (attached) {
                    setImageBitmaps();
                }
            });
            new Handler(Looper.myLooper()).postDelayed(this, UPDATE_PERIOD_MS);
        }
    };

    /**
     * @param leftContainerId  id of the left container
     * @param rightContainerId id of the right container
     */
    LiveViewLayout(int leftContainerId, int rightContainerId) {
        this.leftContainerId = leftContainerId;
        this.rightContainerId = rightContainerId;
    }

    /**
     * Picks the rings for the current state; runs on the worker thread.
     */
    abstract void setup(StateRenderData stateRenderData);

    abstract void updateBitmaps();

    abstract void setImageBitmaps();

    abstract void updateLeftBitmap(BufferRing ring);

    abstract void updateRightBitmap(BufferRing ring);

    public void onAttachedToWindow(View root) {
        leftImageView = addImageView(root, leftContainerId);
        rightImageView = addImageView(root, rightContainerId);

        mergeScript = RenderScript.create(root.getContext());
        scriptIntrinsicBlend = ScriptIntrinsicBlend.create(mergeScript, Element.U8_4(mergeScript));

        updateThread = new HandlerThread("LiveViewLayout");
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper());
        attached = true;

        EventBus.getDefault().register(this);
        refreshSetup();
        updateHandler.post(updateTask);
    }

    public void onDetachedFromWindow() {
        attached = false;
        EventBus.getDefault().unregister(this);
        mainHandler.removeCallbacksAndMessages(null);

        // The worker releases RenderScript after any refresh already running, then stops.
        final RenderScript script = mergeScript;
        final ScriptIntrinsicBlend blend = scriptIntrinsicBlend;
        updateHandler.removeCallbacks(updateTask);
        updateHandler.post(() -> {
            blend.destroy();
            script.destroy();
        });
        updateThread.quitSafely();
        updateThread = null;
        updateHandler = null;

        leftImageView.setImageBitmap(null);
        rightImageView.setImageBitmap(null);
    }

    private static ImageView addImageView(View root, int containerId) {
        ViewGroup container = root.findViewById(containerId);
        ImageView imageView = new ImageView(root.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Subscribe
    public void onPhotoResourceEvent(PhotoResourceEvent event) {
        refreshSetup();
    }

    @Subscribe
    public void onDocumentSharingResourceReady(DocSharingResourceReadyEvent event) {
        refreshSetup();
    }

    @Subscribe
    public void onParticipantStreamIdChanged(ParticipantStreamChangedEvent event) {
        refreshSetup();
    }

    /**
     * Chooses the rings again on the worker thread. The timestamps start over, so the newest frame
     * of each ring is shown even if it is older than the last one of the previous ring.
     */
    private void refreshSetup() {
        final Handler handler = updateHandler;
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            StateRenderData stateRenderData = HLGssVideoManager.getInstance().getStateRenderData();
            if (stateRenderData != null) {
                timestampLeft = -1;
                timestampRight = -1;
                setup(stateRenderData);
            }
        });
    }

    /**
     * Converts an NV21 frame (Y plane, then interleaved V and U at half resolution) to an ARGB
     * bitmap, reusing the given bitmap when it has the frame's size.
     */
    Bitmap getBitmapFromNv21(BufferHandle bufferHandle, Bitmap reuse) {
        Buffer buffer = bufferHandle.getBuffer();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer data = bufferHandle.getBufferData();
        int chromaStart = width * height;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int chromaRow = chromaStart + (y / 2) * width;
            for (int x = 0; x < width; x++) {
                int chroma = chromaRow + (x & ~1);
                pixels[y * width + x] = yuvToArgb(data.get(y * width + x), data.get(chroma + 1), data.get(chroma));
            }
        }
        Bitmap bitmap = reuse;
        if (bitmap == null || !bitmap.isMutable() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Converts an I420 frame (Y plane, then U and V planes at half resolution) to a new ARGB
     * bitmap.
     */
    Bitmap getBitmapFromI420(BufferHandle bufferHandle) {
        Buffer buffer = bufferHandle.getBuffer();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer data = bufferHandle.getBufferData();
        int chromaWidth = width / 2;
        int uStart = width * height;
        int vStart = uStart + chromaWidth * (height / 2);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int chroma = (y / 2) * chromaWidth + x / 2;
                pixels[y * width + x] = yuvToArgb(data.get(y * width + x), data.get(uStart + chroma), data.get(vStart + chroma));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * BT.601 video range to opaque ARGB.
     */
    private static int yuvToArgb(byte yByte, byte uByte, byte vByte) {
        int y = Math.max((yByte & 0xff) - 16, 0) * 1192;
        int u = (uByte & 0xff) - 128;
        int v = (vByte & 0xff) - 128;
        int r = clamp((y + 1634 * v) >> 10);
        int g = clamp((y - 833 * v - 400 * u) >> 10);
        int b = clamp((y + 2066 * u) >> 10);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
