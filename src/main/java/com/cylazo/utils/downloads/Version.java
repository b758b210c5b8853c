/*
 * Parses dotted numeric version strings such as 2.10.1 into integer components and orders them
 * component by component. Input that is null or has a non-numeric segment becomes 1.0.0.0.
 */
package com.cylazo.utils.downloads;

import java.util.Arrays;

public class Version {
  private int[] components;

  public Version(String versionString) {
    try {
      String[] componentsStrings = versionString.split("\\.");
      components = new int[componentsStrings.length];
      for (int i = 0; i < componentsStrings.length; i++) {
        // An empty or non-numeric segment, as in 1..2 or 1.a, throws NumberFormatException, and
        // the whole version falls back to the default.
        components[i] = Integer.valueOf(componentsStrings[i]);
      }
    }
    catch (NullPointerException | NumberFormatException e) {
      resetToDefault();
    }
  }

  private void resetToDefault() {
    components = new int[]{1, 0, 0, 0};
  }

  /**
   * Returns true iff this is bigger than {@code other} in a component before the last one both
   * versions share.
   */
  public boolean compareMajorUpdateTo(Version other) {
    if (compareTo(other) > 0) {
      int numOfComponents = Math.min(components.length, other.components.length);
      // The last shared component is left out of the loop: 2.0 against 1.9 counts as a major
      // update, but 1.2.3 against 1.2.0 does not.
      for (int i = 0; i < numOfComponents - 1; i++) {
        if (components[i] > other.components[i]) {
          return true;
        }
        if (components[i] < other.components[i]) {
          return false;
        }
      }
    }
    return false;
  }

  public int compareTo(Version other) {
    if (equals(other)) {
      return 0;
    }
    int numOfComponents = Math.min(components.length, other.components.length);
    for (int i = 0; i < numOfComponents; i++) {
      if (components[i] > other.components[i]) {
        return 1;
      }
      if (components[i] < other.components[i]) {
        return -1;
      }
    }
    // Equal arrays already returned 0 above, so here one version is a prefix of the other and the
    // longer one wins: 1.2.0 beats 1.2.
    if (components.length > other.components.length) {
      return 1;
    }
    else {
      return -1;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Version) {
      Version other = (Version) obj;
      return Arrays.equals(components, other.components);
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < components.length; i++) {
      builder.append(components[i]);
      builder.append('.');
    }
    // Drops the trailing dot appended after the last component.
    builder.deleteCharAt(builder.length() - 1);
    return builder.toString();
  }
}
