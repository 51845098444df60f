/*
 * Runs the background test on its own HandlerThread. processImage posts one bitmap at a time to a
 * handler on that thread, which converts every pixel to HSL, gathers saturation and lightness
 * statistics, and reports a good or bad verdict back to the BackgroundChecker. The processing flag
 * stays set from posting until the verdict is sent, so calls that arrive in the meantime are
 * ignored.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.core.graphics.ColorUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import timber.log.Timber;

class ImageProcessor extends HandlerThread {

    private AtomicBoolean processing = new AtomicBoolean(false);
    private BackgroundChecker backgroundChecker;
    /**
     * Scratch array reused for every pixel conversion; within this class only the worker thread
     * writes to it.
     */
    float[] hsl = new float[3];
    int[] rgbPixels;
    private Handler workerHandler;

    public ImageProcessor(BackgroundChecker backgroundChecker) {
        super("image_processor");
        this.backgroundChecker = backgroundChecker;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Until the looper is ready workerHandler stays null, and processImage drops any bitmap
        // handed in before then.
        workerHandler = new Handler(getLooper());
    }

    public boolean isProcessing() {
        return processing.get();
    }

    public void processImage(final Bitmap bitmap) {
        if(processing.get() || workerHandler == null) return;

        processing.set(true);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                Timber.d("resolution "+bitmap.getWidth()+" x "+bitmap.getHeight());
                long startTime = SystemClock.elapsedRealtime();
                SummaryStatistics sStats = new SummaryStatistics();
                SummaryStatistics lStats = new SummaryStatistics();
                getHslFromRgbPixels(bitmap, sStats, lStats);
                double stdDevL = lStats.getStandardDeviation();
                double meanL = lStats.getMean();
                double stdDevS = sStats.getStandardDeviation();
                double meanS = sStats.getMean();
                long estimatedTime = SystemClock.elapsedRealtime() - startTime;
                Timber.d("time: "+estimatedTime+"\nstdDevS: "+stdDevS+" meanS: "+meanS+"\nstdDevL: "+stdDevL+" meanL: "+meanL);

                boolean goodBackground = isGoodBackground(stdDevS, meanS, stdDevL, meanL);

                if (goodBackground) {
                    Timber.d("andrsdk-83 GOOD");
                    backgroundChecker.onImageProcessed(true);
                } else {
                    Timber.d("andrsdk-83 BAD");
                    backgroundChecker.onImageProcessed(false);
                }

                // Cleared only after the verdict is delivered, so the next frame cannot start
                // while the checker updates its counts or quits this thread.
                processing.set(false);
            }
        });
    }

    private void getHslFromRgbPixels(Bitmap bitmap, SummaryStatistics stdSStats, SummaryStatistics stdLStats) {
        // Reuse the pixel buffer while the bitmap size stays the same
        if(rgbPixels == null || rgbPixels.length != bitmap.getWidth() * bitmap.getHeight()){
            rgbPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        }
        bitmap.getPixels(rgbPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        float[] hsl;
        for (int rgb : rgbPixels) {
            // Each call returns the same shared hsl array, so its values must be read before the
            // next pixel is converted, as this loop does.
            hsl = getHslFromRgbPixel(rgb);
            stdSStats.addValue(hsl[1]); // S is index 1
            stdLStats.addValue(hsl[2]); // L is index 2
        }
    }

    private float[] getHslFromRgbPixel(int rgb) {
        ColorUtils.colorToHSL(rgb, hsl);
        return hsl;
    }

    private boolean isGoodBackground(double stdDevS, double meanS, double stdDevL, double meanL){
        // A frame passes when saturation and lightness vary little and the frame is fairly bright.
        // HSL saturation and lightness lie in 0..1, so stdDevS 0.10, stdDevL 0.12 and meanL 0.55
        // passes, while meanL 0.35 fails however uniform the frame is.
        return stdDevS < 0.18d && stdDevL < 0.15d && meanL > 0.4d;
    }
}
