// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// records each message as received by the paired node it was sent to.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class MessageClient {
  MessageClient() {}

  /** Resolves to a request id; fails for a node id that is not paired. */
  public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
    int requestId = Wearable.deliver(nodeId, path, data);
    if (requestId < 0) {
      return Tasks.forException(new IllegalStateException("Node not connected: " + nodeId));
    }
    return Tasks.forResult(requestId);
  }
}
