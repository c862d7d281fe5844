package com.eldanex.common.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Each name maps to a collection of values. Hashtable rejects null names and null collections.
 */
final class PropertyMap implements Serializable {
  // A map of object name-value pairs
  Map<String, Collection<String>> entries = new Hashtable<String, Collection<String>>();

  private String label;

  /**
   * Prints out the objects contained within the map.
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return entries.toString();
  }
}
