/*
 * Checks that on Android the RoomPlan plugin reports no support and that startScan fails with the
 * ROOM_PLAN_IOS_ONLY error code.
 */
package ru.selrilor.roomplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.selrilor.cinema.Harness;

@RunWith(RobolectricTestRunner.class)
public class RoomPlanPluginTest {
  @Test
  public void androidHasNoRoomScan() throws Exception {
    Harness app = Harness.start();
    assertFalse(app.ok("RoomPlan", "isSupported", "{}").getBoolean("supported"));
    // call gives the raw answer, whose success flag and error object are read directly.
    JSONObject answer = app.call("RoomPlan", "startScan", "{}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("ROOM_PLAN_IOS_ONLY", answer.getJSONObject("error").getString("code"));
  }
}
