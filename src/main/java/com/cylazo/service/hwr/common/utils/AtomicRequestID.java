/*
 * Hands out request ids that always stay negative: counting up wraps from -1 to Integer.MIN_VALUE,
 * and counting down wraps from Integer.MIN_VALUE back to -1.
 */
package com.cylazo.service.hwr.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicRequestID extends AtomicInteger {
	
    private static final long serialVersionUID = 1354364162914843940L;
    
    public AtomicRequestID() {
        set(Integer.MIN_VALUE);
    }
    
    public AtomicRequestID(int seed) {
        super(seed);
        if(seed >= 0) {
            set(Integer.MIN_VALUE);
        }
    }
    
    public synchronized int incrementAndGetRequestId() {
        int ret = incrementAndGet();
        // Example: from -1, incrementAndGet gives 0, which is replaced by Integer.MIN_VALUE.
        if(ret >= 0) {
            ret = Integer.MIN_VALUE;
            set(ret);
        }
        return ret;
    }
    
    public synchronized int decrementAndGetRequestId() {
        int ret = decrementAndGet();
        if(ret >= Integer.MAX_VALUE) {
            ret = -1;
            set(ret);
        }
        return ret;
    }
}
