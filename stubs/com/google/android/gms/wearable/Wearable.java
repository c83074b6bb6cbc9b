// Stand-in for play-services-wearable (which only talks to Google Play services on a device): an
// in-process Wear data layer. Hands out the clients and holds the paired nodes, data items and
// received messages, with static hooks through which a harness pairs a watch and reads what the
// phone sent.
package com.google.android.gms.wearable;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Wearable {
  /** The capability a node gets when paired with the watch app installed. */
  public static final String WATCH_APP_CAPABILITY = "selrilor_watch_app";

  // One lock guards all state: the plugin calls in from a worker thread, the harness from its own.
  private static final Object LOCK = new Object();
  private static final Map<String, PairedNode> nodes = new LinkedHashMap<>();
  private static final Map<String, DataMap> items = new LinkedHashMap<>();
  private static final List<ReceivedMessage> messages = new ArrayList<>();

  private static final CapabilityClient capabilityClient = new CapabilityClient();
  private static final NodeClient nodeClient = new NodeClient();
  private static final DataClient dataClient = new DataClient();
  private static final MessageClient messageClient = new MessageClient();

  private Wearable() {}

  public static CapabilityClient getCapabilityClient(Context context) {
    return capabilityClient;
  }

  public static NodeClient getNodeClient(Context context) {
    return nodeClient;
  }

  public static DataClient getDataClient(Context context) {
    return dataClient;
  }

  public static MessageClient getMessageClient(Context context) {
    return messageClient;
  }

  // --- Harness hooks ---

  /**
   * Pairs (or re-pairs) a node. With withWatchApp it has the watch-app capability; without it the
   * node is only connected.
   */
  public static void pairNode(String id, String displayName, boolean nearby, boolean withWatchApp) {
    synchronized (LOCK) {
      nodes.put(id, new PairedNode(id, displayName, nearby, withWatchApp));
    }
  }

  /** Forgets all nodes, data items and messages. */
  public static void reset() {
    synchronized (LOCK) {
      nodes.clear();
      items.clear();
      messages.clear();
    }
  }

  /** The data map stored under the path, or null when there is none. */
  public static DataMap dataItem(String path) {
    synchronized (LOCK) {
      DataMap map = items.get(path);
      return map == null ? null : new DataMap(map);
    }
  }

  /** Every message the nodes received, in the order sent. */
  public static List<ReceivedMessage> receivedMessages() {
    synchronized (LOCK) {
      return new ArrayList<>(messages);
    }
  }

  /** A message as a node received it. */
  public static final class ReceivedMessage {
    public final String nodeId;
    public final String path;
    public final byte[] data;

    ReceivedMessage(String nodeId, String path, byte[] data) {
      this.nodeId = nodeId;
      this.path = path;
      this.data = data;
    }

    /** The payload as UTF-8 text. */
    public String text() {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  // --- Used by the clients ---

  static Set<Node> nodesWith(String capability) {
    synchronized (LOCK) {
      Set<Node> result = new LinkedHashSet<>();
      for (PairedNode node : nodes.values()) {
        if (node.watchApp && WATCH_APP_CAPABILITY.equals(capability)) result.add(node);
      }
      return result;
    }
  }

  static List<Node> allNodes() {
    synchronized (LOCK) {
      return new ArrayList<>(nodes.values());
    }
  }

  static void putItem(String path, DataMap map) {
    synchronized (LOCK) {
      items.put(path, new DataMap(map));
    }
  }

  static int deleteItem(String path) {
    synchronized (LOCK) {
      return items.remove(path) != null ? 1 : 0;
    }
  }

  /** Records the message and returns its request id (1, 2, ...), or -1 for an unknown node. */
  static int deliver(String nodeId, String path, byte[] data) {
    synchronized (LOCK) {
      if (!nodes.containsKey(nodeId)) return -1;
      messages.add(new ReceivedMessage(nodeId, path, data == null ? new byte[0] : data.clone()));
      return messages.size();
    }
  }

  private static final class PairedNode implements Node {
    final String id;
    final String displayName;
    final boolean nearby;
    final boolean watchApp;

    PairedNode(String id, String displayName, boolean nearby, boolean watchApp) {
      this.id = id;
      this.displayName = displayName;
      this.nearby = nearby;
      this.watchApp = watchApp;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    @Override
    public boolean isNearby() {
      return nearby;
    }
  }
}
