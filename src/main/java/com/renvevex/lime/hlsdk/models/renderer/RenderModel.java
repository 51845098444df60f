/*
 * Owns a single shared renderer state, namely a shader manager, a renderable manager and two
 * render roles kept in a map under fixed keys, and forwards per-frame work to whichever role
 * matches the current session role. setup or resume must run before update or render, because they
 * build the managers and only then create the roles from the renderables that the renderable
 * manager holds. pause and tearDown release the roles first and then the managers. Changes to the
 * role or to the renderables only raise mRoleHasChanged, so the actual role reset happens in the
 * next update call.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class RenderModel {

    private static final String RENDER_ROLE_HEADS_UP = "headsUp";
    private static final String RENDER_ROLE_COOPERATION = "cooperation";

    /**
     * Created lazily on the first getInstance call; the synchronized accessor keeps two threads
     * from each creating one.
     */
    private static RenderModel mInstance = null;
    private Buffer.ImageEnum mLocalImageType = Buffer.ImageEnum.NV21;
    private Buffer.ImageEnum mRemoteImageType = Buffer.ImageEnum.I420;
    private ShaderManager mShaderManager = null;
    private RenderableManager mRenderableManager = null;

    //
    // Rendering role chain
    //
    private HashMap<String, RenderRole> mRoles = new HashMap<String, RenderRole>();
    /**
     * FACE_TO_FACE is not one of the cooperation cases in getRole, so the heads-up role is used
     * until setRole is called.
     */
    private RoleType mCurrentRole = RoleType.FACE_TO_FACE;
    /**
     * Raised by setRole, updateRenderables and resume, and cleared only by update once the role
     * has been reset with the current renderables.
     */
    private boolean mRoleHasChanged;

    private String mShaderName;
    private int mVertexShader;
    private int mFragmentShader;
    private Renderable[] mRenderables;

    public static synchronized RenderModel getInstance() {
        if (null == mInstance) {
            mInstance = new RenderModel();
        }
        return mInstance;
    }

    /**
     * The renderable manager has to exist before _createRoles, because both roles are built from
     * its renderables; passing true makes role setup black out the image buffers.
     */
    public void setup() {
        Timber.v("setup");
        mShaderManager = new ShaderManager();
        mShaderManager.setup();

        mRenderableManager = new RenderableManager();
        mRenderableManager.setup(HLGssVideoManager.getInstance().getStateRenderData());

        TextureManager.getInstance().setup();
        TelestrationManager.getInstance().setup();

        //
        // Rendering roles setup
        //
        _createRoles(true);
    }

    public void tearDown() {
        Timber.v("tearDown");


        // Roles are torn down before the managers, so none of them is left holding renderables or
        // shaders that have already been released.
        for (Map.Entry<String, RenderRole> entry : mRoles.entrySet()) {
            entry.getValue().tearDown();
        }
        mRoles.clear();

        if (mRenderableManager != null) {
            mRenderableManager.tearDown();
        }
        mRenderableManager = null;

        TextureManager.getInstance().tearDown();
        TelestrationManager.getInstance().tearDown();

        if (mShaderManager != null) {
            mShaderManager.tearDown();
        }
        mShaderManager = null;
    }

    /**
     * Rebuilds the same pieces as setup, but passes false so the image buffers are not blacked
     * out, and resumes telestration instead of setting it up again.
     */
    public void resume() {
        Timber.v("resume");
        mShaderManager = new ShaderManager();
        mShaderManager.setup();

        mRenderableManager = new RenderableManager();
        mRenderableManager.setup(HLGssVideoManager.getInstance().getStateRenderData());

        TextureManager.getInstance().setup();
        TelestrationManager.getInstance().resume();

        //
        // Rendering roles setup
        //
        _createRoles(false);

        // Forces the next update to reset the active role with the freshly built renderables.
        mRoleHasChanged = true;

    }

    /**
     * Matches tearDown step for step, except that telestration is paused rather than torn down, so
     * resume can continue it.
     */
    public void pause() {
        Timber.v("pause");

        for (Map.Entry<String, RenderRole> entry : mRoles.entrySet()) {
            entry.getValue().tearDown();
        }
        mRoles.clear();

        if (mRenderableManager != null) {
            mRenderableManager.tearDown();
        }
        mRenderableManager = null;

        TextureManager.getInstance().tearDown();
        TelestrationManager.getInstance().pause();

        if (mShaderManager != null) {
            mShaderManager.tearDown();
        }
        mShaderManager = null;
    }

    public void update() {
        RenderRole role = getRole(mCurrentRole);

        // When the renderable manager is null, as it is between pause and resume, the flag stays
        // raised, so the reset still happens on the first update after resume.
        if (mRoleHasChanged && role != null && mRenderableManager != null) {
            role.reset(mRenderableManager.getRenderables());
            mRoleHasChanged = false;
        }

        if (role != null) {
            role.update();
        }
    }

    //render, but we want to render something special (opposed to update, which updates all
    //the textures and stuff so they can be rendered
    public void render(Rect rect) {
        RenderRole role = getRole(mCurrentRole);
        if (role != null) {
            role.render(rect);
        }
    }

    /**
     * HELPER, RECEIVER and OBSERVER share the cooperation role; every other role type falls
     * through to heads-up.
     */
    private RenderRole getRole(RoleType role){
        switch (role){
            case HELPER:
            case RECEIVER:
            case OBSERVER:
                return mRoles.get(RENDER_ROLE_COOPERATION);
            default:
                return mRoles.get(RENDER_ROLE_HEADS_UP);
        }
    }

    public void setRole(RoleType role) {
        mCurrentRole = role;
        mRoleHasChanged = true;
    }

    /**
     * Has no effect while the renderable manager is null; otherwise the rebuilt renderables reach
     * the role on the next update.
     */
    public void updateRenderables(StateRenderData renderData) {
        if (mRenderableManager != null) {
            mRenderableManager.setup(renderData);
            mRoleHasChanged = true;
        }
    }

    public void setParticipantMirrorX(String participantId, boolean mirrorX) {
        if (mRenderableManager != null) {
            Renderable renderable = mRenderableManager.getRenderableFromParticipantId(participantId);
            // Mirroring is applied only to I420 renderables; an unknown participant id gives null,
            // which fails instanceof, so the call does nothing.
            if (renderable instanceof RenderableI420) {
                ((RenderableI420) renderable).setMirrorX(mirrorX);
            }
        }
    }

    public void setParticipantMirrorY(String participantId, boolean mirrorY) {
        if (mRenderableManager != null) {
            Renderable renderable = mRenderableManager.getRenderableFromParticipantId(participantId);
            if (renderable instanceof RenderableI420) {
                ((RenderableI420) renderable).setMirrorY(mirrorY);
            }
        }
    }

    public ShaderManager getShaderManager() {
        return mShaderManager;
    }

    public RenderableManager getRenderableManager() {
        return mRenderableManager;
    }

    /**
     * put replaces any role already stored under the same key; this method dereferences
     * mRenderableManager, so that manager must be set before it is called.
     */
    private void _createRoles(boolean clearBuffers){

        //create and add roles to the chain of rendering roles.
        mRoles.put(RENDER_ROLE_COOPERATION, new RenderRoleCooperation(mRenderableManager.getRenderables()));
        mRoles.put(RENDER_ROLE_HEADS_UP, new RenderRoleHeadsUp3(mRenderableManager.getRenderables()));

        for(Map.Entry<String, RenderRole> entry : mRoles.entrySet()){
            entry.getValue().setup(clearBuffers);
        }

    }
}
