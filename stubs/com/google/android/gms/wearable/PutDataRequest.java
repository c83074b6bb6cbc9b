// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// a data item ready to be put: its path and map. Urgency changes nothing in-process.
package com.google.android.gms.wearable;

public final class PutDataRequest {
  private final String path;
  private final DataMap dataMap;

  PutDataRequest(String path, DataMap dataMap) {
    this.path = path;
    this.dataMap = dataMap;
  }

  public PutDataRequest setUrgent() {
    return this;
  }

  String getPath() {
    return path;
  }

  DataMap getDataMap() {
    return dataMap;
  }
}
