/*
 * Holds the schema-8 session parameters decoded from a key/value map. The inherited ParamsSchema5
 * constructor reads the older keys first, and then this constructor adds photo AR metadata, the AR
 * channel, the AR tracking status and the telestration mode. Each value is converted once, at
 * construction, into a typed field. After that, values change only through the setters, which
 * RoleSchema8 calls when it delegates to its Params. toString renders a multi-line dump that mixes
 * these AR fields with inherited ones.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

/**
 * Params for schema version 8: adds AR channel, AR tracking status, photo AR metadata
 * and telestration mode.
 */

class ParamsSchema8 extends ParamsSchema5 implements Params {

    //AR
    ARChannel sessionArChannel;
    SessionArTrackingStatus sessionArTrackingStatus;
    PhotoArMetaData photoArMetaData;

    //Telestration
    SessionTelestrationMode sessionTelestrationMode;

    /**
     * The map must not be null, because get and containsKey are called on it directly. Keys that
     * are absent fall back to defaults rather than throwing.
     */
    ParamsSchema8(Map<String, Object> map) {
        super(map);

        //AR
        Map<String, Object> photo_ar_meta_data = (Map<String, Object>) map.get("photo_ar_meta_data");
        // An absent or null photo_ar_meta_data entry still yields a PhotoArMetaData built from
        // null, so the field is never null after construction. A present entry must be a Map, or
        // the unchecked cast above throws ClassCastException.
        if (photo_ar_meta_data != null) {
            photoArMetaData = new PhotoArMetaData(photo_ar_meta_data);
        } else {
            photoArMetaData = new PhotoArMetaData(null);
        }

        sessionArChannel = ARChannel.fromString(map.containsKey("session_ar_channel") ? (String) map.get("session_ar_channel") : "");
        // An absent key maps to 0 here, and to the empty string for the channel above, before the
        // fromInt/fromString lookup; the telestration key below works the same way. A present key
        // must hold a non-null Integer, because the (int) cast unboxes it and a Long or null value
        // would throw.
        sessionArTrackingStatus = SessionArTrackingStatus.fromInt(map.containsKey("session_ar_tracking_status") ? ((int) map.get("session_ar_tracking_status")) : 0);

        //Telestration
        sessionTelestrationMode = SessionTelestrationMode.fromInt(map.containsKey("session_telestration_mode") ? ((int) map.get("session_telestration_mode")) : 0);
    }

    @Override
    public ARChannel getSessionArChannel() {
        return sessionArChannel;
    }

    @Override
    public void setSessionArChannel(ARChannel sessionArChannel) {
        this.sessionArChannel = sessionArChannel;
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        return photoArMetaData;
    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData photoArMetaData) {
        this.photoArMetaData = photoArMetaData;
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus) {
        this.sessionArTrackingStatus = sessionArTrackingStatus;
    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode sessionTelestrationMode) {
        this.sessionTelestrationMode = sessionTelestrationMode;
    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return sessionTelestrationMode;
    }

    @Override
    public String toString() {
        // The header names the runtime class, so a subclass instance reports its own name. Each
        // following line is a label, a tab and the value's own toString.
        String desc = ">>>>>>> Params " + this.getClass().getSimpleName() + "\n";
        desc += String.format("sessionArChannel \t%s\n", sessionArChannel);
        desc += String.format("photoArMetaData \t%s\n", photoArMetaData);
        desc += String.format("sessionArTrackingStatus \t%s\n", sessionArTrackingStatus);
        desc += String.format("Photo Mode \t%s\n", photoMode);
        desc += String.format("Helper \t%s\n", mHelper);
        desc += String.format("Receiver \t%s\n", mReceiver);
        desc += String.format("Observer \t%s\n", mObserver);
        desc += String.format("Frozen \t%s\n", mFrozen);
        desc += String.format("Photo State \t%s\n", usePhotoState);
        return desc;
    }
}
