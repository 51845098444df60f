/*
 * Holds the session layout that RenderableManager.setup consumes: the local participant, the full
 * participant list and the photo-mode flag. getHelper and getReceiver scan the list for the first
 * participant with that role. In face-to-face sessions both lookups return null, so callers walk
 * the list instead.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import com.renvevex.libballyhooj.gss.models.RoleType;

import java.util.List;

public class StateRenderData {
    private final RenderParticipant localRenderParticipant;
    private final List<RenderParticipant> renderParticipantList;
    private final boolean isPhotoMode;

    /**
     * The list is stored by reference, not copied.
     */
    public StateRenderData(RenderParticipant localRenderParticipant, List<RenderParticipant> renderParticipantList, boolean isPhotoMode) {
        this.localRenderParticipant = localRenderParticipant;
        this.renderParticipantList = renderParticipantList;
        this.isPhotoMode = isPhotoMode;
    }

    public RenderParticipant getLocalRenderParticipant() {
        return localRenderParticipant;
    }

    public List<RenderParticipant> getRenderParticipantList() {
        return renderParticipantList;
    }

    public boolean isPhotoMode() {
        return isPhotoMode;
    }

    public RenderParticipant getHelper() {
        return getParticipantOfRoleType(RoleType.HELPER);
    }

    public RenderParticipant getReceiver() {
        return getParticipantOfRoleType(RoleType.RECEIVER);
    }

    /**
     * Returns the first participant with the role, or null when none matches or when the local
     * role is FACE_TO_FACE. Example: for the list [RECEIVER r1, HELPER h1, HELPER h2], getHelper
     * returns h1.
     */
    private RenderParticipant getParticipantOfRoleType(RoleType roleType) {
        RenderParticipant renderParticipant = null;
        // localRenderParticipant must be non-null here.
        if (localRenderParticipant.getRole() != RoleType.FACE_TO_FACE) {
            for (RenderParticipant participant : renderParticipantList) {
                if (participant.getRole() == roleType) {
                    renderParticipant = participant;
                    break;
                }
            }
        }
        return renderParticipant;
    }


    /**
     * One participant's rendering inputs: role, the id used as renderable key, stream id, whether
     * its stream should show, and the mirror flags that RenderableManager copies onto I420
     * renderables.
     */
    public static class RenderParticipant {
        private final RoleType role;
        private final String id;
        private final boolean isMirrorX;
        private final boolean isMirrorY;
        private final boolean shouldShowStream;
        /**
         * The only mutable field, so a participant's stream id can be changed without building a
         * new participant.
         */
        private String streamId;

        public RenderParticipant(RoleType role, String id, String streamId, boolean shouldShowStream, boolean isMirrorX, boolean isMirrorY) {
            this.role = role;
            this.id = id;
            this.streamId = streamId;
            this.shouldShowStream = shouldShowStream;
            this.isMirrorX = isMirrorX;
            this.isMirrorY = isMirrorY;
        }

        public RoleType getRole() {
            return role;
        }

        public String getId() {
            return id;
        }

        public String getStreamId() {
            return streamId;
        }

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }

        public boolean shouldShowStream() {
            return shouldShowStream;
        }

        public boolean isMirrorX() {
            return isMirrorX;
        }

        public boolean isMirrorY() {
            return isMirrorY;
        }
    }
}
