/*
 * Robolectric tests for the rules of the VoIP call helpers: which push data IncomingCall.fromData
 * accepts and what it defaults, when CallNotifier.cancel removes the ringing notification, and how
 * long a pending action stays readable. Times are set by writing ages straight into the call
 * preferences.
 */
package ru.selrilor.voipcall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoipCallRulesTest {
  final Application ctx = RuntimeEnvironment.getApplication();
  // System.currentTimeMillis is the host clock here, so ages are written into the store directly.
  final SharedPreferences store = ctx.getSharedPreferences("selrilor_voip_call", 0);

  /**
   * Builds push data from alternating key/value arguments and parses it; fromData gives null for
   * data that is not a usable call.
   */
  static IncomingCall call(String... pairs) {
    Map<String, String> data = new java.util.HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    return IncomingCall.fromData(data);
  }

  @Test
  public void pushDataChecks() {
    // A message type is rejected, as are an empty callId and one of 129 characters, while 128 is
    // accepted.
    assertNull(call("type", "message", "callId", "c1"));
    assertNull(call("type", "incoming_call", "callId", ""));
    assertNull(call("type", "incoming_call", "callId", "x".repeat(129)));
    long before = System.currentTimeMillis();
    // A blank callerName falls back to SELRILOR, video reads false for TRUE, and an unparseable
    // expiresAt becomes about now plus 60 s.
    IncomingCall blank = call("type", "incoming_call", "callId", "x".repeat(128), "callerName", " ",
        "expiresAt", "soon", "video", "TRUE");
    assertEquals("SELRILOR false", blank.callerName + " " + blank.video);
    assertTrue(blank.expiresAt >= before + 60_000 && blank.expiresAt <= System.currentTimeMillis() + 60_000);
    // cancel_call data also parses, and the caller name is cut to 64 characters.
    assertEquals("n".repeat(64), call("type", "cancel_call", "callId", "c1", "callerName", "n".repeat(80)).callerName);
  }

  @Test
  public void cancelSkipsAnotherRingingCallAndPassesWhenNothingRings() {
    shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // c1 rings, so a cancel for c2 leaves its notification in place.
    CallNotifier.show(ctx, call("type", "incoming_call", "callId", "c1"));
    CallNotifier.cancel(ctx, "c2");
    NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
    assertNotNull(shadowOf(notifications).getNotification(CallNotifier.NOTIFICATION_ID));
    // Once the ringing entry has expired, ringingCallId is null and a cancel for any id removes
    // the notification.
    store.edit().putLong("ringingExp", System.currentTimeMillis() - 1).commit();
    assertNull(CallStore.ringingCallId(ctx));
    CallNotifier.cancel(ctx, "c2");
    assertNull(shadowOf(notifications).getNotification(CallNotifier.NOTIFICATION_ID));
  }

  @Test
  public void pendingActionIsReadOnceWithin90Seconds() {
    // A pending action aged 85 s is still returned; at 95 s takePending gives null and clears the
    // entry.
    CallStore.setPending(ctx, "c1", "answer");
    store.edit().putLong("pendingAt", System.currentTimeMillis() - 85_000).commit();
    assertArrayEquals(new String[] {"c1", "answer"}, CallStore.takePending(ctx));
    CallStore.setPending(ctx, "c1", "answer");
    store.edit().putLong("pendingAt", System.currentTimeMillis() - 95_000).commit();
    assertNull(CallStore.takePending(ctx));
    assertFalse(store.contains("pendingCall"));
  }
}
