/*
 * Checks that AtomicRequestID keeps ids in the negative int range and wraps both ways: counting up
 * from -2 gives -1, then Integer.MIN_VALUE, then MIN_VALUE + 1; counting down from MIN_VALUE + 1
 * reaches MIN_VALUE and then wraps to -1; and a start of 7 becomes MIN_VALUE.
 */
package com.cylazo.service.hwr.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AtomicRequestIDTest {

    @Test
    public void idsStayNegativeAndWrapBothWays() {
        AtomicRequestID up = new AtomicRequestID(-2);
        assertEquals(-1, up.incrementAndGetRequestId());
        assertEquals(Integer.MIN_VALUE, up.incrementAndGetRequestId());
        assertEquals(Integer.MIN_VALUE + 1, up.incrementAndGetRequestId());

        AtomicRequestID down = new AtomicRequestID(Integer.MIN_VALUE + 1);
        assertEquals(Integer.MIN_VALUE, down.decrementAndGetRequestId());
        assertEquals(-1, down.decrementAndGetRequestId());

        assertEquals(Integer.MIN_VALUE, new AtomicRequestID(7).get());
    }
}
