/*
 * Keeps the current drawn annotations in seven separate maps: pointers, arrows, curves and push
 * pins, plus AR curves, AR push pins and AR arrows. Each map is keyed by the item's own getId()
 * and keeps insertion order, so iteration follows the order in which items were first added. Each
 * kind offers get-all, get-by-key, replace-all, add and remove operations, and clear empties every
 * map at once.
 */
package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.AbstractIdentifiable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Telestration extends AbstractIdentifiable<String>{
    /**
     * Re-adding an item whose id is already present replaces the stored value but keeps its
     * original position in iteration order.
     */
    private final Map<String, Pointer> mPointers = new LinkedHashMap<String, Pointer>();
    private final Map<String, Arrow> mArrows = new LinkedHashMap<String, Arrow>();

    private final Map<String, Curve> mCurves = new LinkedHashMap<String, Curve>();
    private final Map<String, PushPin> pushPins = new LinkedHashMap<String, PushPin>();

    private final Map<String, ARCurve> arCurves = new LinkedHashMap<String, ARCurve>();
    private final Map<String, ARPushPin> arPushPins = new LinkedHashMap<String, ARPushPin>();
    private final Map<String, ARArrow> arArrows = new LinkedHashMap<String, ARArrow>();

    public Collection<Pointer> getPointers() {
        // Returns the live values view, not a copy: later adds and removes show through it, and
        // removing from it removes from the map.
        return mPointers.values();
    }

    /**
     * Keys are the pointers' getId() values, as stored by addPointer and setPointers.
     */
    public Pointer getPointer(String userName) {
        return mPointers.get(userName);
    }

    public void setPointers(Set<Pointer> pointerSet) {
        // Clearing first makes this a full replacement: an empty set leaves no pointers, and among
        // set entries that share an id, the one iterated last is kept.
        mPointers.clear();
        for (Pointer p : pointerSet) {
            mPointers.put(p.getId(), p);
        }
    }

    public void addPointer(Pointer pointer) {
        // A null pointer fails on getId() before anything is stored.
        mPointers.put(pointer.getId(), pointer);
    }

    public void removePointer(String participantId) {
        // Removing an absent key does nothing and reports nothing, unlike the AR removers.
        mPointers.remove(participantId);
    }

    public Collection<Arrow> getArrows() {
        return mArrows.values();
    }

    public Arrow getArrow(String participantId) {
        return mArrows.get(participantId);
    }

    public void setArrows(Set<Arrow> arrowSet) {
        mArrows.clear();
        for (Arrow a : arrowSet) {
            mArrows.put(a.getId(), a);
        }
    }

    public void addArrow(Arrow arrow) {
        mArrows.put(arrow.getId(), arrow);
    }

    public void removeArrow(String participantId) {
        mArrows.remove(participantId);
    }

    public Collection<Curve> getCurves() {
        return mCurves.values();
    }

    public Curve getCurve(String participantId) {
        return mCurves.get(participantId);
    }

    public void setCurves(Set<Curve> curveSet) {
        mCurves.clear();
        for (Curve c : curveSet) {
            mCurves.put(c.getId(), c);
        }
    }

    public void addCurve(Curve curve) {
        mCurves.put(curve.getId(), curve);
    }

    public void removeCurve(String participantId) {
        mCurves.remove(participantId);
    }

    public Collection<PushPin> getPushPins() {
        return pushPins.values();
    }

    public PushPin getPushPin(String participantId) {
        return pushPins.get(participantId);
    }

    public void setPushPins(Set<PushPin> pushPinSet) {
        pushPins.clear();
        for (PushPin c : pushPinSet) {
            pushPins.put(c.getId(), c);
        }
    }

    public void addPushPin(PushPin pushPin) {
        pushPins.put(pushPin.getId(), pushPin);
    }

    public void removePushPin(String participantId) {
        pushPins.remove(participantId);
    }



    public Collection<ARCurve> getARCurves() {
        return arCurves.values();
    }

    public ARCurve getARCurve(String participantId) {
        return arCurves.get(participantId);
    }

    /**
     * Follows the same replace-all rule as setPointers: the map is cleared first, and the last
     * entry for each id wins.
     */
    public void setARCurves(Set<ARCurve> curveSet) {
        arCurves.clear();
        for (ARCurve c : curveSet) {
            arCurves.put(c.getId(), c);
        }
    }

    public void addARCurve(ARCurve curve) {
        arCurves.put(curve.getId(), curve);
    }

    public boolean removeARCurve(String participantId) {
        // Returns true only when a curve was stored under that key; a second call with the same
        // key returns false.
        if (arCurves.remove(participantId) != null) return true;
        return false;
    }

    public Collection<ARPushPin> getARPushPins() {
        return arPushPins.values();
    }

    public ARPushPin getARPushPin(String participantId) {
        return arPushPins.get(participantId);
    }

    public void setARPushPins(Set<ARPushPin> pushPinSet) {
        arPushPins.clear();
        for (ARPushPin c : pushPinSet) {
            arPushPins.put(c.getId(), c);
        }
    }

    public void addARPushPin(ARPushPin pushPin) {
        arPushPins.put(pushPin.getId(), pushPin);
    }

    /**
     * Gives the same boolean outcome as removeARCurve, for the AR push-pin map.
     */
    public boolean removeARPushPin(String participantId) {
        if (arPushPins.remove(participantId) != null) return true;
        return false;
    }

    public Collection<ARArrow> getARArrows() {
        return arArrows.values();
    }

    public ARArrow getARArrow(String participantId) {
        return arArrows.get(participantId);
    }

    public void setARArrows(Set<ARArrow> arrows) {
        arArrows.clear();
        for (ARArrow c : arrows) {
            arArrows.put(c.getId(), c);
        }
    }

    public void addARArrow(ARArrow arrow) {
        arArrows.put(arrow.getId(), arrow);
    }

    public boolean removeARArrow(String participantId) {
        if (arArrows.remove(participantId) != null) return true;
        return false;
    }

    /**
     * Empties all seven maps; views obtained earlier from the getters become empty too.
     */
    public void clear() {
        mPointers.clear();
        mArrows.clear();
        mCurves.clear();
        pushPins.clear();

        arCurves.clear();
        arPushPins.clear();
        arArrows.clear();
    }
}
