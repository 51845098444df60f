/*
 * Lays out and draws one video call frame with OpenGL: one or two remote I420 video panels plus a
 * local NV21 preview inset in the bottom-right corner with a rounded white border behind it.
 * reset() sorts the renderables into local, left and right slots using the participant list from
 * HLGssVideoManager. It then builds the remote planes and calls setup(), which creates the shaders
 * and reads the preview size resources. Each frame, update() pulls the newest buffers into the
 * renderables, and render() draws the remote panels first, then the border, then the preview.
 * Layout rectangles are cached and rebuilt only when the viewport changes or new planes were just
 * created.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.List;

import timber.log.Timber;

public class RenderRoleHeadsUp3 extends RenderRole {

    /**
     * The local slot takes the NV21 renderable, and the two remote slots take I420 renderables;
     * any slot left null is drawn black by renderPanel.
     */
    private Renderable mLocalRenderable;
    private Renderable mRemoteRenderableLeft;
    private Renderable mRemoteRenderableRight;

    private Shader mRemoteShaderLeft;
    private Shader mRemoteShaderRight;
    private Shader mPreviewShader;
    private Shader mPreviewBackgroundShader;
    private Shader mBlackShader;

    /**
     * The width and height are fractions of the viewport, while the offset and border are pixels;
     * all four are filled in by setup().
     */
    private float   mPreviewWidth   = 0.0f;
    private float   mPreviewHeight  = 0.0f;
    private int     mPreviewOffset  = 0;
    private int     mPreviewBorder  = 0;

    /**
     * This is true when the call has more than two participants, which selects the two-panel
     * layout and makes the right plane and shader get created.
     */
    private boolean is3pc = false;

    /**
     * While this is set, render() rebuilds every cached rectangle on the next frame; it is cleared
     * only after the preview rectangle, which is the last one, has been rebuilt.
     */
    boolean newPlanesCreated = false;

    private DrawablePlane mPreviewPlane;

    private DrawablePlane mRemotePlaneLeft;
    private DrawablePlane mRemotePlaneRight;

    private DrawableRoundedRectangle mPreviewBackground;

    /**
     * These are the last rectangles pushed to each plane, kept so that updatePosition runs only
     * when the viewport-derived geometry changes.
     */
    private RectF previewRect;
    private RectF leftRect;
    private RectF rightRect;
    private RectF borderRectF;
    private RectF singleRemoteRect;


    public RenderRoleHeadsUp3(Renderable[] renderables) {
        super(renderables);
        mPreviewPlane           = new DrawablePlane("preview", new RectF(0f, 1f, 1f, 0f));
        mPreviewBackground      = new DrawableRoundedRectangle("background", new RectF(0f, 100f, 100f, 0f), 25);

        // reset() needs the preview plane and background to exist already, because it goes on to
        // call setup() and the render path uses them.
        reset(renderables);
    }

    @Override
    public void reset(Renderable[] renderables) {
        this.mRenderables = renderables;
        mLocalRenderable = null;
        mRemoteRenderableLeft  = null;
        mRemoteRenderableRight  = null;
        mRemotePlaneLeft = null;
        mRemotePlaneRight = null;
        mRemoteShaderLeft = null;
        // The participant count decides the layout, and a participant's position in this list
        // decides which side its stream goes to.
        List<StateParticipant> participants = HLGssVideoManager.getInstance().getParticipants();
        is3pc = participants.size() > 2;

        //find the index of the local participant
        int localParticipantIndex = 2;
        // If the local participant is not in the list, localParticipantIndex stays at 2.
        for (int i = 0; i < participants.size(); i++) {
            if (TextUtils.equals(participants.get(i).getParticipantId(), HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId())) {
                localParticipantIndex = i;
                break;
            }
        }

        for (Renderable r : mRenderables) {
            switch (r.getInputImageType()) {
                case NV21:
                    mLocalRenderable = r;
                    break;
                case I420:
                    // In the three-party case, an index of 0 goes left and an index of 1 goes left
                    // only when the local participant is at index 0; every other index goes right.
                    // For [local, A, B], A is index 1 with local at 0 and goes left, and B goes
                    // right. For [A, B, local], A goes left and B (index 1, local at 2) goes
                    // right.
                    if (is3pc) {
                        int rIndex = 0;
                        // The last matching stream id wins because there is no break; a stream
                        // that matches no participant keeps rIndex 0 and goes left.
                        for (int i = 0; i < participants.size(); i++) {
                            if (TextUtils.equals(participants.get(i).getOpenTokStreamId(), r.getStreamId())) {
                                rIndex = i;
                            }
                        }

                        //a remote participant goes on the right unless it is at index 0,
                        //or at index 1 with the local participant after it.
                        if (rIndex != 0 && (rIndex != 1 || localParticipantIndex >= rIndex)) {
                            mRemoteRenderableRight = r;
                        } else {
                            mRemoteRenderableLeft = r;
                        }
                    } else {
                        // With two or fewer participants, every I420 renderable lands in the left
                        // slot, so only the last one seen is kept.
                        mRemoteRenderableLeft = r;
                    }
                    break;
            }
        }

        // The planes are built before setup() because setup() creates the right shader only when
        // is3pc is set, which matches the right plane created here.
        createRemotePlanes();
        setup(false);
    }

    @Override
    public void setup(boolean needsPlaneCreate) {
        // When setup() is called with true, the local and remote buffers are blacked out before
        // the shaders are rebuilt.
        if (needsPlaneCreate) {
            blackout();
        }

        ShaderManager shaderManager = RenderModel.getInstance().getShaderManager();
        createRemoteShaders();
        mBlackShader = shaderManager.createShader("black", R.raw.color_vert, R.raw.black_frag);
        mPreviewShader = shaderManager.createShader("localOnly", R.raw.single_nv21_vert, R.raw.single_nv21_frag);
        mPreviewBackgroundShader = shaderManager.createShader("white", R.raw.color_vert, R.raw.white_frag);

        Resources resources = HLGssVideoManager.getInstance().getContext().getResources();
        TypedValue v = new TypedValue();
        // With resolveRefs set to true, the ratio resources are read as raw floats through
        // TypedValue rather than as dimensions.
        resources.getValue(R.dimen.preview_window_width_ratio, v, true);
        mPreviewWidth = v.getFloat();
        resources.getValue(R.dimen.preview_window_height_ratio, v, true);
        mPreviewHeight = v.getFloat();
        mPreviewOffset  = resources.getDimensionPixelOffset(R.dimen.preview_window_offset);
        mPreviewBorder  = resources.getDimensionPixelOffset(R.dimen.preview_window_border);
    }

    @Override
    public void tearDown() {
        mRemoteShaderLeft = null;
        mRemoteShaderRight = null;
        mPreviewShader = null;
        mPreviewBackgroundShader = null;
    }

    @Override
    public void update() {
        for (Renderable r : mRenderables) {
            BufferManager.getInstance().readFromRing(r);
        }

    }

    @Override
    public void render(Rect viewport) {
        super.render(viewport);

        ShaderManager shaderManager = RenderModel.getInstance().getShaderManager();

        // The preview size truncates to whole pixels; for example, ratios of 0.25 on a 1080x1920
        // viewport give a 270x480 preview.
        int previewWidth = (int)(mPreviewWidth * viewport.width());
        int previewHeight = (int)(mPreviewHeight * viewport.height());

        if (is3pc) {
            //left panel
            if (leftRect == null || leftRect.width() != viewport.width() / 2f || leftRect.height() != (viewport.height() - previewHeight + previewHeight / 3f) || newPlanesCreated)
            {
                // Each panel is half the width and loses two-thirds of the preview height at the
                // bottom; with a 1920 height and a 480 preview, that is 1920 - 480 + 160 = 1600.
                leftRect = new RectF(0, 0, viewport.width() / 2f, viewport.height() - previewHeight + previewHeight / 3f);
                mRemotePlaneLeft.updatePosition(leftRect);
            }
            renderPanel(leftRect, mRemoteShaderLeft, mRemotePlaneLeft, mRemoteRenderableLeft);

            //right panel
            if (rightRect == null || rightRect.left != viewport.width() / 2f || rightRect.height() != (viewport.height() - previewHeight + previewHeight / 3f) || newPlanesCreated)
            {
                // The right panel starts at the horizontal midpoint, so it is rebuilt when its
                // left edge or its height no longer matches the viewport.
                rightRect = new RectF(viewport.width() / 2f, 0, viewport.width(), viewport.height() - previewHeight + previewHeight/3f);
                mRemotePlaneRight.updatePosition(rightRect);
            }
            renderPanel(rightRect, mRemoteShaderRight, mRemotePlaneRight, mRemoteRenderableRight);
        } else {
            //single participant, take up the whole view
            if (singleRemoteRect == null || singleRemoteRect.width() != viewport.width() || singleRemoteRect.height() != viewport.height() || newPlanesCreated) {
                Timber.d("andrsdk-84 new remote rect");
                // With a single remote, the left plane covers the whole viewport.
                singleRemoteRect = new RectF(0, 0, viewport.width(), viewport.height());
                mRemotePlaneLeft.updatePosition(singleRemoteRect);
            }
            renderPanel(singleRemoteRect, mRemoteShaderLeft, mRemotePlaneLeft, mRemoteRenderableLeft);
        }

        // The white border is drawn after the remote panels and before the preview, so it sits on
        // top of the video and behind the inset.
        shaderManager.activateShader(mPreviewBackgroundShader);

        if (borderRectF == null || borderRectF.left != (viewport.width() - previewWidth - mPreviewOffset - mPreviewBorder) || borderRectF.top != (viewport.height() - previewHeight - mPreviewOffset - mPreviewBorder) || newPlanesCreated)
        {
            // The border extends mPreviewBorder pixels past each side of the preview. With a
            // 1080x1920 viewport, a 270x480 preview, offset 16 and border 4, this gives (790,
            // 1420, 1068, 1908), while the preview is (794, 1424, 1064, 1904).
            borderRectF = new RectF(viewport.width() - previewWidth - mPreviewOffset - mPreviewBorder,
                    viewport.height() - previewHeight - mPreviewOffset  - mPreviewBorder,
                    viewport.width() - mPreviewOffset + mPreviewBorder,
                    viewport.height() - mPreviewOffset  + mPreviewBorder);
            mPreviewBackground.updatePosition(borderRectF,8);
        }

        mPreviewBackground.render(mPreviewBackgroundShader.program());

        if (previewRect == null || previewRect.left != (viewport.width() - previewWidth - mPreviewOffset) || previewRect.top != (viewport.height() - previewHeight - mPreviewOffset) || newPlanesCreated)
        {
            previewRect = new RectF(viewport.width() - previewWidth - mPreviewOffset,
                    viewport.height() - previewHeight - mPreviewOffset,
                    viewport.width() - mPreviewOffset,
                    viewport.height() - mPreviewOffset);
            mPreviewPlane.updatePosition(previewRect);
            // The flag is cleared here, at the end, so that every rectangle above has already been
            // refreshed during a frame that follows plane creation.
            newPlanesCreated = false;
        }
        // The preview is drawn last, so it appears over the remote panels and the border.
        renderPanel(previewRect, mPreviewShader, mPreviewPlane, mLocalRenderable);
    }

    private void renderPanel(RectF rect, Shader shader, DrawablePlane plane, Renderable r) {
        ShaderManager shaderManager = RenderModel.getInstance().getShaderManager();
        // The black shader is used when the slot is empty, when the renderable's height is 8, or
        // when its timestamp is still negative; renderables start with a timestamp of -1 until one
        // is set.
        if (!shouldDrawBlack(r)) {
            shaderManager.activateShader(shader);

            // The renderable binds its textures starting at texture unit 0, and its attributes are
            // disabled again once the plane has been drawn.
            r.enable(shader, 0, rect);
            plane.render(shader.program());
            r.disable(shader);
        } else {
            shaderManager.activateShader(mBlackShader);
            plane.render(mBlackShader.program());
        }

   }

    @Override
    public void blackout() {
        BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.NV21);
        BufferManager.getInstance().blackoutRemoteBuffers();
    }

    private void createRemotePlanes() {
        Timber.d("andrsdk-84 createRemotePlanes");
        // Every call makes fresh planes and sets newPlanesCreated so that render() pushes
        // positions to them; the right plane is only made in the three-party case.
        mRemotePlaneLeft = new DrawablePlane("main_left", new RectF(0f, 1f, 1f, 0f));
        if (is3pc) {
            mRemotePlaneRight = new DrawablePlane("main_right", new RectF(0f, 1f, 1f, 0f));
        }
        newPlanesCreated = true;
    }

    private void createRemoteShaders() {
        // The left and right remote panels each get their own I420 shader instance, created under
        // a different name.
        mRemoteShaderLeft = RenderModel.getInstance().getShaderManager().createShader("remote_only_left", R.raw.single_i420_vert, R.raw.single_i420_frag);
        if (is3pc) {
            mRemoteShaderRight = RenderModel.getInstance().getShaderManager().createShader("remote_only_right", R.raw.single_i420_vert, R.raw.single_i420_frag);
        }
    }

    private boolean shouldDrawBlack(Renderable r) {
        return r == null || r.mHeight == 8 || r.getTimeStamp() < 0;
    }

}
