/*
 * Builds a versioned GssSessionState from a decoded state map, and a StateParticipant from a
 * participant map. getStateFromMap first reads the version and has GssSessionStateDeserializer
 * parse participants, telestration and role. It collects the feature lists itself, then picks the
 * schema class for that version, adding doc sharing for versions 6 to 8. Participant parsing fills
 * absent optional fields with fixed defaults. A single eagerly created instance serves every
 * caller.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

public final class GssSessionStateFactory {
	private static final GssSessionStateFactory ourInstance = new GssSessionStateFactory();

	public static GssSessionStateFactory getInstance() {
		return ourInstance;
	}

	private GssSessionStateFactory() {
		// empty constructor to prevent instantiation
	}

	public Map<String, StateParticipant> getParticipantMap(Object[] participantsList) {
		return GssSessionStateDeserializer.getParticipantMap(participantsList);
	}

	public GssSessionState getStateFromMap(Map<String, Object> stateMap) {
		// version is required, because a missing value throws NullPointerException on unboxing.
		int version = (int) stateMap.get("version");

		Map<String, StateParticipant> participants = GssSessionStateDeserializer.deserializeStateParticipants(
				(Map<String, Map<String, Object>>) stateMap.get("participants"));
		// A missing feature array gives an empty list, and each element is kept in its toString
		// form.
		List<String> features = Optional.ofNullable((Object[])stateMap.get("features")).map(RefStreams::of).orElse(RefStreams.empty())
				.map(Object::toString).collect(Collectors.toList());
		List<String> disabledFeatures = Optional.ofNullable((Object[])stateMap.get("disabled_features")).map(RefStreams::of).orElse(RefStreams.empty())
				.map(Object::toString).collect(Collectors.toList());
		// The telestration map must be present, since the deserializer reads from it without a
		// null check.
		Telestration telestration = GssSessionStateDeserializer.deserializeTelestration((Map<String, Object>) stateMap.get("telestration"));
		// An unsupported version throws here, inside deserializeRole, before the switch below is
		// reached.
		Role role = GssSessionStateDeserializer.deserializeRole(version, (Map<String, Object>) stateMap.get("role"));

		switch (version) {
			case 1:
				return new GssSessionStateSchema1(participants, role, telestration, features, disabledFeatures);
			case 2:
				return new GssSessionStateSchema2(participants, role, telestration, features, disabledFeatures);
			case 3:
				return new GssSessionStateSchema3(participants, role, telestration, features, disabledFeatures);
			case 4:
				return new GssSessionStateSchema4(participants, role, telestration, features, disabledFeatures);
			case 5:
				return new GssSessionStateSchema5(participants, role, telestration, features, disabledFeatures);
			// Versions 6 to 8 also require a doc_sharing map, which is passed as an extra first
			// constructor argument.
			case 6:
				return new GssSessionStateSchema6(
						GssSessionStateDeserializer.deserializeDocSharing(version, (Map<String, Object>) stateMap.get("doc_sharing")),
						participants, role, telestration, features, disabledFeatures);
			case 7:
				return new GssSessionStateSchema7(
						GssSessionStateDeserializer.deserializeDocSharing(version, (Map<String, Object>) stateMap.get("doc_sharing")),
						participants, role, telestration, features, disabledFeatures);
			case 8:
				return new GssSessionStateSchema8(
						GssSessionStateDeserializer.deserializeDocSharing(version, (Map<String, Object>) stateMap.get("doc_sharing")),
						participants, role, telestration, features, disabledFeatures);
		}

		throw new IllegalStateException("Unknown GSS schema version: " + version);
	}

	public StateParticipant getStateParticipantFromMap(Map<String, Object> participantMap) {
		// Wrapping the value in Optional and falling back to null leaves it unchanged, so an
		// absent video_profile stays null.
		Integer videoProfile = (Integer) Optional.ofNullable(participantMap.get("video_profile")).orElse(null);
		// Absent optional flags default to camera on, an empty stream id and no mirroring.
		Boolean cameraOn = (Boolean) Optional.ofNullable(participantMap.get("camera_on")).orElse(true);
		String streamId = (String) Optional.ofNullable(participantMap.get("stream_id")).orElse("");
		Boolean mirrorX = (Boolean) Optional.ofNullable(participantMap.get("mirror_x")).orElse(false);
		Boolean mirrorY = (Boolean) Optional.ofNullable(participantMap.get("mirror_y")).orElse(false);
		List<Integer> supportedSchemas = Optional.ofNullable((Object[])participantMap.get("supported_schemas")).map(RefStreams::of).orElse(RefStreams.empty())
				.map(x -> (Integer)x).collect(Collectors.toList());
		Object[] viewWindow = (Object[]) participantMap.get("view_window");
		float[] viewWindowValues;
		// With no view_window the result is {0, 0}. Otherwise each entry is read as a Number, so
		// Integer and Double values both convert.
		viewWindowValues = viewWindow == null ?  new float[]{0.0f, 0.0f} : new float[viewWindow.length];
		if (viewWindow != null) {
			for (int i = 0; i < viewWindow.length; i++) {
				viewWindowValues[i] = ((Number) viewWindow[i]).floatValue();
			}
		}
		CameraType cameraType = CameraType.fromString((String) participantMap.get("camera_type"));
		List<String> arChannels = Optional.ofNullable((Object[])participantMap.get("ar_channel")).map(RefStreams::of).orElse(RefStreams.empty())
				.map(x -> (String)x).collect(Collectors.toList());
		// A present key with a null value gives a null Boolean; only a missing key defaults to
		// false.
		Boolean arCapable = false;
		if (participantMap.containsKey("ar_capable")) {
			arCapable = (Boolean) participantMap.get("ar_capable");
		}

		// user_id is passed through without a cast, so it reaches the participant with whatever
		// type the map holds.
		return new StateParticipant(
				(String) participantMap.get("id"),
				participantMap.get("user_id"),
				(String) participantMap.get("name"),
				(String) participantMap.get("device_id"),
				videoProfile,
				(String) participantMap.get("status"),
				cameraOn,
				streamId,
				mirrorX,
				mirrorY,
				supportedSchemas,
				viewWindowValues,
				cameraType,
				arChannels,
				arCapable
		);
	}
}
