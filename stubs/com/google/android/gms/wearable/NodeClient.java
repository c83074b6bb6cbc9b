// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// lists the paired nodes as the connected ones.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public final class NodeClient {
  NodeClient() {}

  public Task<List<Node>> getConnectedNodes() {
    return Tasks.forResult(Wearable.allNodes());
  }
}
