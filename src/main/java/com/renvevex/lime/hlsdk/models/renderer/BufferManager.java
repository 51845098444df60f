/*
 * Sends video frames into BufferRings through one process-wide instance: an NV21 ring for local
 * camera frames, an ARGB ring for bitmaps, an AR ring, and one I420 ring per remote stream id.
 * Each writer gets a write handle, sets the dimensions and image type, copies the pixels from
 * position zero, and releases the handle. If no write buffer is free, the frame is dropped.
 * Readers get a handle only when the ring holds a frame newer than the renderable's timestamp.
 * They pass it on when the image types match and forward AR metadata for the local participant's
 * stream. The blackout methods write fixed 128x128 black frames.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import com.opentok.android.BaseVideoRenderer;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class BufferManager {
    // Members ------------------------------------------------------------------------------------
    private BufferRing mNv21Ring = new BufferRing(3, "local");
    /**
     * Keyed by stream id and filled only through addRemoteBuffer, so lookups for an unknown or
     * removed stream give null and every caller checks for that.
     */
    private Map<String, BufferRing> mRemoteRings = new HashMap<>();
    /**
     * Only two buffers, so getWriteBuffer skips the current one and has a single candidate; while
     * a reader holds that one locked, ARGB writes return null and are dropped.
     */
    private BufferRing mArgbRing = new BufferRing(2, "argb");
    /**
     * Exposed only through getArRing; no method here writes to or reads from it.
     */
    private BufferRing mArRing = new BufferRing(3, "ar");

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static BufferManager mInstance = null;


    // CONSTRUCTOR --------------------------------------------------------------------------------
    private BufferManager() { }

    // Instance -----------------------------------------------------------------------------------
    static public synchronized BufferManager getInstance() {
        if (null == mInstance) {
            mInstance = new BufferManager();
        }
        return mInstance;
    }

    // CORE --------------------------------------------------------------------------------------

    public BufferRing getNv21Ring() {
        return mNv21Ring;
    }

    public BufferRing getArRing() {
        return mArRing;
    }

    public BufferRing getI420Ring(String id) {
        return mRemoteRings.get(id);
    }

    public BufferRing getArgbRing() {
        return mArgbRing;
    }

    /**
     * put replaces any ring already stored for the same id, which drops its buffers and its last
     * frame.
     */
    public void addRemoteBuffer(String streamId) {
        mRemoteRings.put(streamId,
                new BufferRing(3,
                        "remote:" + streamId));
    }

    public void removeRemoteBuffer(String streamId) {
        mRemoteRings.remove(streamId);
    }

    /**
     * Without a ring for the stream or a free write buffer, the frame is skipped but still
     * recycled below.
     */
    public void writeI420ToRing(String streamId, BaseVideoRenderer.Frame frame) {
        BufferRing br = mRemoteRings.get(streamId);
        if (null != br) {
            BufferHandle bh = br.getWriteBuffer();
            if (null != bh) {
                bh.getBuffer().setDimensions(frame.getWidth(), frame.getHeight(),
                        Buffer.ImageEnum.I420);
                ByteBuffer data = bh.getBufferData();
                data.position(0);
                ByteBuffer source = frame.getBuffer();
                // clear() sets the source position to 0 and its limit to its capacity, so put
                // copies the whole backing buffer; the target buffer must have that many bytes
                // remaining.
                source.clear();
                source.position();
                data.put(source);
                // Rewind after the copy so a reader of this buffer starts at the first byte.
                data.position(0);
                bh.release();
            }
        }
        // Recycled in every case, after any copy into the ring is complete.
        frame.recycle();
    }

    /**
     * Rejects any format other than YUV_420_888 with IllegalArgumentException before it takes a
     * handle. Only layouts that PictureManager reports as NV21 or I420 are copied.
     */
    public void writeYUV420ImageToLocalRing(Image image, ARMetaData arMetaData, boolean mirrorX, boolean mirrorY) {
        BufferRing br = mNv21Ring;
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            BufferHandle bh = br.getWriteBuffer();
            if (null != bh) {
                int width = image.getWidth();
                int height = image.getHeight();
                Buffer.ImageEnum imageFormat = PictureManager.getInstance().getYUV420ImageFormat(image);
                switch (imageFormat) {
                    case NV21:
                    case I420:
                        // Both source layouts are tagged NV21, which is the type readFromRing and
                        // updateRenderable expect for this ring.
                        bh.getBuffer().setDimensions(width, height, Buffer.ImageEnum.NV21);
                        ByteBuffer data = bh.getBufferData();
                        data.position(0);
                        PictureManager.getInstance().copyYUV420ImageToBuffer(image, data);
                        bh.getBuffer().mirrorX = mirrorX;
                        bh.getBuffer().mirrorY = mirrorY;
                        bh.getBuffer().arMetaData = arMetaData;
                        break;
                    default:
                        Timber.w("Unsupported image format");
                        break;
                }
                // Released on both switch branches, so an unsupported layout never leaves the slot
                // locked; in that case the buffer keeps its earlier contents.
                bh.release();
            }

        } else throw new IllegalArgumentException("image format is not YUV420");
    }


    public void writeNV21ToRing(byte[] yuv, int width, int height, int orientation,
                                int isMirrored) {
        // True only for isMirrored == 1 together with the FACE_TO_FACE local role; any other
        // value, such as 2, counts as not mirrored.
        final boolean MIRROR = (1 == isMirrored
                && RoleType.FACE_TO_FACE == HLGssVideoManager.getInstance().getLocalRoleType());
        BufferHandle bh = mNv21Ring.getWriteBuffer();
        if (null != bh) {
            bh.getBuffer().setDimensions(width, height, Buffer.ImageEnum.NV21);
            ByteBuffer data = bh.getBufferData();
            data.position(0);
            data.put(yuv);
            data.position(0);
            bh.getBuffer().mirrorX = true;
            bh.getBuffer().mirrorY = false;
            // Sets both mirror flags from the orientation. For example, orientation 0 with MIRROR
            // true gives mirrorX true and mirrorY true, and orientation 90 with MIRROR false gives
            // mirrorX false and mirrorY true.
            correctOrientation(bh.getBuffer(), orientation, MIRROR);
            // Buffers are reused, so this clears metadata left by an earlier camera write to the
            // same slot; otherwise updateARMatrix could forward it.
            bh.getBuffer().arMetaData = null;
            bh.release();
        }
    }


    public void writeARGBToRing(Bitmap argb, int orientation) {
        int width = argb.getWidth();
        int height = argb.getHeight();
        BufferHandle bh = mArgbRing.getWriteBuffer();
        if (null != bh) {
            bh.getBuffer().setDimensions(width, height, Buffer.ImageEnum.ARGB);
            bh.getBuffer().mirrorX = true;
            bh.getBuffer().mirrorY = false;
            ByteBuffer bytes = bh.getBufferData();
            IntBuffer asInt = bytes.asIntBuffer();
            // One int per pixel; getPixels fills it row by row with stride width, and the int view
            // writes each int as four bytes in the byte buffer's order.
            int[] array = new int[width * height];
            argb.getPixels(array, 0, width, 0, 0, width, height);
            asInt.put(array);
            bytes.rewind();
            bh.release();
        }
    }

    /**
     * Picks the ring from the renderable's input type. A missing remote ring, a type with no case,
     * or no newer frame leaves bh null, and updateRenderable then does nothing.
     */
    public void readFromRing(Renderable r) {
        BufferHandle bh = null;
        switch (r.getInputImageType()) {
            case NV21:
                bh = mNv21Ring.getReadBuffer(r.getTimeStamp());
                break;
            case I420:
                BufferRing br = mRemoteRings.get(r.getStreamId());
                if (null != br) {
                    bh = br.getReadBuffer(r.getTimeStamp());
                }
                break;
            case ARGB:
                bh = mArgbRing.getReadBuffer(r.getTimeStamp());

        }
        updateRenderable(r, bh);
    }

    /**
     * Reads the ring for the given stream id, but the AR check in updateRenderable uses
     * r.getStreamId().
     */
    public void updateRemoteRenderable(String streamID, Renderable r) {
        BufferRing br = mRemoteRings.get(streamID);
        if (null != br && null != r) {
            BufferHandle bh = br.getReadBuffer(r.getTimeStamp());
            updateRenderable(r, bh);
        }
    }

    /**
     * Takes the buffer's timestamp even when the image types differ, so a mismatched frame is
     * skipped and not read again. For example, with the ring at 200 and r at 150, the delta is
     * negative, the handle is returned and r moves to 200. Later reads give null until a newer
     * frame is written. The handle is always released here.
     */
    private void updateRenderable(Renderable r, BufferHandle bh) {
        if (null != bh && null != r) {
            if (bh.getBuffer().getImageType() == r.getInputImageType()) {
                r.updateWithHandle(bh);
            }
            r.setTimeStamp(bh.getBuffer().getTimeStamp());
            updateARMatrix(r.getStreamId(), bh.getBuffer());
            bh.release();
        }
    }

    /**
     * Forwards metadata only when AR telestration is on, the local role is RECEIVER, and streamId
     * equals the local participant's OpenTok stream id. Null metadata leaves the value already set
     * in the manager unchanged.
     */
    private void updateARMatrix(String streamId, Buffer buffer) {
        if (null != buffer && null != streamId) {
            HLGssVideoManager hlGssVM = HLGssVideoManager.getInstance();
            if (!hlGssVM.isArTelestrationEnabled()) {
                return;
            }
            RoleType role = hlGssVM.getLocalRoleType();
            if (role != RoleType.RECEIVER) {
                return;
            }
            StateParticipant local = hlGssVM.getLocalParticipant();
            if (null == local) {
                return;
            }
            String dealerStreamId = local.getOpenTokStreamId();
            if (null != dealerStreamId && dealerStreamId.equals(streamId)) {
                if (null == buffer.arMetaData) {
                    return;
                }
                hlGssVM.setArMetaData(buffer.arMetaData);
            }
        }
    }

    // Blackout  -----------------------------------------------------------------------------
    private final int BLACKOUT_WIDTH = 128;
    private final int BLACKOUT_HEIGHT = 128;

    /**
     * Only NV21 and ARGB have cases; other types build the array but get no handle, so nothing is
     * written.
     */
    public void blackoutBuffer(Buffer.ImageEnum type) {
        if (null == type) {
            Timber.w("blackoutBuffer with null imageType");
            return;
        }

        // ARGB takes 128*128*4 = 65536 bytes; the YUV array takes 128*128*3/2 = 24576 bytes.
        byte[] data = type.equals(Buffer.ImageEnum.ARGB) ? getArgbBlackByteArray() : getYuvBlackByteArray();

        BufferHandle handle = null;
        switch (type) {
            case NV21:
                handle = mNv21Ring.getWriteBuffer();
                break;
            case ARGB:
                handle = mArgbRing.getWriteBuffer();
                break;
        }
        if (null != handle) {
            handle.getBuffer().setDimensions(BLACKOUT_WIDTH, BLACKOUT_HEIGHT, type);
            ByteBuffer byteBuf = handle.getBufferData();
            byteBuf.position(0);
            byteBuf.put(data);
            byteBuf.rewind();
            handle.release();
        }
    }

    /**
     * One shared array is written into every remote ring as I420; rings with no free write buffer
     * are skipped.
     */
    public void blackoutRemoteBuffers() {
        byte[] data = getYuvBlackByteArray();
        for (BufferRing br : mRemoteRings.values()) {
            BufferHandle handle = br.getWriteBuffer();
            if (null != handle) {
                handle.getBuffer().setDimensions(BLACKOUT_WIDTH, BLACKOUT_HEIGHT, Buffer.ImageEnum.I420);
                ByteBuffer byteBuf = handle.getBufferData();
                byteBuf.position(0);
                byteBuf.put(data);
                byteBuf.rewind();
                handle.release();
            }
        }
    }

    /**
     * Puts width*height luma bytes first, then the chroma bytes at 0x80. For 128x128, frameSize is
     * 16384, numBytes is 24576, and indices 16384 to 24575 hold chroma. The same bytes suit NV21
     * and I420 because every chroma byte is equal.
     */
    public byte[] getYuvBlackByteArray(int width, int height) {
        final byte Y = 0;
        final byte U_V = -128; // -128 ~ 0x80
        int frameSize = width * height;
        // Multiplies before dividing, so odd sizes round down; for example, 3x3 gives 27/2 = 13.
        int numBytes = frameSize * 3 / 2;

        byte[] buffer = new byte[numBytes];

        // set y value to 0
        Arrays.fill(buffer, 0, frameSize, Y);

        // set u & v value (neutral chroma ~ u & v value = 128)
        for (int i = frameSize; i < numBytes; i++) {
            buffer[i] = U_V;
        }
        return buffer;
    }

    private byte[] getArgbBlackByteArray() {
        final byte B = 0;
        // The size is a literal that matches BLACKOUT_WIDTH and BLACKOUT_HEIGHT; it does not read
        // those fields.
        byte[] buffer = new byte[128 * 128 * 4];
        Arrays.fill(buffer, B);
        return buffer;
    }

    private byte[] getYuvBlackByteArray() {
        return getYuvBlackByteArray(128, 128);
    }

    // Helpers ------------------------------------------------------------------------------------
    private void correctOrientation(Buffer buffer, int orientation, boolean isMirrored) {
        if (0 == orientation) {
            buffer.mirrorX = true;
            buffer.mirrorY = isMirrored;
        } else {
            buffer.mirrorX = false;
            buffer.mirrorY = !isMirrored;
        }
    }
}
