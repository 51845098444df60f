/*
 * Names each command byte of a device protocol and turns a received byte back into its constant.
 * It does this through a lookup table filled once when the enum class loads.
 */
package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

public enum HUD_CommandBYTE {
    HC_STATUS((byte) 0),
    HC_VERSIONS((byte) 1),
    HC_DEV_INFO((byte) 2),
    HC_DEV_SETTINGS((byte) 3),
    HC_MODE_UPD((byte) 5),
    HC_MODE_QUERY((byte) 10),
    HC_MODE_SRST((byte) 15),
    HC_DISP_SIZE((byte) 32),
    HC_DISP_BRT((byte) 34),
    HC_DISP_ON((byte) 35),
    HC_DISP_INFO((byte) 47),
    HC_CAM_START((byte) 48),
    HC_CAM_SNAP((byte) 53),
    HC_CAM_STOP((byte) 58),
    HC_CAM_INFO((byte) 63),
    HC_CFG_SPEN((byte) 64),
    HC_CFG_SPDEL((byte) 65),
    HC_CFG_SPIMAGE((byte) 66),
    HC_CFG_AUTRESIZE((byte) 67),
    HC_CFG_BL((byte) 68),
    HC_CFG_APP((byte) 69),
    HC_CFG_OEM((byte) 70),
    HC_CFG_SETTINGS((byte) 71),
    HC_CFG_RESET((byte) 79),
    HC_IMU_DATA((byte) 80),
    HC_IMU_STATUS((byte) 81),
    HC_IMU_START((byte) 82),
    HC_IMU_STOP((byte) 95),
    HC_AUD_INFO((byte) 111),
    /**
     * Java bytes are signed, so codes of 128 and up appear as negatives, and Byte.MIN_VALUE is
     * -128.
     */
    HC_DEV_METRICS((byte) Byte.MIN_VALUE),
    HC_IMAGE((byte) -48),
    HC_JPEG((byte) -34),
    HC_RAW((byte) -35),
    HC_ERROR((byte) -18),
    HC_HEART_BEAT((byte) -1);
    
    private static final Map<Byte, HUD_CommandBYTE> typesByValue;
    private final byte value;

    static {
        // Runs after every constant is built, so values() is complete here, and since each code is
        // distinct no entry overwrites another.
        typesByValue = new HashMap<>();
        for (HUD_CommandBYTE type : values()) {
            typesByValue.put(Byte.valueOf(type.value), type);
        }
    }

    private HUD_CommandBYTE(byte value) {
        this.value = value;
    }

    public byte value() {
        return this.value;
    }

    /**
     * Returns null for any byte without a constant, such as 4, so callers must check the result.
     */
    public static HUD_CommandBYTE forValue(byte value) {
        return (HUD_CommandBYTE) typesByValue.get(Byte.valueOf(value));
    }
}
