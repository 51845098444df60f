package com.torvator.camera.yearclass;

import com.torvator.camera.CallProfile;

import timber.log.Timber;

/**
 * Picks the highest call profile the device's cores, CPU speed and memory can carry. It is worked
 * out once and then kept. A figure that cannot be read does not lower the profile.
 */
public class YearClass {
    private static final long GB = 1024L * 1024 * 1024;
    private static volatile CallProfile profile;

    private YearClass() {
    }

    public static CallProfile get() {
        if (profile == null) {
            profile = classify(DeviceInfo.getNumberOfCPUCores(), DeviceInfo.getCPUMaxFreqKHz(),
                    DeviceInfo.getTotalMemory());
            Timber.d("device call profile: %s", profile);
        }
        return profile;
    }

    /**
     * @param maxFreqKHz -1 when unknown
     * @param totalMemory bytes, -1 when unknown
     */
    static CallProfile classify(int cores, int maxFreqKHz, long totalMemory) {
        CallProfile byCpu;
        if (cores <= 1 || (maxFreqKHz > 0 && maxFreqKHz < 1000000)) {
            byCpu = CallProfile.VERY_LOW;
        } else if (cores <= 2 || (maxFreqKHz > 0 && maxFreqKHz < 1500000)) {
            byCpu = CallProfile.LOW;
        } else if (cores < 4 || (maxFreqKHz > 0 && maxFreqKHz < 2000000)) {
            byCpu = CallProfile.MEDIUM;
        } else if (cores < 8) {
            byCpu = CallProfile.HIGH;
        } else {
            byCpu = CallProfile.HDD;
        }

        CallProfile byMemory = CallProfile.HDD;
        if (totalMemory > 0 && totalMemory < GB) {
            byMemory = CallProfile.LOW;
        } else if (totalMemory > 0 && totalMemory < 2 * GB) {
            byMemory = CallProfile.MEDIUM;
        }
        return byCpu.getOrdinal() <= byMemory.getOrdinal() ? byCpu : byMemory;
    }
}
