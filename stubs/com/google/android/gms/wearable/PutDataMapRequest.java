// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// builds a data item from a path and a DataMap.
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
  private final String path;
  private final DataMap dataMap = new DataMap();

  private PutDataMapRequest(String path) {
    this.path = path;
  }

  public static PutDataMapRequest create(String path) {
    return new PutDataMapRequest(path);
  }

  public DataMap getDataMap() {
    return dataMap;
  }

  /** Takes a copy of the map as it is now. */
  public PutDataRequest asPutDataRequest() {
    return new PutDataRequest(path, new DataMap(dataMap));
  }
}
