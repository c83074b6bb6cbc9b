// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// a small key/value map of a data item's fields.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public final class DataMap {
  private final Map<String, Object> values = new HashMap<>();

  public DataMap() {}

  DataMap(DataMap other) {
    values.putAll(other.values);
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putLong(String key, long value) {
    values.put(key, value);
  }

  /** The string under the key, or null when absent or not a string. */
  public String getString(String key) {
    Object value = values.get(key);
    return value instanceof String ? (String) value : null;
  }

  /** The long under the key, or 0 when absent or not a long. */
  public long getLong(String key) {
    Object value = values.get(key);
    return value instanceof Long ? (Long) value : 0L;
  }
}
