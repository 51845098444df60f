/*
 * Builds the two images of the camera control screen from frame rings: the left ring holds local
 * NV21 camera frames, and the right ring holds either ARGB photo frames or the receiver's I420
 * stream. Each update reads a frame from each ring using the last timestamp taken from it. It then
 * multiplies the right image over a scaled copy of the left one with a RenderScript blend,
 * center-cropping the left copy first when the right image is portrait. The left view shows the
 * right-ring image, or nothing when the receiver's camera is off outside photo mode, and the right
 * view shows the merged result.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;

import timber.log.Timber;

/**
 * Implementation of {@link LiveViewLayout} for the camera control screen with a
 * merged camera view.
 */
class GiverCameraControlLiveView extends LiveViewLayout {

    Bitmap mergedBitmap;
    Allocation inAllocation;
    Allocation outAllocation;
    Allocation allocationRgbOut;

    /**
     * @param leftContainerId id of the left container
     * @param rightContainerId id of the right container
     */
    public GiverCameraControlLiveView(int leftContainerId, int rightContainerId) {
        super(leftContainerId, rightContainerId);
    }

    @Override
    void setup(StateRenderData stateRenderData) {
        // Both branches use the NV21 ring on the left; only the right ring depends on photo mode,
        // and in stream mode it is looked up by the receiver's stream id.
        leftRing = BufferManager.getInstance().getNv21Ring();
        if(stateRenderData.isPhotoMode()){
            Timber.d("andrsdk-83 isPhotoMode true");
            isPhotoMode = true;
            rightRing = BufferManager.getInstance().getArgbRing();
        } else {
            isPhotoMode = false;
            String streamId = stateRenderData.getReceiver().getStreamId();
            rightRing = BufferManager.getInstance().getI420Ring(streamId);
        }

    }

    @Override
    void updateBitmaps() {
        // Both source bitmaps are refreshed before the merge, which reads rightBitmap and
        // leftBitmap.
        updateRightBitmap(rightRing);
        updateLeftBitmap(leftRing);
        updateMergedBitmap();
    }

    @Override
    void setImageBitmaps() {
        // Outside photo mode with the receiver's camera off, the left view is cleared instead of
        // keeping the last receiver frame.
        if(!HLGssVideoManager.getInstance().isParticipantCameraOn(HLGssVideoManager.getInstance().getReceiverId())
                && !isPhotoMode) {
            leftImageView.setImageBitmap(null);
        } else {
            leftImageView.setImageBitmap(rightBitmap);
        }
        rightImageView.setImageBitmap(mergedBitmap);
    }

    @Override
    void updateLeftBitmap(BufferRing ring) {
        if(ring == null) return;
        BufferHandle bh = ring.getReadBuffer(timestampLeft);
        // The timestamp advances and the handle is released only when an NV21 buffer was
        // converted.
        if(bh != null && bh.getBuffer().getImageType().equals(Buffer.ImageEnum.NV21)) {
            leftBitmap = getBitmapFromNv21(bh, leftBitmap);
            timestampLeft = bh.getBuffer().getTimeStamp();
            bh.release();
        }
    }

    @Override
    void updateRightBitmap(BufferRing ring) {
        if(ring == null) return;
        BufferHandle bh = ring.getReadBuffer(timestampRight);
        if(bh == null) return;
        // ARGB buffers are not decoded; the bitmap comes from HLGssVideoManager's give-help bitmap
        // instead. Other image types leave rightBitmap unchanged but still advance the timestamp
        // and release the handle.
        switch (bh.getBuffer().getImageType()){
            case ARGB:
                rightBitmap = HLGssVideoManager.getInstance().getGiveHelpBitmap();
                break;
            case I420:
                rightBitmap = getBitmapFromI420(bh);
                break;
        }
        timestampRight = bh.getBuffer().getTimeStamp();
        bh.release();
    }

    void updateMergedBitmap() {
        // Falls back to the plain local frame whenever either source is missing or, outside photo
        // mode, the receiver's camera is off.
        if(rightBitmap != null && leftBitmap != null) {
            if(isPhotoMode || HLGssVideoManager.getInstance().isParticipantCameraOn(HLGssVideoManager.getInstance().getReceiverId())){
                // For a portrait remote frame the local frame is first cropped to the same aspect
                // ratio so scaling does not stretch it; a landscape remote frame is scaled
                // directly.
                boolean needCrop = rightBitmap.getWidth() < rightBitmap.getHeight();
                Bitmap leftBitmapScaled;
                if (needCrop) {
                    leftBitmapScaled = getCroppedBitmap(rightBitmap, leftBitmap);
                    leftBitmapScaled = Bitmap.createScaledBitmap(leftBitmapScaled, rightBitmap.getWidth(), rightBitmap.getHeight(), true);
                } else {
                    leftBitmapScaled = Bitmap.createScaledBitmap(leftBitmap, rightBitmap.getWidth(), rightBitmap.getHeight(), true);
                }
                mergedBitmap = getMergedBitmap(mergeScript, rightBitmap, leftBitmapScaled);
            } else {
                mergedBitmap = leftBitmap;
            }
        } else {
            mergedBitmap = leftBitmap;
        }
    }

    private Bitmap getCroppedBitmap(Bitmap refBitmap, Bitmap toBeCropped){
        // Takes a centered full-height strip with the reference's aspect ratio: for a 480x640
        // reference and a 640x480 frame, widthToBe = 0.75 × 480 = 360 and x = 320 − 180 = 140,
        // giving a 360x480 strip.
        int widthToBe = (int) (((float)refBitmap.getWidth() / (float) refBitmap.getHeight()) * toBeCropped.getHeight());
        return Bitmap.createBitmap(toBeCropped, (toBeCropped.getWidth() / 2) - (widthToBe / 2), 0, widthToBe, toBeCropped.getHeight());
    }

    //rightBitmap and leftBitmap should be of same dimensions
    private Bitmap getMergedBitmap(RenderScript rs, Bitmap rightBitmap, Bitmap leftBitmap) {

        // Allocations are rebuilt only when they are missing or when either bitmap's size differs
        // from the cached sizes; otherwise the existing ones are refilled with copyFrom.
        if (inAllocation == null || outAllocation == null ||
                remoteWidth != rightBitmap.getWidth() || remoteHeight != rightBitmap.getHeight() ||
                localWidth != leftBitmap.getWidth() || localHeight != leftBitmap.getHeight()) {
            Timber.d("andrsdk-84 creating new allocations");
            remoteWidth = rightBitmap.getWidth(); remoteHeight = rightBitmap.getHeight();
            localWidth = leftBitmap.getWidth(); localHeight = leftBitmap.getHeight();
            inAllocation = Allocation.createFromBitmap(rs, rightBitmap);
            outAllocation = Allocation.createFromBitmap(rs, leftBitmap);

        } else {
            inAllocation.copyFrom(rightBitmap);
            outAllocation.copyFrom(leftBitmap);
        }
        // forEachMultiply writes the product of both inputs into outAllocation, which is then
        // copied into a new bitmap with the right bitmap's size and config.
        scriptIntrinsicBlend.forEachMultiply(inAllocation, outAllocation);

        Bitmap mergedBitmap = Bitmap.createBitmap(rightBitmap.getWidth(), rightBitmap.getHeight(), rightBitmap.getConfig());
        outAllocation.copyTo(mergedBitmap);

        return mergedBitmap;
    }
}
