/*
 * Judges whether the camera background is suitable by sampling NV21 preview frames and voting on
 * them. Setting the state to CHECKING turns the camera off through HLGssVideoManager and starts a
 * fresh ImageProcessor thread. processImage converts a frame to a half-size bitmap and hands it
 * over only while that thread is idle, and the thread reports each frame back through
 * onImageProcessed. After ten verdicts the processor is quit and the listener gets the majority
 * result; setting NOT_CHECKING or BAD_BACKGROUND quits the processor and clears the counts.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.io.ByteArrayOutputStream;
import java.util.Timer;

import timber.log.Timber;

class BackgroundChecker {

    enum BackgroundCheckState {
        NOT_CHECKING,
        CHECKING,
        BAD_BACKGROUND
    }

    private Timer timer;
    private ImageProcessor imageProcessor;
    private int badImageCount = 0;
    private int goodImageCount = 0;
    private BackgroundCheckState backgroundCheckState = BackgroundCheckState.NOT_CHECKING;
    private final BackgroundCheckListener backgroundCheckListener;
    private BitmapFactory.Options options;

    BackgroundChecker(BackgroundCheckListener backgroundCheckListener) {
        this.backgroundCheckListener = backgroundCheckListener;
        options = new BitmapFactory.Options();
        // Decodes the JPEG at half width and height, a quarter of the pixels, which cuts the
        // per-frame work: a 640x480 frame becomes 320x240.
        options.inSampleSize = 2;
    }

    public BackgroundCheckState getBackgroundCheckState() {
        return backgroundCheckState;
    }

    public void setBackgroundCheckState(BackgroundCheckState backgroundCheckState) {
        Timber.d("andrsdk-83 setBackgroundCheckState %s", backgroundCheckState);
        this.backgroundCheckState = backgroundCheckState;
        switch (backgroundCheckState){
            case NOT_CHECKING:
                stopImageProcessor();
                break;
            case CHECKING:
                HLGssVideoManager.getInstance().turnOffCamera();
                startImageProcessor();
                break;
            case BAD_BACKGROUND:
                stopImageProcessor();
                break;
        }
    }

    public void startImageProcessor() {
        Timber.d("andrsdk-83 startImageProcessor");
        // Each start creates a new thread because a Java thread can only be started once.
        imageProcessor = new ImageProcessor(this);
        imageProcessor.start();
    }

    public void stopImageProcessor() {
        Timber.d("andrsdk-83 stopImageProcessor: %s", imageProcessor);
        if(imageProcessor != null) imageProcessor.quit();
        // Counts are cleared so that the next check votes from zero.
        badImageCount = 0;
        goodImageCount = 0;
    }

    public void processImage(byte[] imageData, int width, int height, int imageFormat) {
        // Frames that arrive while the processor is busy are dropped before conversion, so at most
        // one frame is in flight.
        if(!imageProcessor.isProcessing()) {
            Bitmap bitmap = getBitmapFromData(imageData, width, height, imageFormat);
            imageProcessor.processImage(bitmap);
        }
    }

    public void onImageProcessed(boolean goodImage) {
        if(goodImage) goodImageCount++;
        else badImageCount++;

        // Decides on the tenth verdict: 6 good and 4 bad reports true, while a 5 to 5 tie reports
        // false because good must strictly outnumber bad.
        if(goodImageCount + badImageCount > 9) {
            imageProcessor.quit();
            if (goodImageCount > badImageCount) {
                backgroundCheckListener.onBackgroundCheckComplete(true);
            } else {
                backgroundCheckListener.onBackgroundCheckComplete(false);
            }
        } else Timber.d("andrsdk-83 oops");
    }

    public Bitmap getBitmapFromData(byte[] imageData, int width, int height, int imageFormat){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Rect area = new Rect(0, 0, width, height);
        Bitmap bitmap;
        if(imageFormat == ImageFormat.NV21){
            YuvImage yuvImage = new YuvImage(imageData, imageFormat, width, height, null);

            //We must decompress the JPEG into a bitmap
            yuvImage.compressToJpeg(area, 80, output);
            bitmap = BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size(), options);
        } else {
            throw new IllegalArgumentException("can only handle NV21 for now");
        }
        return bitmap;
    }
}
