/*
 * Draws up to two participant renderables through one shader pair onto a single plane that fills
 * the window, then draws telestrations on top. The shader pair is chosen from the input image
 * types of slots 0 and 1. The constructor runs reset, which selects the shaders and calls setup to
 * create the shader and the composer; update pulls the latest frames from the ring buffers; render
 * binds both renderables, draws the plane and unbinds them. When AR telestration is on, the local
 * role is receiver and the AR channel is video, render also composites the local participant's
 * textures into the AR ring's write buffer, at most once per mARFrameInterval milliseconds.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import timber.log.Timber;

/**
 * Rendering role that renders up to two participant renderables onto a single main plane,
 * with telestrations drawn on top
 */
public class RenderRoleCooperation extends RenderRole {

    /**
     * Created in setup through the shared ShaderManager and dropped in tearDown.
     */
    private Shader mShader = null;

    /**
     * Elapsed-realtime time of the last AR composite; 0 lets the next eligible frame composite at
     * once.
     */
    private long mARFrameTimestamp = 0;
    /**
     * 66 ms between composites, since 1000 / 66 ≈ 15 frames per second.
     */
    private long mARFrameInterval = 0;
    /**
     * Stays null below API level N, and every use of it also checks the API level.
     */
    private ARVideoTelestrationComposer mComposer;

    private DrawablePlane mMainPlane = new DrawablePlane("main",
            new RectF(0, 1, 1, 0));
    /**
     * Holds the window size the plane was last fitted to, and is null until the first render that
     * has a renderable.
     */
    private RectF mainRect;

    private String mShaderName;
    private int mVertexShader;
    private int mFragmentShader;

    /**
     * reset calls setup, which asks RenderModel for its shader manager, so that manager must
     * already exist when a role is constructed.
     */
    public RenderRoleCooperation(Renderable[] renderables) {
        super(renderables);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mComposer = new ARVideoTelestrationComposer();
        }
        reset(renderables);
        mARFrameTimestamp = 0;
        mARFrameInterval = 66; // 66 = 15fps
    }

    @Override
    public void reset(Renderable[] renderables) {
        mRenderables = renderables;
        // With both slots empty, the plane is drawn with the plain color vertex shader and the
        // black fragment shader.
        if (null == getRenderable(0) && null == getRenderable(1)) {
            mVertexShader = R.raw.color_vert;
            mFragmentShader = R.raw.black_frag;
        } else {
            // Set vertex and fragment shaders based on image types
            setShaders();
        }
        mARFrameTimestamp = 0;
        setup(false);
    }

    @Override
    public void setup(boolean clearBuffers) {
        if (clearBuffers) {
            blackout();
        }

        // The name and resource ids come from reset or setShaders, so reset must have run first.
        mShader = RenderModel.getInstance().getShaderManager().createShader(mShaderName, mVertexShader, mFragmentShader);
        if(mComposer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mComposer.setup();
        }
    }

    @Override
    public void tearDown() {
        mARFrameTimestamp = 0;
        mShader = null;

        if(mComposer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mComposer.tearDown();
        }
    }

    @Override
    public void update() {

        // Each present slot reads its newest frame from the ring buffer here, so render draws the
        // frame read in the last update.
        Renderable localRenderable = getRenderable(0);
        // TODO GSS we should perhaps do this inside each renderable
        if (localRenderable != null) {
            BufferManager.getInstance().readFromRing(localRenderable);
        }

        Renderable remoteRenderable = getRenderable(1);
        if (remoteRenderable != null) {
            BufferManager.getInstance().readFromRing(remoteRenderable);
        }
    }

    @Override
    public void render(Rect dimensions) {
        super.render(dimensions);

        final boolean isArTelestrationEnabled = HLGssVideoManager.getInstance().isArTelestrationEnabled();

        RenderModel.getInstance().getShaderManager().activateShader(mShader);
        if (null == getRenderable(0) && null == getRenderable(1)) {
            mMainPlane.render(mShader.program());
        } else {

            // The plane is fitted only when the window size changes; for example, rotating from
            // 1080x1920 to 1920x1080 rebuilds the rect once.
            if (mainRect == null ||
                    mainRect.width() != dimensions.width() ||
                    mainRect.height() != dimensions.height()) {

                // Resize vertex quad to fit window
                mainRect = new RectF(dimensions);
                mMainPlane.updatePosition(mainRect);
            }

            // Slot 1's shader locations start right after slot 0's; if slot 0 reports 3 locations,
            // slot 1 is enabled from index 3.
            int positionStartIdx = 0;
            if (getRenderable(0) != null) {
                getRenderable(0).enable(mShader, positionStartIdx, mainRect);
                positionStartIdx += getRenderable(0).getNumberOfLocations();
            }
            if (getRenderable(1) != null) {
                getRenderable(1).enable(mShader, positionStartIdx, mainRect);
            }

            mMainPlane.render(mShader.program());

            // Each renderable is disabled only after the plane draw that sampled it.
            if (getRenderable(0) != null) {
                mRenderables[0].disable(mShader);
            }
            if (getRenderable(1) != null) {
                mRenderables[1].disable(mShader);
            }
        }

        //render the telestrations on top of everything else
        TelestrationManager.getInstance().render(dimensions);

        //if the local user is a receiver or the video is frozen, render the AR telestrations.
        //Also, if receiver, not freezing and the AR channel is video, we need to composite
        // video and telestration into the AR ring buffer.
        if (isArTelestrationEnabled) {

            // AR telestrations are drawn for a receiver, or for any role while the video is
            // frozen.
            if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER || HLGssVideoManager.getInstance().isFrozen()) {
                TelestrationManager.getInstance().getTelestrationModel().renderARTelestrations(dimensions);
            }

            //
            // Copy to second render buffer for encoding and remote streaming.
            //
            if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER
                    && !HLGssVideoManager.getInstance().isFreezing()
                    && HLGssVideoManager.getInstance().getArChannel() == ARChannel.VIDEO
                    && mComposer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // Example: with the last composite at 1000 ms, a frame at 1050 ms returns here
                // because 50 < 66, while one at 1070 ms goes on and records 1070.
                long now = SystemClock.elapsedRealtime();
                if (now - mARFrameTimestamp < mARFrameInterval) {
                    return;
                }
                mARFrameTimestamp = now;

                Renderable r = null;
                // The timestamp has already advanced, so if there is no local participant or
                // renderable, this slot in the 15 fps schedule is skipped.
                StateParticipant participant = HLGssVideoManager.getInstance().getLocalParticipant();
                if (participant != null) {
                    r = RenderModel.getInstance().getRenderableManager().getRenderableFromParticipantId(participant.getParticipantId());
                }

                if (r != null) {

                    // A null write buffer means nothing is composited for this frame.
                    BufferHandle renderBuffer = BufferManager.getInstance().getArRing().getWriteBuffer();

                    if (renderBuffer != null) {
                        //composite final combined rgb back into currentBuffer
                        try {
                            r.getTextures();

                            ((java.nio.Buffer) renderBuffer.getBufferData()).position(0);
                            // The destination buffer's mirror flags are cleared before compositing
                            // into it.
                            renderBuffer.getBuffer().mirrorX = false;
                            renderBuffer.getBuffer().mirrorY = false;
                            mComposer.renderWithBuffer(r.getTextures(), renderBuffer.getBuffer());
                        } finally {
                            // Releasing in finally returns the write buffer to the ring even if
                            // the composite throws.
                            renderBuffer.release();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void blackout() {
        // Blacks out the buffers for both slots' image types; an empty slot supplies a null type.
        BufferManager.getInstance().blackoutBuffer(getImageType(0));
        BufferManager.getInstance().blackoutBuffer(getImageType(1));
    }


    /**
     * When exactly one slot is filled, its type alone picks a single-source pair. Mixed pairs
     * match in either slot order, and two I420 inputs get their own pair. Any other combination
     * only logs a warning and keeps the previous resource ids.
     */
    private void setShaders() {
        Buffer.ImageEnum imageType1 = getImageType(0);
        Buffer.ImageEnum imageType2 = getImageType(1);

        if (imageType1 == null && imageType2 != null) {
            switch (imageType2) {
                case ARGB:
                    mVertexShader = R.raw.single_argb_vert;
                    mFragmentShader = R.raw.single_argb_frag;
                    break;
                case NV21:
                    mVertexShader = R.raw.single_nv21_vert;
                    mFragmentShader = R.raw.single_nv21_frag;
                    break;
                case I420:
                    mVertexShader = R.raw.single_i420_vert;
                    mFragmentShader = R.raw.single_i420_frag;
                    break;
            }
        } else if (imageType1 != null && imageType2 == null) {
            switch (imageType1) {
                case ARGB:
                    mVertexShader = R.raw.single_argb_vert;
                    mFragmentShader = R.raw.single_argb_frag;
                    break;
                case NV21:
                    mVertexShader = R.raw.single_nv21_vert;
                    mFragmentShader = R.raw.single_nv21_frag;
                    break;
                case I420:
                    mVertexShader = R.raw.single_i420_vert;
                    mFragmentShader = R.raw.single_i420_frag;
                    break;
            }
        } else if ((imageType1 == Buffer.ImageEnum.NV21 && imageType2 == Buffer.ImageEnum.I420) ||
                (imageType2 == Buffer.ImageEnum.NV21 && imageType1 == Buffer.ImageEnum.I420)) {
            mVertexShader = R.raw.local_nv21_remote_i420_vert;
            mFragmentShader = R.raw.local_nv21_remote_i420_frag;
        } else if ((imageType1 == Buffer.ImageEnum.ARGB && imageType2 == Buffer.ImageEnum.I420) ||
                (imageType1 == Buffer.ImageEnum.I420 && imageType2 == Buffer.ImageEnum.ARGB)) {
            mVertexShader = R.raw.local_argb_remote_i420_vert;
            mFragmentShader = R.raw.local_argb_remote_i420_frag;
        } else if ((imageType1 == Buffer.ImageEnum.NV21 && imageType2 == Buffer.ImageEnum.ARGB) ||
                (imageType1 == Buffer.ImageEnum.ARGB && imageType2 == Buffer.ImageEnum.NV21)) {
            mVertexShader = R.raw.local_nv21_remote_argb_vert;
            mFragmentShader = R.raw.local_nv21_remote_argb_frag;
        } else if ((imageType1 == Buffer.ImageEnum.I420 && imageType2 == Buffer.ImageEnum.I420)) {
            mVertexShader = R.raw.remote_i420_remote_i420_vert;
            mFragmentShader = R.raw.remote_i420_remote_i420_frag;
        } else if (imageType1 == null && imageType2 == null) {
            mShaderName = "null";
        } else {
            Timber.w("unknown image types. Type1: %s type2: %s", imageType1, imageType2);
        }
        // The vertex resource id, written as text, becomes the name passed to createShader.
        mShaderName = String.valueOf(mVertexShader);

        Timber.d("shaderName: %s", mShaderName);
    }

    /**
     * Returns null for an empty or out-of-range slot, and setShaders treats that as the slot being
     * absent.
     */
    private Buffer.ImageEnum getImageType(int idx) {
        if (getRenderable(idx) != null) {
            return getRenderable(idx).getInputImageType();
        }
        return null;
    }

    private Renderable getRenderable(int idx) {
        // Indexes past the end give null, so an array of length 1 asked for index 1 (1 > 0)
        // reports that slot as empty.
        if (idx > mRenderables.length - 1) {
            return null;
        }

        return mRenderables[idx];
    }
}
