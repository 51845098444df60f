/*
 * Describes one participant in shared session state: identity, status, video profile, camera and
 * mirroring flags, supported schemas and AR channels, view window and camera type. The constructor
 * fills defaults for absent schemas, view window and camera type, and most fields stay mutable
 * through setters. Participants sort by name and then by stream id.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StateParticipant implements Comparable<StateParticipant> {

    private String mParticipantId;
    private Object mUserId;
    private String mName;
    private String mDeviceId;
    private Integer mVideoProfile;
    private String mStatus;
    private boolean cameraOn;
    private String openTokStreamId;
    private boolean mirrorX;
    private boolean mirrorY;
    /**
     * Never null after construction or setSupportedSchemas; callers read it through an
     * unmodifiable view.
     */
    private List<Integer> supportedSchemas;
    /**
     * Stored as given by setViewWindow; the constructor substitutes the two-element array {0, 0}
     * for null.
     */
    private float viewWindow[];
    private CameraType cameraType;
    private List<String> supportedArChannels;
    private boolean isArCapable;

    public StateParticipant(String participantId, Object userId, String name, String deviceId, Integer videoProfile, String status,
                            boolean cameraOn, String openTokStreamId, boolean mirrorX, boolean mirrorY,
                            List<Integer> supportedSchemas, float viewWindow[], CameraType cameraType, List<String> supportedArChannels,
                            boolean isArCapable) {
        super();
        mParticipantId = participantId;
        mName = name;
        mUserId = userId;
        mDeviceId = deviceId;
        mVideoProfile = videoProfile;
        mStatus = status;
        this.cameraOn = cameraOn;
        this.openTokStreamId = openTokStreamId;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        // Null becomes an empty list so getSupportedSchemas can wrap it without a null check.
        this.supportedSchemas = supportedSchemas == null ? new ArrayList<Integer>(0) : supportedSchemas;
        this.viewWindow = viewWindow == null ? new float[] { 0, 0 } : viewWindow;
        // A missing camera type falls back to CameraType.DEFAULT.
        this.cameraType = cameraType == null ? CameraType.DEFAULT : cameraType;
        // The AR channel list is kept as passed, null included, so getSupportedArChannels may
        // return null.
        this.supportedArChannels = supportedArChannels;
        this.isArCapable = isArCapable;
    }

    /**
     * @return the supportedSchemas
     */
    public List<Integer> getSupportedSchemas() {
        // Returns a read-only view: later changes to the stored list still show through it, and
        // calls that try to modify the view throw UnsupportedOperationException.
        return Collections.unmodifiableList(supportedSchemas);
    }

    public void setSupportedSchemas(List<Integer> supportedSchemas) {
        this.supportedSchemas = supportedSchemas == null ? new ArrayList<Integer>(0) : supportedSchemas;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public Object getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Unboxes the stored Integer, so a non-null profile must have been set before this is called.
     */
    public int getVideoProfile() {
        return mVideoProfile;
    }

    public void setVideoProfile(Integer profile) {
        mVideoProfile = profile;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    public String getOpenTokStreamId() {
        return openTokStreamId;
    }

    public void setOpenTokStreamId(String openTokStreamId) {
        this.openTokStreamId = openTokStreamId;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }

    /**
     * Returns the stored array itself, so writes to it change this participant's view window.
     */
    public float[] getViewWindow() {
        return viewWindow;
    }

    public void setViewWindow(float[] viewWindow) {
        this.viewWindow = viewWindow;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public List<String> getSupportedArChannels() {
        return supportedArChannels;
    }

    public void setSupportedArChannels(List<String> supportedArChannels) {
        this.supportedArChannels = supportedArChannels;
    }

    public boolean isArCapable() { return isArCapable; }

    public void setArCapable(boolean isArCapable) { this.isArCapable = isArCapable; }

    @Override
    public int compareTo(StateParticipant another) {
        // Orders by name first. When names are equal, for example two entries with the same name
        // and stream ids "a" and "b", the stream id breaks the tie and "a" sorts first. Both names
        // and stream ids need to be non-null here.
        int c = mName.compareTo(another.getName());
        return (c == 0) ? this.openTokStreamId.compareTo(another.getOpenTokStreamId()) : c;
    }

    @Override
    public String toString() {
        // Builds a multi-line, tab-separated dump that ends with the camera type; the AR channel
        // list and AR capability flag are not included.
        String str = "";
        str = ">>>>>>>> State Participant\n";
        str += String.format("Paticipant id \t%s\n", mParticipantId);
        str += String.format("User id \t%s\n", mUserId);
        str += String.format("Name \t%s\n", mName);
        str += String.format("DeviceId \t%s\n", mDeviceId);
        str += String.format("Video Profile \t%s\n", mVideoProfile);
        str += String.format("Status \t%s\n", mStatus);
        str += String.format("Camera On \t%s\n", cameraOn);
        str += String.format("OpenTok Stream id \t%s\n", openTokStreamId);
        str += String.format("Mirror X \t%s\n", mirrorX);
        str += String.format("Mirror Y \t%s\n", mirrorY);
        str += String.format("Supported Schemas \t%s\n", supportedSchemas);
        str += String.format("View Window \t%s\n", Arrays.toString(viewWindow));
        str += String.format("Camera Type \t%s\n", cameraType);

        return str;
    }

}
