package ru.selrilor.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithEveryPlugin() throws Exception {
    Harness app = Harness.start();
    assertEquals(4, app.ok("AndroidShell", "getShellInfo", "{}").getInt("shellVersion"));
    assertTrue(app.ok("BlePeripheral", "isCentralSupported", "{}").has("supported"));
    assertFalse(app.ok("RoomPlan", "isSupported", "{}").getBoolean("supported"));
    assertEquals("android", app.ok("VoipCall", "register", "{}").getString("platform"));
    assertEquals("wearos", app.ok("WatchBridge", "getStatus", "{}").getString("platform"));
    JSONObject push = app.ok("PushNotifications", "checkPermissions", "{}");
    assertTrue(push.has("receive"));
  }
}
