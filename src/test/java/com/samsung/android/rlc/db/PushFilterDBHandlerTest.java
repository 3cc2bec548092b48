/*
 * Checks how the message-id filter evicts ids once full, with a real handler on the Robolectric
 * Application.
 */
package com.samsung.android.rlc.db;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushFilterDBHandlerTest {
    private final PushFilterDBHandler filter = new PushFilterDBHandler(RuntimeEnvironment.getApplication());

    /** At 100 ids the ten oldest are dropped before the next is kept. */
    @Test
    public void fullFilterDropsTheTenOldest() {
        for (int i = 0; i < 100; i++) {
            // Each of the hundred ids is new, so the filter answers false and keeps it.
            assertFalse(filter.isSameMessageID("msg" + i, "FCM"));
        }
        assertFalse(filter.isSameMessageID("new", "FCM"));
        assertTrue(filter.isSameMessageID("msg10", "FCM"));
        assertTrue(filter.isSameMessageID("new", "FCM"));
        // msg0 to msg9 were the ten dropped, so msg9 reads as unseen again, while msg10 is the
        // oldest still kept.
        assertFalse(filter.isSameMessageID("msg9", "FCM"));
    }
}
