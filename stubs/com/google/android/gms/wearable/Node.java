// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// a device of the in-process Wear network, paired through Wearable's harness hooks.
package com.google.android.gms.wearable;

public interface Node {
  String getId();

  String getDisplayName();

  boolean isNearby();
}
