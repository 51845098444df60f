/*
 * Checks how CorrectedPageInfo turns a start index and count into a server page, page size and
 * offset so that one page covers the whole range.
 */
package com.renvevex.lime.contactdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CorrectedPageInfoTest {

    /** The server page (numbered from 1) must hold the whole requested range, starting at the offset. */
    @Test
    public void rangeFitsInOnePage() {
        CorrectedPageInfo first = new CorrectedPageInfo(0, 38);
        assertEquals(1, first.getPage());
        assertEquals(38, first.getPageSize());
        assertEquals(0, first.getOffset());

        // Start 48, count 20: page 3 of size 23 begins at (3 - 1) * 23 = 46, offset 2 reaches 48,
        // and 2 + 20 = 22 fits in 23.
        CorrectedPageInfo crossing = new CorrectedPageInfo(48, 20);
        assertEquals(3, crossing.getPage());
        assertEquals(23, crossing.getPageSize());
        assertEquals(2, crossing.getOffset());

        // Sweeps starts 0 to 294 in steps of 7 and counts 1 to 56 in steps of 5, checking the same
        // three rules for each pair.
        for (int start = 0; start < 300; start += 7) {
            for (int count = 1; count < 60; count += 5) {
                CorrectedPageInfo info = new CorrectedPageInfo(start, count);
                int pageStart = (info.getPage() - 1) * info.getPageSize();
                assertEquals(start, pageStart + info.getOffset());
                assertTrue(info.getPageSize() >= count);
                assertTrue(info.getOffset() + count <= info.getPageSize());
            }
        }
    }
}
