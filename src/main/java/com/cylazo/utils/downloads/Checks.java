/*
 * isTrue goes through fail and throws an AssertionError when its condition is false; unlike the
 * assert statement, these checks run whether or not the JVM enables assertions.
 */
package com.cylazo.utils.downloads;

/** Assertions of the download code; a failed one throws. */
public final class Checks {

    public static final class Assert {

        public static void fail() {
            throw new AssertionError("check failed");
        }

        public static void isTrue(boolean condition) {
            if (!condition) {
                fail();
            }
        }
    }
}
