package com.torvator.camera.yearclass;

import static org.junit.Assert.assertEquals;

import com.torvator.camera.CallProfile;

import org.junit.Test;

public class YearClassTest {
    private static final long GB = 1024L * 1024 * 1024;

    @Test
    public void slowestOfCpuAndMemoryDecides() {
        assertEquals(CallProfile.HDD, YearClass.classify(8, 2400000, 4 * GB));
        assertEquals(CallProfile.MEDIUM, YearClass.classify(8, 2400000, GB + GB / 2));
        assertEquals(CallProfile.VERY_LOW, YearClass.classify(4, 900000, 4 * GB));
        // figures that cannot be read do not lower the profile
        assertEquals(CallProfile.HIGH, YearClass.classify(4, -1, -1));
    }
}
