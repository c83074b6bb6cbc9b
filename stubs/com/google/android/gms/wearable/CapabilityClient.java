// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// looks up the paired nodes with a capability. Every paired node counts as reachable.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class CapabilityClient {
  public static final int FILTER_REACHABLE = 1;

  CapabilityClient() {}

  public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
    return Tasks.forResult(new CapabilityInfo(Wearable.nodesWith(capability)));
  }
}
