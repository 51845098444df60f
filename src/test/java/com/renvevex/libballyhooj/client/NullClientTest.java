/*
 * Expects both NullClient callbacks to have run before the assertions, without any looper being
 * pumped: the remote call is rejected with an IllegalStateException, and runBlock resolves with 7.
 */
package com.renvevex.libballyhooj.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The placeholder's Deferreds are settled when returned: the callbacks the callers add run at once.
 */
public class NullClientTest {

    @Test
    public void remoteCallsFailAtOnceAndBlocksRunAtOnce() {
        List<Object> seen = new ArrayList<>();

        NullClient.getInstance().sessionGetRecentCalls("auth").addBlocks(
                value -> seen.add(value), error -> seen.add(error) ? false : null);
        NullClient.getInstance().runBlock(() -> 7).addCallback(value -> seen.add(value));

        assertTrue(String.valueOf(seen), seen.get(0) instanceof IllegalStateException);
        assertEquals(7, seen.get(1));
    }
}
