/*
 * Robolectric tests of the incoming-call flow from push to screen: data messages reach
 * SelrilorMessagingService, which either hands the call to Telecom or shows the call notification
 * itself, chosen by the Telecom shadow's permitted switch. Tests then drive connections,
 * notification actions, the IncomingCallActivity screen and the VoipCall plugin through the
 * Harness, and check events, connection states and the notification. setUp grants notifications
 * and resets the switch, so each test starts with Telecom refusing calls.
 */
package ru.selrilor.voipcall;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.telecom.Connection.STATE_ACTIVE;
import static android.telecom.Connection.STATE_DISCONNECTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.*;
import android.view.*;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowTelecomManager;
import ru.selrilor.cinema.Harness;
import ru.selrilor.cinema.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoipCallTest.Telecom.class)
public class VoipCallTest {
  /** Robolectric's Telecom answers isIncomingCallPermitted with false only; this makes it a switch. */
  @Implements(TelecomManager.class)
  public static class Telecom extends ShadowTelecomManager {
    /**
     * The switch is static and shared by all tests, so setUp resets it.
     */
    static boolean permitted;

    @Implementation
    protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
      return permitted;
    }
  }

  final Application ctx = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS);
    Telecom.permitted = false;
  }

  /**
   * Delivers a data message to a freshly built messaging service, then idles the loopers so the
   * work it posted runs.
   */
  static void push(String... pairs) {
    Map<String, String> data = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    Robolectric.buildService(SelrilorMessagingService.class).create().get()
        .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    Harness.idle();
  }

  /**
   * expiresAt lies the given number of seconds ahead; a negative count gives a call that has
   * already expired.
   */
  static void ring(String callId, int seconds) {
    push("type", "incoming_call", "callId", callId, "callerName", "Анна", "video", "true",
        "expiresAt", String.valueOf(System.currentTimeMillis() + seconds * 1000L));
  }

  Notification shown() {
    return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(CallNotifier.NOTIFICATION_ID);
  }

  ShadowTelecomManager telecom() {
    return shadowOf(ctx.getSystemService(TelecomManager.class));
  }

  /** Telecom accepts the recorded call and has the app's ConnectionService create the connection. */
  Connection allowLast() {
    return telecom().allowIncomingCall(telecom().getLastIncomingCall());
  }

  /**
   * Joins channel, title, text and template class into one string for comparison.
   */
  static String describe(Notification n) {
    return n.getChannelId() + " " + n.extras.getString(Notification.EXTRA_TITLE) + " "
        + n.extras.getString(Notification.EXTRA_TEXT) + " " + n.extras.getString(Notification.EXTRA_TEMPLATE);
  }

  @Test
  public void registerResolvesWithoutTokenAndRegistersTheSelfManagedAccount() throws Exception {
    // register resolves with no token and registers the app's phone account as self-managed.
    JSONObject result = Harness.start().ok("VoipCall", "register", "{}");
    assertEquals("{\"platform\":\"android\",\"kind\":\"fcm\"}", result.toString());
    assertEquals(List.of(ConnectionServiceBridge.handle(ctx)), telecom().getSelfManagedPhoneAccounts());
  }

  @Test
  public void incomingCallPushRingsAndCancelTakesItDown() {
    // With Telecom refusing, the push shows the call-style notification itself, and the cancel
    // removes it.
    ring("c1", 30);
    assertEquals("selrilor_incoming_calls Анна Входящий видеозвонок android.app.Notification$CallStyle",
        describe(shown()));
    push("type", "cancel_call", "callId", "c1");
    assertNull(shown());

    // With Telecom allowing, the call goes through the ConnectionService: the connection rings,
    // self-managed and with the caller's name.
    Telecom.permitted = true;
    ring("c2", 30);
    Connection c2 = allowLast();
    assertEquals(Connection.STATE_RINGING, c2.getState());
    assertEquals("Анна", c2.getCallerDisplayName());
    assertEquals(Connection.PROPERTY_SELF_MANAGED, c2.getConnectionProperties());
    // Telecom's request to show the incoming UI is what brings up the notification.
    c2.onShowIncomingCallUi();
    assertNotNull(shown());
    push("type", "cancel_call", "callId", "c2");
    // A cancel disconnects the ringing connection and removes the notification.
    assertEquals(STATE_DISCONNECTED, c2.getState());
    assertNull(shown());

    ring("c3", 30);
    Connection c3 = allowLast();
    // Once answered, the connection stays active through a cancel.
    c3.onAnswer();
    push("type", "cancel_call", "callId", "c3");
    assertEquals(STATE_ACTIVE, c3.getState());

    // The expired c4 reaches neither Telecom nor the notification, so the incoming calls stay at
    // c2 and c3.
    ring("c4", -1);
    assertEquals(2, telecom().getAllIncomingCalls().size());
    assertNull(shown());

    // Telecom fails to create a call whose fields are the request's own extras: the notification shows.
    Bundle fields = new Bundle();
    fields.putString(IncomingCall.EXTRA_CALL_ID, "c5");
    PhoneAccountHandle handle = ConnectionServiceBridge.handle(ctx);
    // When Telecom fails to create the call, the call id in the request extras is enough to show
    // the notification.
    Robolectric.buildService(SelrilorConnectionService.class).create().get()
        .onCreateIncomingConnectionFailed(handle, new ConnectionRequest(handle, null, fields));
    assertNotNull(shown());
  }

  @Test
  public void answerAndDeclineFromNotificationAndConnection() throws Exception {
    // An answer tap that cold-starts the app: the event waits for the page's listener.
    Harness app = Harness.start(new Intent(Intent.ACTION_MAIN).putExtra(IncomingCall.EXTRA_CALL_ID, "c0")
        .putExtra(IncomingCall.EXTRA_ACTION, "answer"));
    app.listen("VoipCall", "callAnswered");
    assertEquals("c0", app.awaitEvent("callAnswered").getString("callId"));
    app.listen("VoipCall", "callDeclined");
    ring("c1", 30);
    // Declining from the notification removes it, fires callDeclined and stores a pending action
    // that getPendingAction hands out once.
    shown().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
    Harness.idle();
    assertNull(shown());
    assertEquals("c1", app.awaitEvent("callDeclined").getString("callId"));
    assertEquals("{\"callId\":\"c1\",\"action\":\"decline\"}", app.ok("VoipCall", "getPendingAction", "{}").toString());
    assertEquals("{}", app.ok("VoipCall", "getPendingAction", "{}").toString());

    Telecom.permitted = true;
    ring("c2", 30);
    Connection c2 = allowLast();
    c2.onShowIncomingCallUi();
    // Answering from a Telecom-backed notification launches MainActivity; delivering that intent
    // fires callAnswered, activates the connection and clears the notification.
    shown().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class).send();
    Intent launch = shadowOf(ctx).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    app.controller.newIntent(launch);
    assertEquals("c2", app.awaitEvent("callAnswered").getString("callId"));
    assertEquals(STATE_ACTIVE, c2.getState());
    assertNull(shown());

    ring("c3", 30);
    Connection c3 = allowLast();
    // Answering through Telecom fires callAnswered as well.
    c3.onAnswer();
    assertEquals(STATE_ACTIVE, c3.getState());
    assertEquals("c3", app.awaitEvent("callAnswered").getString("callId"));

    ring("c4", 30);
    Connection c4 = allowLast();
    // Rejecting through Telecom disconnects with REJECTED and fires callDeclined.
    c4.onReject();
    assertEquals(DisconnectCause.REJECTED, c4.getDisconnectCause().getCode());
    assertEquals("c4", app.awaitEvent("callDeclined").getString("callId"));
  }

  /**
   * Collects each TextView, Buttons included, depth-first as class name and text.
   */
  static void texts(View view, List<String> out) {
    if (view instanceof TextView t) out.add(t.getClass().getSimpleName() + ":" + t.getText());
    if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
  }

  @Test
  public void callScreenShowsTheCallerAndCloses() throws Exception {
    // The phone is locked: Robolectric's keyguard takes a null dismiss callback only then.
    shadowOf(ctx.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    ring("c1", 30);
    // The full-screen intent starts IncomingCallActivity, which the test builds from the recorded
    // intent.
    shown().fullScreenIntent.send();
    Intent screen = shadowOf(ctx).getNextStartedActivity();
    IncomingCallActivity first = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    List<String> seen = new ArrayList<>();
    texts(first.findViewById(android.R.id.content), seen);
    // The screen shows the caller, the subtitle, then the decline and answer buttons.
    assertEquals(List.of("TextView:Анна", "TextView:Входящий видеозвонок SELRILOR", "Button:Отклонить",
        "Button:Ответить"), seen);
    // A close broadcast for another call leaves the screen open, and one for c1 finishes it.
    for (String id : new String[] {"c2", "c1"}) {
      ctx.sendBroadcast(new Intent(CallNotifier.ACTION_CLOSE_INCOMING_UI).setPackage(ctx.getPackageName())
          .putExtra(IncomingCall.EXTRA_CALL_ID, id));
      Harness.idle();
      assertEquals(id.equals("c1"), first.isFinishing());
    }
    // Tapping answer finishes the screen and launches an intent with action answer.
    IncomingCallActivity second = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    ArrayList<View> answer = new ArrayList<>();
    second.getWindow().getDecorView().findViewsWithText(answer, "Ответить", View.FIND_VIEWS_WITH_TEXT);
    answer.get(0).performClick();
    assertTrue(second.isFinishing());
    assertEquals("answer", shadowOf(ctx).getNextStartedActivity().getStringExtra(IncomingCall.EXTRA_ACTION));
    IncomingCallActivity third = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    // Left alone, the screen finishes after 31 s of main-looper time, just past the 30 s the call
    // was given.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertTrue(third.isFinishing());
  }

  @Test
  public void reportConnectedAndEndCall() throws Exception {
    Harness app = Harness.start();
    Telecom.permitted = true;
    ring("c1", 30);
    Connection c1 = allowLast();
    c1.onShowIncomingCallUi();
    // reportConnected activates the connection; endCall with reason declined disconnects it as
    // REJECTED and removes the notification, and without a callId it fails.
    app.ok("VoipCall", "reportConnected", "{\"callId\":\"c1\"}");
    assertEquals(STATE_ACTIVE, c1.getState());
    app.ok("VoipCall", "endCall", "{\"callId\":\"c1\",\"reason\":\"declined\"}");
    assertEquals(DisconnectCause.REJECTED, c1.getDisconnectCause().getCode());
    assertNull(shown());
    assertEquals("callId required", app.error("VoipCall", "endCall", "{}"));
  }

  @Test
  public void fullScreenIntentPermissionAndSettings() throws Exception {
    Harness app = Harness.start();
    // Robolectric's notification service grants no full-screen use.
    assertFalse(app.ok("VoipCall", "canUseFullScreenIntent", "{}").getBoolean("granted"));
    // The settings screen is opened with the full-screen-intent action and a package URI.
    app.ok("VoipCall", "openFullScreenIntentSettings", "{}");
    Intent settings = shadowOf(ctx).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT + " package:ru.selrilor.cinema",
        settings.getAction() + " " + settings.getData());
  }

  @Test
  public void newTokenAndOtherPushesReachTheWebLayer() throws Exception {
    Harness app = Harness.start();
    app.listen("VoipCall", "voipToken");
    app.listen("PushNotifications", "pushNotificationReceived");
    // A new token is emitted as voipToken; pushes of other types reach the web layer as
    // pushNotificationReceived with their data.
    Robolectric.buildService(SelrilorMessagingService.class).create().get().onNewToken("t1");
    assertEquals("{\"token\":\"t1\",\"platform\":\"android\",\"kind\":\"fcm\"}", app.awaitEvent("voipToken").toString());
    push("type", "chat", "chatId", "abc");
    assertEquals("abc", app.awaitEvent("pushNotificationReceived").getJSONObject("data").getString("chatId"));
  }

  @Test
  public void ongoingCallServiceShowsTheCallUntilStopped() {
    // start records a service start, from which the test builds the service and delivers its
    // command.
    OngoingCallService.start(ctx, "c1", "Анна", false, false, null);
    ServiceController<OngoingCallService> service =
        Robolectric.buildService(OngoingCallService.class, shadowOf(ctx).getNextStartedService()).create().startCommand(0, 1);
    assertEquals("selrilor_ongoing_call Анна Идёт звонок android.app.Notification$CallStyle",
        describe(shadowOf(service.get()).getLastForegroundNotification()));
    // stop stops the service, and destroying it leaves the foreground and removes its
    // notification.
    OngoingCallService.stop(ctx);
    assertEquals(OngoingCallService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertNull(shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(OngoingCallService.NOTIFICATION_ID));

    // The call ends before the service has started: it stops itself once it starts.
    OngoingCallService.start(ctx, "c2", "Анна", false, false, null);
    // stop arrives before the recorded start is delivered, so the service stops itself on its
    // first command.
    OngoingCallService.stop(ctx);
    OngoingCallService late = Robolectric.buildService(OngoingCallService.class, shadowOf(ctx).getNextStartedService())
        .create().startCommand(0, 1).get();
    assertTrue(shadowOf(late).isStoppedBySelf());
  }
}
