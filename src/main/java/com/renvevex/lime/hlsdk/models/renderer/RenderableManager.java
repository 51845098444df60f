/*
 * Builds and owns the renderables for the current session layout, keyed by participant id. setup
 * reads a StateRenderData snapshot and drops the previous entries. It then uses the local
 * participant's role and photo mode to decide which participants get a renderable and in which
 * pixel format, and calls setup on each one it created. Callers then fetch renderables by
 * participant id or as an array, and tearDown releases them and empties the map. The local camera
 * feed gets an NV21 renderable, remote feeds get I420, and a frozen photo gets ARGB.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;

import java.util.HashMap;
import java.util.Map;

public class RenderableManager {

    /**
     * Keyed by participant id. A second put for the same id replaces the earlier renderable before
     * the setup loop runs, so only the last one is set up.
     */
    private Map<String, Renderable> mRenderables;
    // Which renderable is the active photo renderable
    private RenderableARGB mArgbRenderable;

    /**
     * Size limit passed to every renderable constructor; fixed at 256 by 256 here.
     */
    private int mMaxWidth;
    private int mMaxHeight;

    public RenderableManager() {

        mRenderables = new HashMap<>();
        mArgbRenderable = null;
        mMaxWidth = 256;
        mMaxHeight = 256;
    }

    public RenderableARGB getPhotoRenderable() {
        return mArgbRenderable;
    }

    public Renderable getRenderableFromParticipantId(String participantId) {
        return mRenderables.get(participantId);
    }

    /**
     * Returns a fresh array of the map values. Order follows HashMap iteration, not participant
     * order.
     */
    public Renderable[] getRenderables() {
        return mRenderables.values()
                .toArray(new Renderable[mRenderables.size()]);
    }

    /**
     * Both the map and the photo renderable are reset first, so every call rebuilds from scratch.
     * A null local role leaves the map empty.
     */
    public void setup(final StateRenderData stateRenderData) {
        mRenderables.clear();
        mArgbRenderable = null;
        // note: Initialize renderables here
        RoleType localRole = stateRenderData.getLocalRenderParticipant().getRole();
        if(localRole != null){
            // The HELPER, RECEIVER and OBSERVER branches call methods directly on getHelper() and
            // getReceiver(), so both roles must be present in the participant list.
            switch (localRole) {
                case HELPER:
                    if (stateRenderData.getHelper().shouldShowStream()) {
                        mRenderables.put(stateRenderData.getLocalRenderParticipant().getId(), getRenderableNV21(stateRenderData.getHelper(), "local"));
                    }
                    if (stateRenderData.isPhotoMode()) {
                        // In photo mode the receiver's slot shows a frozen ARGB image instead of
                        // its live stream. The same object is kept in mArgbRenderable for
                        // getPhotoRenderable and also goes through the setup loop via the map.
                        mArgbRenderable = new RenderableARGB("frozen", mMaxWidth, mMaxHeight);
                        mRenderables.put(stateRenderData.getReceiver().getId(), mArgbRenderable);
                    } else {
                        if (stateRenderData.getReceiver().shouldShowStream()) {
                            mRenderables.put(stateRenderData.getReceiver().getId(), getRenderableI420(stateRenderData.getReceiver(), "remote"));
                        }
                    }
                    break;
                case RECEIVER:
                    if (stateRenderData.getHelper().shouldShowStream()) {
                        mRenderables.put(stateRenderData.getHelper().getId(), getRenderableI420(stateRenderData.getHelper(), "remote"));
                    }
                    if (stateRenderData.isPhotoMode()) {
                        mArgbRenderable = new RenderableARGB("frozen", mMaxWidth, mMaxHeight);
                        mRenderables.put(stateRenderData.getReceiver().getId(), mArgbRenderable);
                    } else {
                        if (stateRenderData.getReceiver().shouldShowStream()) {
                            mRenderables.put(stateRenderData.getReceiver().getId(), getRenderableNV21(stateRenderData.getReceiver(), "local"));
                        }
                    }
                    break;
                case OBSERVER:
                    if (stateRenderData.isPhotoMode()) {
                        mArgbRenderable = new RenderableARGB("frozen", mMaxWidth, mMaxHeight);
                        mRenderables.put(stateRenderData.getReceiver().getId(), mArgbRenderable);

                        // An observer in photo mode sees the frozen receiver image while the
                        // helper's live stream still renders.
                        if (stateRenderData.getHelper().shouldShowStream()) {
                            mRenderables.put(stateRenderData.getHelper().getId(), getRenderableI420(stateRenderData.getHelper(), "remote"));
                        }

                    } else {
                        if (stateRenderData.getHelper().shouldShowStream()) {
                            mRenderables.put(stateRenderData.getHelper().getId(), getRenderableI420(stateRenderData.getHelper(), "remote"));
                        }
                        if (stateRenderData.getReceiver().shouldShowStream()) {
                            // The receiver is named "local" when the helper also renders as
                            // "remote", so the two I420 renderables never share a name. With no
                            // helper stream the receiver takes "remote". Example: helper shown
                            // gives helper "remote" and receiver "local".
                            mRenderables.put(stateRenderData.getReceiver().getId(), getRenderableI420(stateRenderData.getReceiver(), (stateRenderData.getHelper().shouldShowStream()) ? "local" : "remote"));
                        }
                    }
                    break;
                case FACE_TO_FACE:
                    for (StateRenderData.RenderParticipant renderParticipant : stateRenderData.getRenderParticipantList()) {
                        // Face to face: the entry whose id matches the local participant gets the
                        // NV21 camera renderable, and every other participant with a visible
                        // stream gets I420. TextUtils.equals treats two null ids as equal.
                        if (TextUtils.equals(renderParticipant.getId(), stateRenderData.getLocalRenderParticipant().getId()) && renderParticipant.shouldShowStream()) {
                            mRenderables.put(renderParticipant.getId(), getRenderableNV21(renderParticipant, "local"));
                        } else if (renderParticipant.shouldShowStream()) {
                            mRenderables.put(renderParticipant.getId(), getRenderableI420(renderParticipant, "remote"));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs once per renderable after the map is final, so a renderable replaced by a duplicate
        // id is never set up.
        for (Map.Entry<String, Renderable> entry : mRenderables.entrySet()) {
            entry.getValue().setup();
        }
    }

    /**
     * Calls tearDown on each renderable before clearing, so none is dropped while still holding
     * its textures.
     */
    public void tearDown() {

        for (Map.Entry<String, Renderable> entry : mRenderables.entrySet()) {
            entry.getValue().tearDown();
        }
        mRenderables.clear();
    }

    /**
     * Copies the stream id and both mirror flags from the participant. The NV21 variant below
     * copies only the stream id, because RenderableNV21 takes mirroring from each incoming buffer.
     */
    private RenderableI420 getRenderableI420(StateRenderData.RenderParticipant renderParticipant, String type) {
        RenderableI420 renderable = new RenderableI420(type, mMaxWidth, mMaxHeight);
        renderable.setStreamId(renderParticipant.getStreamId());
        renderable.setMirrorX(renderParticipant.isMirrorX());
        renderable.setMirrorY(renderParticipant.isMirrorY());
        return renderable;
    }

    private RenderableNV21 getRenderableNV21(StateRenderData.RenderParticipant renderParticipant, String type) {
        RenderableNV21 renderable = new RenderableNV21(type, mMaxWidth, mMaxHeight);
        renderable.setStreamId(renderParticipant.getStreamId());
        return renderable;
    }
}
