/*
 * Background looper thread that copies a SurfaceView into a Bitmap with PixelCopy and shows it on
 * a ZebraHud view, and that also queues text messages to the same HUD. workerHandler exists only
 * after onLooperPrepared, so calls made before the thread's looper is ready are silently ignored.
 * All copies, callbacks and messages run in order on this one thread, and the processing flag lets
 * at most one copy be in flight.
 */
package com.renvevex.lime.zebracamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.symbol.zebrahud.ZebraHud;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class PushImageHandlerThread extends HandlerThread {

    private AtomicBoolean processing = new AtomicBoolean(false);
    private Handler workerHandler;
    /**
     * Replaced with a new bitmap for each copy and read by the finish callback that belongs to
     * that copy.
     */
    private Bitmap bitmap;

    public PushImageHandlerThread() {
        super("push_image_handler_thread");
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler is tied to this thread's looper, so everything posted to it runs here.
        workerHandler = new Handler(getLooper());
    }

    public void updateScreen(final SurfaceView surfaceView, final ZebraHud zebraHud,
                             final AppCompatImageView imageView, final View zebraView)
    {
        if(!isAlive()) {
            return;
        }

        if(workerHandler == null) {
            return;
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Requests during an in-flight copy are dropped rather than queued, so a slow copy
                // builds no backlog. The flag is cleared in the finish callback on both success
                // and failure, or below if the copy cannot be started.
                if(processing.get())
                    return; // Already processing a display request.

                if(workerHandler == null) {
                    //Stopping...
                    return;
                }

                processing.set(true);
                try {
                    // createBitmap throws IllegalArgumentException when the view's width or height
                    // is 0, for example before layout; the catch below then clears the flag so
                    // later requests can proceed.
                    bitmap = Bitmap.createBitmap(surfaceView.getWidth(),
                            surfaceView.getHeight(),
                            Bitmap.Config.ARGB_8888);

                    // Passing workerHandler makes the finish callback run on this thread as well.
                    PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int i) {
                            // The HUD view is shown only for a successful copy on a HUD that is
                            // still connected; on failure the frame is skipped.
                            if(i == PixelCopy.SUCCESS && zebraHud != null &&
                                    zebraHud.isConnected()) {
                                imageView.setImageBitmap(bitmap);
                                // Send data to ZebraHud.
                                try{
                                    zebraHud.showHudView(zebraView);
                                }
                                catch (Exception e){
                                    Timber.e(e, "andrsdk-105 DEAD OBJECT EXCEPTION");
                                }
                            }
                            processing.set(false);
                        }
                    }, workerHandler);
                } catch (IllegalArgumentException e) {
                    Timber.e(e, "andrsdk-105 pixel copy not started");
                    processing.set(false);
                }
            }
        });
    }

    public void displayMessage(final ZebraHud zebraHud, final String title, final String message) {
        if(workerHandler == null) {
            return;
        }

        //wait 200ms before calling showMessage.

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This sleep blocks the thread, so the message below and any queued screen
                    // copies run at least 200 ms later.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if(zebraHud.isConnected()) {
                    Timber.d("andrsdk-105 showMessage");
                    zebraHud.showMessage(title, message);
                }
            }
        });
    }

    @Override
    public boolean quitSafely() {
        Timber.d("andrsdk-105 quitSafely");
        // The flag is cleared before the looper is told to finish the messages already due and to
        // drop delayed ones.
        processing.set(false);
        return super.quitSafely();
    }
}
