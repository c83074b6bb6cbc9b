// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// the nodes that advertise one capability.
package com.google.android.gms.wearable;

import java.util.Set;

public final class CapabilityInfo {
  private final Set<Node> nodes;

  CapabilityInfo(Set<Node> nodes) {
    this.nodes = nodes;
  }

  public Set<Node> getNodes() {
    return nodes;
  }
}
