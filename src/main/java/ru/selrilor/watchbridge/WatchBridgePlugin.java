/*
 * Lets the phone app hand sign-in credentials to a companion Wear OS app and query it through the
 * Play Services Wearable APIs. Every plugin method queues its work on one background thread,
 * because each step blocks in Tasks.await with a timeout. findWatchNode picks a reachable node
 * that advertises the watch-app capability, and the other methods build on it. Failures become
 * negative results or plain resolves rather than rejections. Credentials travel as a synced data
 * item, while refresh and clear signals go as direct messages.
 */
package ru.selrilor.watchbridge;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "WatchBridge")
public class WatchBridgePlugin extends Plugin {
  /**
   * PATH_CREDENTIALS names the data item that is written and deleted below; PATH_REFRESH is the
   * message path for both the "refresh" and "clear" payloads.
   */
  static final String PATH_CREDENTIALS = "/selrilor/watch/credentials";
  static final String PATH_REFRESH = "/selrilor/watch/refresh";
  static final String CAPABILITY = "selrilor_watch_app";

  /**
   * With a single thread, plugin calls run one at a time in the order submitted and never on the
   * main thread.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  // Picks a reachable node with the watch app, preferring a nearby one.
  private Node findWatchNode() throws Exception {
    // Throws after 5 s or on any Play Services failure, and every caller catches it.
    CapabilityInfo capability = Tasks.await(
        Wearable.getCapabilityClient(getContext())
            .getCapability(CAPABILITY, CapabilityClient.FILTER_REACHABLE),
        5, TimeUnit.SECONDS);
    Node selected = null;
    // Keeps the last nearby node, or the first node when none is nearby. For A (not nearby), B
    // (nearby), C (not nearby) it picks A, then B, and keeps B. An empty set gives null.
    for (Node node : capability.getNodes()) {
      if (selected == null || node.isNearby()) selected = node;
    }
    return selected;
  }

  private boolean anyWearNodeConnected() {
    try {
      return !Tasks.await(Wearable.getNodeClient(getContext()).getConnectedNodes(), 5, TimeUnit.SECONDS).isEmpty();
    } catch (Exception ignored) {
      return false;
    }
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    io.execute(() -> {
      JSObject result = new JSObject();
      result.put("platform", "wearos");
      try {
        Node watch = findWatchNode();
        result.put("supported", true);
        // A watch without the app still counts as paired when any Wear node is connected.
        result.put("paired", watch != null || anyWearNodeConnected());
        result.put("appInstalled", watch != null);
        result.put("reachable", watch != null);
        if (watch != null) {
          result.put("deviceId", "wear-" + watch.getId());
          result.put("deviceName", watch.getDisplayName());
        }
      } catch (Exception ignored) {
        // Treat any Play Services/GMS failure as an unsupported optional peer.
        result.put("supported", false);
        result.put("paired", false);
        result.put("appInstalled", false);
      }
      call.resolve(result);
    });
  }

  @PluginMethod
  public void sendCredentials(PluginCall call) {
    String baseUrl = call.getString("baseUrl");
    String pairingToken = call.getString("pairingToken");
    String accessToken = call.getString("accessToken");
    if (baseUrl == null || pairingToken == null || accessToken == null) {
      call.reject("baseUrl, pairingToken and accessToken are required");
      return;
    }
    Uri parsed = Uri.parse(baseUrl);
    if (!"https".equals(parsed.getScheme()) && !"localhost".equals(parsed.getHost())) {
      call.reject("baseUrl must be https");
      return;
    }

    io.execute(() -> {
      boolean delivered = false;
      try {
        Node watch = findWatchNode();
        PutDataMapRequest request = PutDataMapRequest.create(PATH_CREDENTIALS);
        DataMap map = request.getDataMap();
        map.putString("baseUrl", baseUrl);
        map.putString("pairingToken", pairingToken);
        map.putString("accessToken", accessToken);
        map.putString("accessExpiresAt", call.getString("accessExpiresAt", ""));
        map.putString("pairingExpiresAt", call.getString("pairingExpiresAt", ""));
        map.putString("deviceId", watch != null ? "wear-" + watch.getId() : "");
        // The timestamp makes each write differ from the one before, even when the credentials
        // repeat.
        map.putLong("at", System.currentTimeMillis());
        PutDataRequest dataRequest = request.asPutDataRequest().setUrgent();
        Tasks.await(Wearable.getDataClient(getContext()).putDataItem(dataRequest), 10, TimeUnit.SECONDS);
        // The item is written even when no watch was found, but delivered is true only if a node
        // existed and the put finished within 10 s.
        delivered = watch != null;
      } catch (Exception ignored) {
        // Reported as not delivered.
      }
      JSObject result = new JSObject();
      result.put("delivered", delivered);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void clearCredentials(PluginCall call) {
    io.execute(() -> {
      try {
        // With no host in the URI, the delete matches this path whatever node wrote it. It runs
        // before, and regardless of, the watch lookup.
        Uri uri = new Uri.Builder().scheme("wear").path(PATH_CREDENTIALS).build();
        Tasks.await(Wearable.getDataClient(getContext()).deleteDataItems(uri), 10, TimeUnit.SECONDS);
        Node watch = findWatchNode();
        if (watch != null) {
          Tasks.await(Wearable.getMessageClient(getContext()).sendMessage(
              watch.getId(), PATH_REFRESH, "clear".getBytes(StandardCharsets.UTF_8)), 5, TimeUnit.SECONDS);
        }
      } catch (Exception ignored) {
        // Best effort.
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void requestRefresh(PluginCall call) {
    io.execute(() -> {
      try {
        Node watch = findWatchNode();
        if (watch != null) {
          Tasks.await(Wearable.getMessageClient(getContext()).sendMessage(
              watch.getId(), PATH_REFRESH, "refresh".getBytes(StandardCharsets.UTF_8)), 5, TimeUnit.SECONDS);
        }
      } catch (Exception ignored) {
        // Best effort.
      }
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Stops new work from being accepted, while tasks already queued still run.
    io.shutdown();
    super.handleOnDestroy();
  }
}
