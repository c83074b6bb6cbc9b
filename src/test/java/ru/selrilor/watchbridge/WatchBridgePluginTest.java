/*
 * Robolectric tests that drive the WatchBridge plugin through the Harness and check the results
 * against the in-process Wearable layer. Each call goes plugin, then data or message client, then
 * Wearable's static state, which the test reads back through its hooks: pairing status, the
 * credentials data item, and the messages received.
 */
package ru.selrilor.watchbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.Wearable.ReceivedMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.selrilor.cinema.Harness;

@RunWith(RobolectricTestRunner.class)
public class WatchBridgePluginTest {
  static final String W = "WatchBridge";
  static final String CREDS = "{baseUrl: 'https://cinema.example', pairingToken: 'p1', accessToken: 'a1'}";
  Harness app;

  @Before
  public void setUp() {
    // Wearable keeps nodes, items and messages in static fields, so it must be cleared before each
    // test or state from an earlier test would carry over.
    Wearable.reset();
    app = Harness.start();
  }

  @Test
  public void talksToThePairedWatch() throws Exception {
    assertEquals("{\"platform\":\"wearos\",\"supported\":true,\"paired\":false,\"appInstalled\":false,\"reachable\":false}",
        app.ok(W, "getStatus", "{}").toString());

    // Once a nearby node with the watch app is paired, the status reports "wear-" plus the node
    // id, here n7 giving wear-n7.
    Wearable.pairNode("n7", "Test Watch", true, true);
    JSONObject status = app.ok(W, "getStatus", "{}");
    assertTrue(status.getBoolean("paired") && status.getBoolean("appInstalled") && status.getBoolean("reachable"));
    assertEquals("wear-n7", status.getString("deviceId"));
    assertEquals("Test Watch", status.getString("deviceName"));

    assertTrue(app.ok(W, "sendCredentials", CREDS).getBoolean("delivered"));
    DataMap item = Wearable.dataItem(WatchBridgePlugin.PATH_CREDENTIALS);
    assertEquals("https://cinema.example", item.getString("baseUrl"));
    assertEquals("p1", item.getString("pairingToken"));
    assertEquals("a1", item.getString("accessToken"));
    // The stored item carries the chosen watch's device id next to the three credential fields.
    assertEquals("wear-n7", item.getString("deviceId"));

    // Clearing deletes the data item and also messages the watch, which is why two messages arrive
    // in total: first "clear", then "refresh", both on the refresh path.
    app.ok(W, "clearCredentials", "{}");
    assertNull(Wearable.dataItem(WatchBridgePlugin.PATH_CREDENTIALS));
    app.ok(W, "requestRefresh", "{}");
    List<ReceivedMessage> got = Wearable.receivedMessages();
    assertEquals(2, got.size());
    assertEquals("n7", got.get(0).nodeId);
    assertEquals("/selrilor/watch/refresh", got.get(0).path);
    assertEquals("clear", got.get(0).text());
    assertEquals("refresh", got.get(1).text());
  }

  @Test
  public void checksCredentialsAndWritesThemWithoutAWatch() throws Exception {
    String required = "baseUrl, pairingToken and accessToken are required";
    assertEquals(required, app.error(W, "sendCredentials", "{baseUrl: 'https://cinema.example', pairingToken: 'p'}"));
    // Plain http is rejected for this host, but the next call shows http to localhost:8080 is
    // accepted.
    assertEquals("baseUrl must be https", app.error(W, "sendCredentials", CREDS.replace("https://cinema", "http://cinema")));
    assertFalse(app.ok(W, "sendCredentials", CREDS.replace("https://cinema.example", "http://localhost:8080")).getBoolean("delivered"));
    DataMap item = Wearable.dataItem(WatchBridgePlugin.PATH_CREDENTIALS);
    assertEquals("http://localhost:8080", item.getString("baseUrl"));
    // With no watch paired, the credentials are still written with an empty deviceId, and
    // delivered is false.
    assertEquals("", item.getString("deviceId"));
  }

  @Test
  public void picksANearbyWatchAndCountsANodeWithoutTheApp() throws Exception {
    // A node without the watch-app capability still counts as paired.
    Wearable.pairNode("phone-hub", "Hub", true, false);
    JSONObject status = app.ok(W, "getStatus", "{}");
    assertTrue(status.getBoolean("paired"));
    assertFalse(status.getBoolean("appInstalled"));

    // "far" is paired first, but "near" is chosen because it is nearby.
    Wearable.pairNode("far", "Far", false, true);
    Wearable.pairNode("near", "Near", true, true);
    assertEquals("wear-near", app.ok(W, "getStatus", "{}").getString("deviceId"));
  }
}
