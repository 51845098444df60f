/*
 * Holds one gss session's state (schema version, participants keyed by id, the current role, the
 * telestration and feature lists) and answers the session-state queries, with fixed "off" or empty
 * values for doc sharing and photo-lock-required. Photo locks, the frozen flag and the photo
 * transformation matrix come from the current role, so setRole changes all three at once. The
 * upgrade-message checks compare the highest supported schema numbers of participants with each
 * other or with this state's version. handleTelestrationStateChange applies an incoming
 * telestration command to the shared telestration, choosing a branch by the second path element
 * and the operation, building new items through the private helpers, and reporting to the
 * listener.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.Pointer;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.Optional;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Partial implementation of {@link GssSessionState}.
 */
abstract class GssSessionStateBase implements GssSessionState{
    /**
     * Schema version of this state, returned by getVersion and compared with a participant's
     * highest schema in shouldShowOtherUserNeedsUpgradeMessage.
     */
    final int mVersion;
    /**
     * Participants keyed by participant id; addStateParticipant and getRemoteParticipantId work on
     * this same map, and getStateParticipants hands it out directly.
     */
    Map<String, StateParticipant> mStateParticipants;
    /**
     * Source of photo locks, the frozen flag and the transformation matrix; replaced as a whole by
     * setRole.
     */
    Role mRole;
    /**
     * Shared drawing state that the new* helpers add to and the command handler edits; a SYSTEM
     * UPDATE replaces this reference, so code must read it through getTelestration rather than
     * keep an old copy.
     */
    Telestration mTelestration;
    // Built from the feature names gss sends.
    List<Feature> features;
    /**
     * Built from a second list of gss names; both upgrade-message checks return false when
     * getDisabledFeatures() is empty.
     */
    List<Feature> disabledFeatures;

    /**
     * Stores the maps and objects as given and converts both name lists to Feature values with
     * Feature.fromGssNames.
     */
    GssSessionStateBase(int version, Map<String, StateParticipant> stateParticipants, Role role, Telestration telestration, List<String> featureMet, List<String> disabledFeatures) {
        mVersion = version;
        mStateParticipants = stateParticipants;
        mRole = role;
        mTelestration = telestration;
        features = Feature.fromGssNames(featureMet);
        this.disabledFeatures = Feature.fromGssNames(disabledFeatures);
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    @Override
    public GssStateCommand buildClearAllTelestrationCommand() {
        // The command carries an empty parameter list; the handler's SYSTEM CLEAR_ALL branch
        // clears the telestration and needs nothing from the parameters.
        return new GssStateCommand("telestration", StateOperation.CLEAR_ALL, new ArrayList<>());
    }

    @Override
    public Telestration getTelestration() {
        return mTelestration;
    }

    /**
     * Doc sharing is reported as off, and each doc-sharing getter below returns a matching empty
     * value.
     */
    @Override
    public DocSharingModes getDocSharingMode() {
        return DocSharingModes.DOC_SHARING_OFF;
    }

    // The other doc-sharing values of a state without doc sharing: no document, no pages.
    @Override
    public String getDocSharingUuid() {
        return null;
    }

    @Override
    public int getDocSharingCurrentPage() {
        return 0;
    }

    @Override
    public int getDocSharingTotalPages() {
        return 0;
    }

    @Override
    public String getDocSharingPresenterParticipantId() {
        return null;
    }

    @Override
    public SparseArray<DocSharingPageInfo> getDocSharingPages() {
        // A new empty array on each call, so a caller that adds to it does not change this state.
        return new SparseArray<>();
    }

    @Override
    public Map<String, Integer> getDocSharingParticipantPageShowing() {
        // The shared empty map from Collections is immutable, so callers must not try to put into
        // it.
        return Collections.emptyMap();
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        // Delegates to the current role; after setRole the locks come from the new role.
        return mRole.getPhotoLocks();
    }


    @Override
    public boolean isFrozen() {
        return mRole.isFrozen();
    }

    @Override
    public boolean isPhotoLockRequired() {
        // Fixed at false for this state.
        return false;
    }

    @Override
    public Map<String, StateParticipant> getStateParticipants() {
        // The live map is returned, so changes a caller makes show up in this state and in the
        // upgrade checks.
        return mStateParticipants;
    }

    void setStateParticipants(Map<String, StateParticipant> mStateParticipants) {
        this.mStateParticipants = mStateParticipants;
    }

    @Override
    public void addStateParticipant(StateParticipant newParticipant) {
        // Keyed by the participant's own id, so adding a participant whose id already exists
        // replaces that entry.
        mStateParticipants.put(newParticipant.getParticipantId(), newParticipant);
    }



    @Override
    public float[] getPhotoTransformationMatrix() {
        // Delegates to the current role, like the photo locks and frozen flag.
        return mRole.getPhotoTransformationMatrix();
    }

    @Override
    public boolean shouldShowCurrentUserNeedsUpgradeMessage(String currentUserId) {
        // One participant or none leaves nobody to compare with.
        if (getStateParticipants().size() < 2) {
            return false;
        }

        // With no disabled features no upgrade message is needed.
        if (getDisabledFeatures().isEmpty()) {
            return false;
        }

        // Highest schema number of the current user; a missing participant or an empty schema
        // collection yields 0.
        int currentUserVersion = Optional.ofNullable(getStateParticipants().get(currentUserId))
                .map(StateParticipant::getSupportedSchemas)
                .map(StreamSupport::stream)
                .map(schemaStream -> schemaStream.max(Integer::compare))
                .map(schemaMax -> schemaMax.orElse(0))
                .orElse(0);
        // Highest schema of the first participant, in the map's iteration order, whose id differs
        // from currentUserId; 0 if there is none or its schemas are empty.
        int otherUserVersion = StreamSupport.stream(getStateParticipants().values())
                .filter(stateParticipant -> !Objects.equals(currentUserId, stateParticipant.getParticipantId()))
                .findFirst()
                .map(StateParticipant::getSupportedSchemas)
                .map(StreamSupport::stream)
                .map(schemaStream -> schemaStream.max(Integer::compare))
                .map(schemaMax -> schemaMax.orElse(0))
                .orElse(0);

        // Example: current user supports [1, 2] and the other user [1, 2, 3]; 3 > 2, so the
        // message is shown. Equal maxima give false.
        return otherUserVersion > currentUserVersion;
    }

    @Override
    public boolean shouldShowOtherUserNeedsUpgradeMessage(String currentUserId) {
        if (getStateParticipants().size() < 2) {
            return false;
        }

        if (getDisabledFeatures().isEmpty()) {
            return false;
        }

        // True only when the current user's highest schema is above this state's version. Example:
        // version 2 and schemas [1, 2, 3] give 3 > 2, so true; a missing user or empty schemas
        // give false. Despite the variable name, only the current user's entry is read.
        boolean otherUserVersion = Optional.ofNullable(getStateParticipants().get(currentUserId))
                .map(StateParticipant::getSupportedSchemas)
                .map(StreamSupport::stream)
                .map(schemaStream -> schemaStream.max(Integer::compare))
                .map(integerOptional -> integerOptional.isPresent() && integerOptional.get() > getVersion())
                .orElse(false);

        return otherUserVersion;
    }

    /**
     * Coop roles are not supported here.
     * @return Always null.
     */
    @Override
    public GssStateCommand buildUpdateCoopRolesCommand(String uuid, String traineeParticipantId) {
        return null;
    }

    /**
     * The gss id of the participant that is not this client.
     * @return - The id of the participant that is not this client.
     */
    String getRemoteParticipantId(String currentParticipantId) {
        // Stays empty when the map is empty or holds only the current participant.
        String remoteParticipantId = "";

        // The loop does not stop at a match, so with several other participants the last one in
        // iteration order wins.
        for (Map.Entry<String, StateParticipant> stringStateParticipantEntry : mStateParticipants.entrySet()) {
            if (!Objects.equals(stringStateParticipantEntry.getKey(), currentParticipantId)) {
                // Found the participant that isn't this client.
                remoteParticipantId = stringStateParticipantEntry.getKey();
            }
        }

        return remoteParticipantId;
    }

    void setRole(Role newRole) {
        // Later calls to getPhotoLocks, isFrozen and getPhotoTransformationMatrix read from the
        // new role.
        mRole = newRole;
    }


    /**
     * Each helper builds one model object from parsed values and adds it through
     * getTelestration(), so after a SYSTEM UPDATE it lands in the replacement telestration; none
     * of them notifies the listener, which the handler does after its switch.
     */
    private void newArrow(String owner, String id, PointF start, PointF end, float zIndex, String color) {
        Arrow arrow = new Arrow();
        arrow.setId(id);
        arrow.setOwner(owner);
        arrow.setzIndex(zIndex);
        arrow.setColor(color);
        arrow.setStart(start);
        arrow.setEnd(end);
        getTelestration().addArrow(arrow);
    }

    private void newCurve(String owner, String id, List<PointF> points, float zIndex, String color) {
        Curve curve = new Curve();
        curve.setId(id);
        curve.setOwner(owner);
        curve.setColor(color);
        curve.setzIndex(zIndex);
        curve.setPoints(points);
        getTelestration().addCurve(curve);
    }

    /**
     * Pointers carry no z-index, unlike the other flat items.
     */
    private void newPointer(String owner, String id, PointF location, String color) {
        Pointer pointer = new Pointer();
        pointer.setLocation(location);
        pointer.setId(id);
        pointer.setOwner(owner);
        pointer.setColor(color);
        getTelestration().addPointer(pointer);
    }

    private void newPushPin(String owner, String id, PointF position, float zIndex, String color) {
        PushPin pushPin = new PushPin();
        pushPin.setId(id);
        pushPin.setOwner(owner);
        pushPin.setZIndex(zIndex);
        pushPin.setColor(color);
        pushPin.setPosition(position);
        getTelestration().addPushPin(pushPin);
    }

    /**
     * World points are stored as the raw array, while the correction matrix is converted to floats
     * with Utils.getFloatArrayFromObjectArray.
     */
    private void newARCurve(String owner, String id, Object[] points, String color, Object[] correction_matrix) {
        ARCurve curve = new ARCurve();
        curve.setId(id);
        curve.setOwner(owner);
        curve.setColor(color);
        curve.setPoints(points);
        curve.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(correction_matrix));
        getTelestration().addARCurve(curve);
    }

    private void newARArrow(String owner, String id, String color, Object[] surface_vertices, Object[] surface_vertex_indices, Object[] correction_matrix) {
        ARArrow arrow = new ARArrow();
        arrow.setId(id);
        arrow.setOwner(owner);
        arrow.setColor(color);
        // Vertices go through the deserializer's vertex parser, the same one the ar_arrows UPDATE
        // branch uses.
        arrow.setVertices(GssSessionStateDeserializer.deserializeVertices(surface_vertices));
        arrow.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(correction_matrix));
        getTelestration().addARArrow(arrow);
    }

    /**
     * Pose and correction matrix are both converted from raw arrays to float arrays.
     */
    private void newARPushPin(String owner, String id, float zIndex, String color, Object[] pose, Object[] correction_matrix) {
        ARPushPin pushPin = new ARPushPin();
        pushPin.setId(id);
        pushPin.setOwner(owner);
        pushPin.setColor(color);
        pushPin.setzIndex(zIndex);
        pushPin.setPose(Utils.getFloatArrayFromObjectArray(pose));
        pushPin.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(correction_matrix));
        getTelestration().addARPushPin(pushPin);
    }


    /**
     * parameterPath picks the target: its second element names the item kind and its third the
     * item id. Any NullPointerException, ClassCastException, IndexOutOfBoundsException or
     * NumberFormatException thrown inside drops the rest of the command without rethrowing. Work
     * already done stays applied, and the final onTelestrationChanged(commandOwner, false) is then
     * not sent. After any branch that does not return, including unknown contexts and operations,
     * that final notification fires once.
     */
    protected void handleTelestrationStateChange(GssSessionStateChangedListener listener, String[] parameterPath, String commandOwner, GssStateCommand command) {
        // Logs the path and command at debug level before anything is parsed, so even dropped
        // commands appear in the log.
        Timber.d("andr-1708\n"+ Arrays.toString(parameterPath) + "\n" + command.toString());
        try {
            // Runs before the context switch for every CREATE. It casts the parameters to a
            // HashMap and reads the entry under parameterPath[2], so a CREATE with a non-map
            // payload or a path shorter than three elements ends here through the catch.
            if (command.getStateOperation() == StateOperation.CREATE) {
                HashMap newApile;
                newApile = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                // Pointers and ar_planes are left out of the depth report. For every other kind a
                // missing "zindex" throws here, and the CREATE is dropped before any item is
                // built.
                if (!TextUtils.equals(parameterPath[1], "pointers") && !TextUtils.equals(parameterPath[1], "ar_planes")) {
                    listener.onTelestrationDepthChanged(Objects.requireNonNull((Integer) newApile.get("zindex")));
                }
            }
            // A path with fewer than two elements is a whole-telestration command with an empty
            // target. Example: a one-element path gives "SYSTEM" and "". A three-element path
            // whose second element is "curves" and third is "c1" gives context "curves" and target
            // "c1". A two-element path fails on index 2 and is dropped.
            String context = parameterPath.length < 2 ? "SYSTEM" : parameterPath[1];
            String target = parameterPath.length < 2 ? "" : parameterPath[2];
            // Within each kind, CREATE, DELETE, UPDATE and (for curves) APPEND are handled, and
            // any other operation changes nothing.
            switch (context) {
                case "SYSTEM":
                    switch (command.getStateOperation()) {
                        // Clears the current telestration and reports the owner before the final
                        // change notification.
                        case CLEAR_ALL:
                            getTelestration().clear();
                            listener.onTelestrationCleared(commandOwner);
                            break;
                        case UPDATE:
                            // Replaces the whole telestration with one parsed from the parameter
                            // map. The listener then hears onTelestrationChanged twice, first with
                            // true here and then with false after the switch.
                            mTelestration = GssSessionStateDeserializer.deserializeTelestration((Map<String, Object>) command.getParameters());
                            listener.onTelestrationChanged(commandOwner, true);
                            break;
                    }
                    break;
                case "pointers":
                    switch (command.getStateOperation()) {
                        case CREATE:
                            if (command.getParameters() instanceof HashMap) {
                                HashMap newPointer = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                                String owner = (String) Objects.requireNonNull(newPointer).get("owner");
                                Object[] pointerLocation = (Object[]) newPointer.get("location");
                                String color = (String) newPointer.get("color");
                                // Coordinates are parsed through toString, so both Integer and
                                // Double values work. Example: Integer 3 gives 3.0f and Double
                                // 0.25 gives 0.25f, while a non-numeric string throws
                                // NumberFormatException and drops the command.
                                newPointer(owner, target, new PointF(Float.valueOf(Objects.requireNonNull(pointerLocation)[0].toString()), Float.valueOf(pointerLocation[1].toString())), color);
                            }
                            break;
                        case DELETE:
                            // Unlike the other kinds, pointer deletion breaks instead of
                            // returning, so onTelestrationChanged also fires after
                            // onTelestrationDeleted.
                            getTelestration().removePointer(target);
                            listener.onTelestrationDeleted(commandOwner, target);
                            break;
                        case UPDATE:
                            Pointer pointer = getTelestration().getPointer(target);
                            if (pointer != null) {
                                // The last path element names the changed field. Only "location"
                                // (a two-element array of Doubles) and "color" are applied; an
                                // unknown pointer id is skipped.
                                if (TextUtils.equals(parameterPath[parameterPath.length - 1], "location")) { // Moved
                                    Object[] location = (Object[]) command.getParameters();
                                    Double x = (Double) location[0];
                                    Double y = (Double) location[1];
                                    pointer.setLocation(new PointF(x.floatValue(), y.floatValue()));
                                } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "color")) { // Color changed
                                    pointer.setColor((String) command.getParameters());
                                }
                            }
                            break;
                    }
                    break;
                case "curves":
                    // Declared once for the curves branch and reused by CREATE and APPEND, each of
                    // which assigns a fresh list before filling it.
                    List<PointF> list;
                    switch (command.getStateOperation()) {
                        case CREATE:
                            if (command.getParameters() instanceof HashMap) {
                                HashMap newCurve = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                                String owner = (String) Objects.requireNonNull(newCurve).get("owner");
                                Object[] points = (Object[]) newCurve.get("points");
                                list = new ArrayList<>();
                                // Each point is a two-element array of Doubles. Example: [[0.1,
                                // 0.2], [0.3, 0.4]] becomes two PointF values; an Integer
                                // coordinate throws ClassCastException and drops the curve.
                                for (Object point : Objects.requireNonNull(points)) {
                                    Object[] pointIndexed = (Object[]) point;
                                    Double x = (Double) pointIndexed[0];
                                    Double y = (Double) pointIndexed[1];
                                    list.add(new PointF(x.floatValue(), y.floatValue()));
                                }
                                // A missing "zindex" was already rejected before the switch.
                                newCurve(owner, target, list, Objects.requireNonNull((Integer) newCurve.get("zindex")), (String) newCurve.get("color"));
                            }
                            break;
                        case DELETE:
                            getTelestration().removeCurve(target);
                            listener.onTelestrationDeleted(commandOwner, target);
                            // Returns, so no onTelestrationChanged follows the delete callback;
                            // arrows, push pins and the AR kinds do the same.
                            return;
                        case UPDATE:
                            if (TextUtils.equals(parameterPath[parameterPath.length - 1], "color")) {
                                Curve curve = getTelestration().getCurve(target);
                                if (curve != null) {
                                    curve.setColor(command.getParameters().toString());
                                }
                            }
                            break;
                        case APPEND:
                            // APPEND adds points to the end of an existing curve; an unknown id
                            // does nothing.
                            Curve appendCurve = getTelestration().getCurve(target);
                            if (appendCurve != null) {
                                // The parameters here are the bare array of new points, not a map
                                // keyed by id.
                                Object[] append_points = (Object[]) command.getParameters();
                                list = new ArrayList<>();
                                for (Object o : append_points) {
                                    Object[] point = (Object[]) o;
                                    Double x = (Double) point[0];
                                    Double y = (Double) point[1];
                                    list.add(new PointF(x.floatValue(), y.floatValue()));
                                }
                                appendCurve.addPoints(list);
                            }
                            break;
                    }
                    break;
                case "arrows":
                    switch (command.getStateOperation()) {
                        case CREATE:
                            if (command.getParameters() instanceof HashMap) {
                                HashMap newArrow = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                                String arrowOwner = (String) Objects.requireNonNull(newArrow).get("owner");
                                Object[] start = (Object[]) newArrow.get("start");
                                Object[] end = (Object[]) newArrow.get("end");
                                float zIndex = Objects.requireNonNull((Integer) newArrow.get("zindex"));
                                String color = (String) newArrow.get("color");
                                // Start and end must each be a two-element array of Doubles; a
                                // missing array throws NullPointerException and drops the arrow.
                                newArrow(arrowOwner, target, new PointF(((Double) Objects.requireNonNull(start)[0]).floatValue(), ((Double) start[1]).floatValue()), new PointF(((Double) Objects.requireNonNull(end)[0]).floatValue(), ((Double) end[1]).floatValue()), zIndex, color);
                            }
                            break;
                        case DELETE:
                            getTelestration().removeArrow(target);
                            listener.onTelestrationDeleted(commandOwner, target);
                            return;
                        case UPDATE:
                            // Only "end" and "color" can change on an arrow; updates to any other
                            // field leave it as is.
                            if (TextUtils.equals(parameterPath[parameterPath.length - 1], "end")) {
                                Arrow arrow = getTelestration().getArrow(target);
                                if (arrow != null) {
                                    Object[] end = (Object[]) command.getParameters();
                                    Double x = (Double) end[0];
                                    Double y = (Double) end[1];
                                    arrow.setEnd(new PointF(x.floatValue(), y.floatValue()));
                                }
                            } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "color")) {
                                Arrow arrow = getTelestration().getArrow(target);
                                if (arrow != null) {
                                    arrow.setColor(command.getParameters().toString());
                                }
                            }
                            break;
                    }
                    break;
                case "push_pins":
                    switch (command.getStateOperation()) {
                        case CREATE:
                            if (command.getParameters() instanceof HashMap) {
                                HashMap newPushPin = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                                String arrowOwner = (String) Objects.requireNonNull(newPushPin).get("owner");
                                Object[] pinPosition = (Object[]) newPushPin.get("position");
                                float zIndex = Objects.requireNonNull((Integer) newPushPin.get("zindex"));
                                String color = (String) newPushPin.get("color");
                                // Casting each element to double unboxes it, so both coordinates
                                // must be Doubles. Example: [0.5, 0.75] works, while an Integer 1
                                // throws ClassCastException and drops the pin.
                                newPushPin(arrowOwner, target, new PointF(Objects.requireNonNull((float) (double) pinPosition[0]), (float) (double) pinPosition[1]), zIndex, color);
                            }
                            break;
                        case DELETE:
                            getTelestration().removePushPin(target);
                            listener.onTelestrationDeleted(commandOwner, target);
                            return;
                        case UPDATE:
                            if (TextUtils.equals(parameterPath[parameterPath.length - 1], "position")) {
                                PushPin pushPin = getTelestration().getPushPin(target);
                                if (pushPin != null) {
                                    Object[] location = (Object[]) command.getParameters();
                                    Double x = (Double) location[0];
                                    Double y = (Double) location[1];
                                    pushPin.setPosition(new PointF(x.floatValue(), y.floatValue()));
                                }
                            } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "color")) {
                                PushPin pushPin = getTelestration().getPushPin(target);
                                if (pushPin != null) {
                                    pushPin.setColor(command.getParameters().toString());
                                }
                            } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "zindex")) {
                                PushPin pushPin = getTelestration().getPushPin(target);
                                if (pushPin != null) {
                                    // The payload must be an Integer here; any other boxed type
                                    // throws ClassCastException.
                                    pushPin.setZIndex((int) command.getParameters());
                                }
                            }
                            break;
                    }
                    break;
                case "ar_push_pins":
                    switch (command.getStateOperation()) {
                        case CREATE:
                            if (command.getParameters() instanceof HashMap) {
                                HashMap newPushPin = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                                String pushPinOwner = (String) Objects.requireNonNull(newPushPin).get("owner");
                                String color = (String) Objects.requireNonNull(newPushPin).get("color");
                                float zIndex = Objects.requireNonNull((Integer) newPushPin.get("zindex"));
                                Object[] pose = (Object[]) newPushPin.get("pose");
                                Object[] correction_matrix = (Object[]) newPushPin.get("correction_matrix");
                                newARPushPin(pushPinOwner, target, zIndex, color, pose, correction_matrix);
                            }
                            break;
                        case DELETE:
                            getTelestration().removeARPushPin(target);
                            listener.onTelestrationDeleted(commandOwner, target);
                            return;
                        case UPDATE:
                            ARPushPin pushPin = getTelestration().getARPushPin(target);
                            // The field is chosen by the last path element among "zindex",
                            // "color", "pose" and "correction_matrix"; other fields and unknown
                            // ids change nothing.
                            if (pushPin != null) {
                                if (TextUtils.equals(parameterPath[parameterPath.length - 1], "zindex")) {
                                    pushPin.setzIndex(Objects.requireNonNull((Integer) command.getParameters()));
                                } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "color")) {
                                    pushPin.setColor(command.getParameters().toString());
                                } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "pose")) {
                                    // The raw pose array is converted to floats the same way as at
                                    // creation.
                                    pushPin.setPose(Utils.getFloatArrayFromObjectArray((Object[]) command.getParameters()));
                                } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "correction_matrix")) {
                                    pushPin.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray((Object[]) command.getParameters()));
                                }
                            }
                            break;
                    }
                    break;
                case "ar_arrows":
                    switch (command.getStateOperation()) {
                        case CREATE:
                            if (command.getParameters() instanceof HashMap) {
                                HashMap newArrow = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                                String arrowOwner = (String) Objects.requireNonNull(newArrow).get("owner");
                                Object[] surface_vertices = (Object[]) newArrow.get("surface_vertices");
                                Object[] surface_vertex_indices = (Object[]) newArrow.get("surface_vertex_indices");
                                float zIndex = Objects.requireNonNull((Integer) newArrow.get("zindex"));
                                String color = (String) newArrow.get("color");
                                Object[] correction_matrix = (Object[]) newArrow.get("correction_matrix");
                                newARArrow(arrowOwner, target, color, surface_vertices, surface_vertex_indices, correction_matrix);
                            }
                            break;
                        case DELETE:
                            getTelestration().removeARArrow(target);
                            listener.onTelestrationDeleted(commandOwner, target);
                            return;
                        case UPDATE:
                            // Looked up once for all three field branches, each of which skips a
                            // null result.
                            ARArrow arrow = getTelestration().getARArrow(target);

                            if (TextUtils.equals(parameterPath[parameterPath.length - 1], "surface_vertices")) {
                                if (arrow != null) {
                                    arrow.setVertices(GssSessionStateDeserializer.deserializeVertices((Object[]) command.getParameters()));
                                }
                            } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "color")) {
                                if (arrow != null) {
                                    arrow.setColor(command.getParameters().toString());
                                }
                            } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "correction_matrix")) {
                                if (arrow != null) {
                                    arrow.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray((Object[]) command.getParameters()));
                                }
                            }
                            break;
                    }
                    break;
                case "ar_curves":
                    switch (command.getStateOperation()) {
                        case CREATE:
                            if (command.getParameters() instanceof HashMap) {
                                HashMap newCurve = (HashMap) ((HashMap) command.getParameters()).get(parameterPath[2]);
                                String arCurveOwner = (String) Objects.requireNonNull(newCurve).get("owner");
                                // AR curves read "world_points" rather than "points" and keep them
                                // as the raw array.
                                Object[] points = (Object[]) newCurve.get("world_points");
                                String color = (String) newCurve.get("color");
                                Object[] correction_matrix = (Object[]) newCurve.get("correction_matrix");

                                newARCurve(arCurveOwner, target, points, color, correction_matrix);
                            }
                            break;
                        case DELETE:
                            getTelestration().removeARCurve(target);
                            listener.onTelestrationDeleted(commandOwner, target);
                            return;
                        case UPDATE:
                            ARCurve curve = getTelestration().getARCurve(target);
                            if (curve != null) {
                                if (TextUtils.equals(parameterPath[parameterPath.length - 1], "color")) {
                                    curve.setColor(command.getParameters().toString());
                                } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "world_points")) {
                                    // Replaces all world points with the payload array; APPEND
                                    // below adds to them instead.
                                    curve.setPoints((Object[]) command.getParameters());
                                } else if (TextUtils.equals(parameterPath[parameterPath.length - 1], "correction_matrix")) {
                                    curve.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray((Object[]) command.getParameters()));
                                }
                            }
                            break;
                        case APPEND:
                            // Reuses the variable declared in the UPDATE case, which is in scope
                            // across the switch block but must be assigned again here before use.
                            curve = getTelestration().getARCurve(target);
                            if (curve != null) {
                                Object[] append_points = (Object[]) command.getParameters();
                                // The appended points are passed on as the raw array, in the same
                                // form used at creation.
                                curve.addPoints(append_points);
                            }
                            break;
                    }
                    break;
            }
            // This makes the assumption that the state change actually changed the state in some way (we aren't checking for equality), this *should* be valid.
            listener.onTelestrationChanged(commandOwner, false);
        } catch (NullPointerException | ClassCastException | IndexOutOfBoundsException | NumberFormatException ignored) {
            // Incomplete or malformed commands are ignored.
        }
    }
}
