/*
 * Converts the loosely typed maps and arrays of a decoded session state into model objects: doc
 * sharing, roles, participants and telestration drawings. Values are read by key and cast directly
 * to the expected type. A missing required key therefore fails with NullPointerException, and a
 * value of another boxed type fails with ClassCastException; neither is replaced by a default.
 * GssSessionStateFactory drives the process and picks the per-version classes. Participant parsing
 * is handed back to the factory's getStateParticipantFromMap, so the two classes call each other.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.graphics.PointF;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.Pointer;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

final class GssSessionStateDeserializer {
	private GssSessionStateDeserializer() {
		// empty constructor to prevent instantiation
	}

	// ********** Doc Sharing ***********************************************************
	static DocSharing deserializeDocSharing(int version, Map<String, Object> docSharingMap) {
		// Doc sharing is accepted only for schema versions 6 to 8, the same versions for which the
		// factory reads doc_sharing; any other version is logged and rejected.
		if (version != 6 && version != 7 && version != 8) {
			Timber.e("doc_sharing is not supported in this version!");
			throw new IllegalStateException("Doc Sharing not supported in this version!");
		}

		String uuid = (String)docSharingMap.get("uuid");
		DocSharingModes mode = DocSharingModes.DOC_SHARING_OFF;
		// The cast unboxes an Integer, so a missing mode throws NullPointerException. Values other
		// than 0, 1 and 2 keep the OFF default set above.
		switch ((int)docSharingMap.get("mode")) {
			case 0:
				mode = DocSharingModes.DOC_SHARING_OFF;
				break;
			case 1:
				mode = DocSharingModes.NAVIGATION_MODE;
				break;
			case 2:
				mode = DocSharingModes.MARKUP_MODE;
				break;
		}

		String presenter = (String)docSharingMap.get("presenter");
		// These are boxed reads, so an absent current_page or total_pages gives null rather than
		// 0.
		Integer currentPage = (Integer)docSharingMap.get("current_page");
		Integer totalPages = (Integer)docSharingMap.get("total_pages");
		SparseArray<DocSharingPageInfo> pages = new SparseArray<>();
		Map<String, Map<String, String>> docSharingPageMap = (Map<String, Map<String, String>>) docSharingMap.get("pages");
		// Page keys arrive as decimal strings, so "3" becomes SparseArray key 3. A non-numeric key
		// throws NumberFormatException, and an absent pages map throws NullPointerException.
		for (String pageNum : docSharingPageMap.keySet()) {
			pages.put(Integer.parseInt(pageNum), deserializeDocSharingPageInfo(docSharingPageMap.get(pageNum)));
		}

		// The showing map is handed through as is, without checking its entries.
		Map<String, Integer> showing = (Map<String, Integer>)docSharingMap.get("showing");

		return new DocSharing(uuid, mode, presenter, currentPage, totalPages, pages, showing);
	}

	static DocSharingPageInfo deserializeDocSharingPageInfo(Map<String, String> docSharingPageInfoMap) {
		// Only resource_id is read from each page entry; any other keys are ignored.
		return new DocSharingPageInfo(docSharingPageInfoMap.get("resource_id"));
	}

	// ********** Role **************************************************************
	static Role deserializeRole(int version, Map<String, Object> roleMap) {
		// Versions 5, 6 and 7 share RoleSchema5, while version 8 has its own class. Every form is
		// built from the same name and params entries.
		switch (version) {
			case 1:
				return new RoleSchema1((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
			case 2:
				return new RoleSchema2((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
			case 3:
				return new RoleSchema3((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
			case 4:
				return new RoleSchema4((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
			case 5:
			case 6:
			case 7:
				return new RoleSchema5((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
			case 8:
				return new RoleSchema8((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
		}

		// Any version outside 1 to 8 ends here.
		throw new IllegalStateException("Unknown GSS schema version: " + version);
	}

	// ********** StateParticipants *************************************************
	private static StateParticipant deserializeStateParticipant(Map<String, Object> participantMap) {
		// Both participant entry points below end here, so the defaults applied in
		// getStateParticipantFromMap hold for map and array input alike.
		return GssSessionStateFactory.getInstance().getStateParticipantFromMap(participantMap);
	}

	static Map<String, StateParticipant> deserializeStateParticipants(Map<String, Map<String, Object>> stateParticipantsMap) {
		// A null participants map yields an empty map. Results are keyed by each participant's id
		// rather than by the incoming keys. Because toMap has no merge function, it throws
		// IllegalStateException when two entries carry the same id.
		return Optional.ofNullable(stateParticipantsMap).map(tsMap -> StreamSupport.stream(tsMap.values())).orElse(RefStreams.empty())
				.map(GssSessionStateDeserializer::deserializeStateParticipant)
				.collect(Collectors.toMap(StateParticipant::getParticipantId, Functions.identity()));
	}

	/**
	 * Gives the same result as deserializeStateParticipants, but takes an array of participant
	 * maps; every element must be a Map.
	 */
	static Map<String, StateParticipant> getParticipantMap(Object[] participantsList) {
		return RefStreams.of(participantsList)
				.map(x -> (Map<String, Object>) x)
				.map(GssSessionStateDeserializer::deserializeStateParticipant)
				.collect(Collectors.toMap(StateParticipant::getParticipantId, Functions.identity()));
	}

	// *********** Telestration ***********************************************************
	static Telestration deserializeTelestration(Map<String, Object> telestrationMap) {
		// telestrationMap must not be null. Each drawing collection is optional and is skipped
		// when absent. Within a collection, the map key becomes the element id.
		Telestration telestration = new Telestration();
		telestration.setId((String) telestrationMap.get("uuid"));

		Map<String, Map<String, Object>> pointers = (Map<String, Map<String, Object>>) telestrationMap.get("pointers");
		if (pointers != null) {
			for (Map.Entry<String, Map<String, Object>> pointer : pointers.entrySet()) {
				telestration.addPointer(deserializePointer(pointer.getKey(), pointer.getValue()));
			}
		}

		Map<String, Map<String, Object>> arrows = (Map<String, Map<String, Object>>) telestrationMap.get("arrows");
		if (arrows != null) {
			for (Map.Entry<String, Map<String, Object>> arrow : arrows.entrySet()) {
				telestration.addArrow(deserializeArrow(arrow.getKey(), arrow.getValue()));
			}
		}

		Map<String, Map<String, Object>> curves = (Map<String, Map<String, Object>>) telestrationMap.get("curves");
		if (curves != null) {
			for (Map.Entry<String, Map<String, Object>> curve : curves.entrySet()) {
				telestration.addCurve(deserializeCurve(curve.getKey(), curve.getValue()));
			}
		}

		Map<String, Map<String, Object>> push_pins = (Map<String, Map<String, Object>>) telestrationMap.get("push_pins");
		if (push_pins != null) {
			for (Map.Entry<String, Map<String, Object>> pushPin : push_pins.entrySet()) {
				telestration.addPushPin(deserializePushPin(pushPin.getKey(), pushPin.getValue()));
			}
		}

		Map<String, Map<String, Object>> ar_curves = (Map<String, Map<String, Object>>) telestrationMap.get("ar_curves");
		if (ar_curves != null) {
			for (Map.Entry<String, Map<String, Object>> arCurve : ar_curves.entrySet()) {
				telestration.addARCurve(deserializeARCurve(arCurve.getKey(), arCurve.getValue()));
			}
		}

		Map<String, Map<String, Object>> ar_arrows = (Map<String, Map<String, Object>>) telestrationMap.get("ar_arrows");
		if (ar_arrows != null) {
			for (Map.Entry<String, Map<String, Object>> arArrow : ar_arrows.entrySet()) {
				telestration.addARArrow(deserializeARArrow(arArrow.getKey(), arArrow.getValue()));
			}
		}

		Map<String, Map<String, Object>> ar_push_pins = (Map<String, Map<String, Object>>) telestrationMap.get("ar_push_pins");
		if (ar_push_pins != null) {
			for (Map.Entry<String, Map<String, Object>> arPushPin : ar_push_pins.entrySet()) {
				telestration.addARPushPin(deserializeARPushPin(arPushPin.getKey(), arPushPin.getValue()));
			}
		}

		return telestration;
	}

	private static Pointer deserializePointer(String pointerId, Map<String, Object> pointerMap) {
		Pointer pointer = new Pointer();
		pointer.setId(pointerId);

		// location holds [x, y] as Double values; an Integer element would throw
		// ClassCastException.
		Object[] location = (Object[]) pointerMap.get("location");
		pointer.setLocation(new PointF(((Double)location[0]).floatValue(), ((Double)location[1]).floatValue()));
		pointer.setColor((String)pointerMap.get("color"));
		pointer.setOwner((String)pointerMap.get("owner"));

		return pointer;
	}

	private static Arrow deserializeArrow(String arrowId, Map<String, Object> arrowMap) {
		Arrow arrow = new Arrow();
		arrow.setId(arrowId);

		Object[] start = (Object[])arrowMap.get("start");
		Object[] end = (Object[])arrowMap.get("end");
		// Each coordinate is unboxed from Double and then narrowed to float.
		arrow.setStart(new PointF((float)(double)start[0], (float)(double)start[1]));
		arrow.setEnd(new PointF((float)(double)end[0], (float)(double)end[1]));
		// zindex arrives as an Integer and is stored as a float.
		arrow.setzIndex(((Integer)arrowMap.get("zindex")).floatValue());
		arrow.setColor((String)arrowMap.get("color"));
		arrow.setOwner((String)arrowMap.get("owner"));

		return arrow;
	}

	private static Curve deserializeCurve(String curveId, Map<String, Object> curveMap) {
		Curve curve = new Curve();
		curve.setId(curveId);

		// points is an array of [x, y] pairs, each converted in order.
		Object[] points = (Object[])curveMap.get("points");
		List<PointF> pointList = new ArrayList<>();
		for (Object point : points) {
			Object[] pt = (Object[]) point;
			pointList.add(new PointF(((Double)pt[0]).floatValue(), ((Double)pt[1]).floatValue()));
		}
		curve.setPoints(pointList);
		curve.setzIndex(((Integer)curveMap.get("zindex")).floatValue());
		curve.setColor((String)curveMap.get("color"));
		curve.setOwner((String)curveMap.get("owner"));

		return curve;
	}

	private static PushPin deserializePushPin(String pushPinId, Map<String, Object> pushPinMap) {
		PushPin pushPin = new PushPin();
		pushPin.setId(pushPinId);

		Object[] position = (Object[]) pushPinMap.get("position");
		pushPin.setPosition(new PointF(((Double)position[0]).floatValue(), ((Double)position[1]).floatValue()));
		pushPin.setZIndex(((Integer)pushPinMap.get("zindex")).floatValue());
		pushPin.setColor((String)pushPinMap.get("color"));
		pushPin.setOwner((String)pushPinMap.get("owner"));

		return pushPin;
	}

	private static ARCurve deserializeARCurve(String arCurveId, Map<String, Object> arCurveMap) {
		ARCurve arCurve = new ARCurve();
		arCurve.setId(arCurveId);
		// World points are stored in their raw array form, unlike the 2D shapes, which are
		// converted to PointF.
		arCurve.setPoints((Object[]) arCurveMap.get("world_points"));
		arCurve.setColor((String)arCurveMap.get("color"));
		arCurve.setOwner((String)arCurveMap.get("owner"));
		arCurve.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray((Object[])arCurveMap.get("correction_matrix")));

		return arCurve;
	}

	private static ARArrow deserializeARArrow(String arArrowId, Map<String, Object> arArrowMap) {
		ARArrow arArrow = new ARArrow();
		arArrow.setId(arArrowId);
		// surface_vertices are xyz triples, which deserializeVertices expands to four floats per
		// vertex.
		arArrow.setVertices(deserializeVertices((Object[]) arArrowMap.get("surface_vertices")));
		arArrow.setColor((String)arArrowMap.get("color"));
		arArrow.setOwner((String)arArrowMap.get("owner"));
		arArrow.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray((Object[])arArrowMap.get("correction_matrix")));

		return arArrow;
	}

	private static ARPushPin deserializeARPushPin(String arPushPinId, Map<String, Object> arPushPinMap) {
		ARPushPin arPushPin = new ARPushPin();
		arPushPin.setId(arPushPinId);
		arPushPin.setOwner((String)arPushPinMap.get("owner"));
		arPushPin.setColor((String)arPushPinMap.get("color"));
		// Unlike the 2D shapes, the AR push pin keeps zindex as an int.
		arPushPin.setzIndex(((Integer)arPushPinMap.get("zindex")).intValue());
		arPushPin.setPose(Utils.getFloatArrayFromObjectArray((Object[])arPushPinMap.get("pose")));
		arPushPin.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray((Object[])arPushPinMap.get("correction_matrix")));

		return arPushPin;
	}

	// Expands xyz triples into xyzw quadruples with w = 1
	static float[] deserializeVertices(Object[] serializedVertices) {
		float[] vertices;
		if (serializedVertices != null && serializedVertices.length > 0) {
			// Each triple gets one extra slot for its w, so the input length is expected to be a
			// multiple of three.
			int padding = serializedVertices.length / 3;
			vertices = new float[serializedVertices.length + padding];
			int offset = 0;
			for (int i = 0; i < serializedVertices.length; i++) {
				// Before each value is written, landing on slot 3 of a group of four means the
				// previous triple is complete. That slot gets w = 1, and later values shift right
				// by one. For inputs x0 y0 z0 x1 y1 z1 the output is x0 y0 z0 1 x1 y1 z1 1.
				if ((i + offset) % 4 > 2) {
					vertices[i + offset++] = 1.0f;
				}
				vertices[i + offset] = (float)(double)serializedVertices[i];
			}

			// The loop only inserts a w ahead of the next triple, so the last vertex's w has to be
			// set here.
			vertices[vertices.length - 1] = 1.0f;
		} else {
			// A null or empty input yields an empty array rather than null.
			vertices = new float[0];
		}

		return vertices;
	}
}
