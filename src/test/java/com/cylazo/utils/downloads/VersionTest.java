package com.cylazo.utils.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

  @Test
  public void ordersByFirstDifferingComponentThenLength() {
    assertEquals(0, new Version("1.2.3").compareTo(new Version("1.2.3")));
    // Components compare as numbers, not text: 10 beats 9 at the second place, and that decides
    // it.
    assertEquals(1, new Version("1.10.0").compareTo(new Version("1.9.9")));
    assertEquals(-1, new Version("1.0.1").compareTo(new Version("1.1.0")));
    // When all shared components match, the longer version ranks higher, and results are exactly 1
    // or -1.
    assertEquals(1, new Version("1.0.0").compareTo(new Version("1.0")));
    assertEquals(-1, new Version("1.0").compareTo(new Version("1.0.0")));
  }

  @Test
  public void majorUpdateNeedsAHigherComponentBeforeTheLastSharedOne() {
    // A win at the first or second place gives true, while 1.0.1 over 1.0.0, a win only at the
    // last shared place, gives false.
    assertTrue(new Version("2.0.5").compareMajorUpdateTo(new Version("1.9.9")));
    assertTrue(new Version("1.1.0").compareMajorUpdateTo(new Version("1.0.9")));
    assertFalse(new Version("1.0.1").compareMajorUpdateTo(new Version("1.0.0")));
    assertFalse(new Version("1.0.0").compareMajorUpdateTo(new Version("2.0.0")));
    assertFalse(new Version("1.0.0").compareMajorUpdateTo(new Version("1.0.0")));
  }

  @Test
  public void unparsableVersionFallsBackToDefault() {
    assertEquals("1.0.0.0", new Version("x.y").toString());
    assertEquals("1.0.0.0", new Version(null).toString());
  }
}
