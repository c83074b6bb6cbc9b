/*
 * Robolectric tests that drive the AndroidShell plugin through the Harness bridge. Each test
 * starts a fresh activity, calls plugin methods with JSON option strings through ok or error, and
 * checks the JSON results or the events recorded after listen. Helpers build the platform input
 * the plugin reacts to: ime plays a keyboard inset animation through the decor view, while doc and
 * share register content URIs served by the Docs provider and a zero-byte stream, then start the
 * activity with a send intent. PiP state is held statically, so the PiP test turns it off again
 * before it ends.
 */
package ru.selrilor.cinema.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.res.Configuration;
import android.database.*;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;
import java.io.*;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import ru.selrilor.cinema.Harness;
import ru.selrilor.cinema.R;
import ru.selrilor.cinema.shell.*;
import ru.selrilor.voipcall.ConversationShortcuts;

@RunWith(RobolectricTestRunner.class)
public class AndroidShellPluginTest {
  /**
   * S is the plugin name that every Harness call in this class passes.
   */
  private static final String S = "AndroidShell";

  /**
   * Registers the listener right after start, so events fired while the test runs are recorded and
   * can be awaited or counted.
   */
  private static Harness listening(String event) throws Exception {
    Harness app = Harness.start();
    app.listen(S, event);
    return app;
  }

  @Test
  public void pipEntersOnLeaveAndReportsModeChanges() throws Exception {
    Harness app = listening("pipModeChanged");
    // With PiP disabled, an explicit enterPip answers entered false.
    app.ok(S, "setPipEnabled", "{enabled:false}");
    assertFalse(app.ok(S, "enterPip", "{}").getBoolean("entered"));
    // Enabling PiP with a 16:9 aspect is what makes the activity enter PiP when the controller
    // reports the user leaving.
    app.ok(S, "setPipEnabled", "{enabled:true,aspectWidth:16,aspectHeight:9}");
    app.controller.userLeaving();
    assertTrue(app.activity.isInPictureInPictureMode());
    // The test invokes the mode-change callback itself; the plugin turns it into a pipModeChanged
    // event carrying inPip true.
    app.activity.onPictureInPictureModeChanged(true, new Configuration());
    assertTrue(app.awaitEvent("pipModeChanged").getBoolean("inPip"));
    // While PiP is enabled, an explicit enterPip with its own 4:3 aspect also reports entered.
    assertTrue(app.ok(S, "enterPip", "{aspectWidth:4,aspectHeight:3}").getBoolean("entered"));
    app.ok(S, "setPipEnabled", "{}"); // PipController is static; later tests start with PiP off
  }

  @Test
  public void systemColorsAreTheDynamicPalette() throws Exception {
    JSONObject colors = Harness.start().ok(S, "getSystemColors", "{}");
    assertTrue(colors.getBoolean("dynamic"));
    int accent = RuntimeEnvironment.getApplication().getColor(android.R.color.system_accent1_500);
    // The accent is compared as #RRGGBB: the mask drops the alpha byte and %06X prints upper-case
    // hex, so 0xFF1A73E8 would read #1A73E8.
    assertEquals(String.format("#%06X", accent & 0xFFFFFF), colors.getString("accent"));
    // Only the format of the neutral colour is checked, not its value.
    assertTrue(colors.getString("neutral").matches("#[0-9A-F]{6}"));
  }

  /**
   * Plays one IME animation (prepare, one progress frame per pair of ime and nav-bar bottom insets
   * in pixels, then end) and returns every keyboardInset event recorded so far; the varargs must
   * hold whole pairs.
   */
  private static List<JSONObject> ime(Harness app, int... imeNavPairs) throws Exception {
    View decor = app.activity.getWindow().getDecorView(); // the phone sends it from the root
    // The ime type makes the plugin treat the animation as the keyboard's; the interpolator is
    // null and the duration 100 ms.
    WindowInsetsAnimation anim = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 100);
    decor.dispatchWindowInsetsAnimationPrepare(anim);
    for (int i = 0; i < imeNavPairs.length; i += 2) {
      // Each frame marks the IME visible only when its inset is above zero, and lists the one
      // running animation.
      decor.dispatchWindowInsetsAnimationProgress(new WindowInsets.Builder()
          .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeNavPairs[i]))
          .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, imeNavPairs[i + 1]))
          .setVisible(WindowInsets.Type.ime(), imeNavPairs[i] > 0).build(), List.of(anim));
    }
    decor.dispatchWindowInsetsAnimationEnd(anim);
    return app.events("keyboardInset");
  }

  @Test
  public void imeAnimationSendsKeyboardInsets() throws Exception {
    Harness app = listening("keyboardInset");
    // One 300 px frame with no nav bar gives one animating event, and the end adds a second.
    List<JSONObject> events = ime(app, 300, 0);
    assertEquals(2, events.size());
    // The whole JSON is compared, key order included; height stays 300 because the default density
    // here is 1, unlike the xhdpi test below.
    assertEquals("{\"height\":300,\"visible\":true,\"animating\":true}", events.get(0).toString());
    assertFalse(events.get(1).getBoolean("animating"));
  }

  /**
   * xhdpi sets density 2, so pixel insets are halved into CSS pixels.
   */
  @Test
  @Config(qualifiers = "xhdpi")
  public void imeHeightIsCssPixelsAboveTheNavBarWithoutRepeats() throws Exception {
    Harness app = listening("keyboardInset");
    // (900 - 120) px / density 2 = 390; the repeat is dropped; 100 - 120 clamps to 0; onEnd always
    // sends.
    List<JSONObject> events = ime(app, 900, 120, 900, 120, 100, 120);
    assertEquals(390, events.get(0).getInt("height"));
    assertEquals(0, events.get(1).getInt("height"));
    assertFalse(events.get(2).getBoolean("animating"));
    // Three events in all: the repeated frame adds none.
    assertEquals(3, events.size());
  }

  /** A provider that answers a document's name and declared size (the "size" parameter). */
  public static class Docs extends ContentProvider {
    /**
     * Returning true marks the provider as loaded.
     */
    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(p);
      c.addRow(new Object[] {u.getLastPathSegment(), Long.valueOf(u.getQueryParameter("size"))});
      return c;
    }

    /**
     * Every document is reported as plain text.
     */
    @Override public String getType(Uri u) {
      return "text/plain";
    }

    /**
     * Writes are not served: insert gives null, and delete and update change no rows.
     */
    @Override public Uri insert(Uri u, ContentValues v) {
      return null;
    }

    @Override public int delete(Uri u, String s, String[] a) {
      return 0;
    }

    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
      return 0;
    }
  }

  /** A shared document of that declared size whose content is that many zero bytes. */
  private static Uri doc(String name, long declared, long size) {
    // The declared size goes into the URI and so into the provider's size column, while size is
    // the number of bytes the stream really yields, so the plugin's declared-size check can be
    // tested apart from the copy; every stream the supplier makes starts with the full count.
    Uri uri = Uri.parse("content://docs/" + name + "?size=" + declared);
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStreamSupplier(uri, () -> new InputStream() {
          // left counts the bytes still to be read from this stream.
          long left = size;

          @Override public int read() {
            // Single-byte reads yield 0 until left runs out, then -1 for end of stream.
            return left-- > 0 ? 0 : -1;
          }

          // Bulk reads report at most len bytes without writing to the buffer; the cast is exact
          // because the minimum is never above len.
          @Override public int read(byte[] b, int off, int len) {
            if (left <= 0) return -1;
            int n = (int) Math.min(len, left);
            left -= n;
            return n;
          }
        });
    return uri;
  }

  /**
   * Creates the provider under the docs authority, then starts the activity with
   * ACTION_SEND_MULTIPLE carrying the URIs, the text "look" and the conversation shortcut id for
   * chat abc, which the plugin reports back as chatId.
   */
  private static Harness share(Uri... uris) {
    Robolectric.buildContentProvider(Docs.class).create("docs");
    return Harness.start(new Intent(Intent.ACTION_SEND_MULTIPLE)
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(uris)))
        .putExtra(Intent.EXTRA_TEXT, "look")
        .putExtra(Intent.EXTRA_SHORTCUT_ID, ConversationShortcuts.idFor("abc")));
  }

  @Test
  public void receivedShareIsCopiedAndHandedOverOnce() throws Exception {
    // Two documents of one name: each keeps its own copy.
    Harness app = share(doc("a.txt", 5, 5), doc("b.txt", 7, 7), doc("a.txt", 3, 3));
    // The listener is added after the activity has started, yet awaitEvent still receives the
    // share.
    app.listen(S, "shareReceived");
    JSONObject event = app.awaitEvent("shareReceived");
    assertEquals("look", event.getString("text"));
    assertEquals("abc", event.getString("chatId"));
    // skipped counts the URIs left uncopied; none here.
    assertEquals(0, event.getInt("skipped"));
    JSONArray files = event.getJSONArray("files");
    for (int i = 0; i < 3; i++) {
      String webPath = files.getJSONObject(i).getString("webPath");
      // The webPath ends with the local file path after the _capacitor_file_ marker, whose 16
      // characters are cut off to get it.
      File copy = new File(webPath.substring(webPath.indexOf("_capacitor_file_") + 16));
      // The copies keep the display names, both a.txt included, and their lengths match the bytes
      // streamed: 5, 7 and 3.
      assertEquals(new String[] {"a.txt", "b.txt", "a.txt"}[i], copy.getName());
      assertEquals(new int[] {5, 7, 3}[i], copy.length());
    }
    // The first getPendingShare returns the same share as the event, and the second returns an
    // empty object, so each share is handed over once.
    assertEquals(event.toString(), app.ok(S, "getPendingShare", "{}").toString());
    assertEquals(0, app.ok(S, "getPendingShare", "{}").length());
    // A later single ACTION_SEND brings a second shareReceived; the event arrives from another
    // thread, so the loop polls every 5 ms for up to about 10 s.
    app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "two"));
    for (int i = 0; app.events("shareReceived").size() < 2; i++) {
      assertTrue(i < 2000);
      Thread.sleep(5);
    }
    // After ackShare nothing is pending.
    app.ok(S, "ackShare", "{}");
    assertEquals(0, app.ok(S, "getPendingShare", "{}").length());
  }

  @Test
  public void shareKeepsTenContentFilesWithinTheSizeLimits() throws Exception {
    List<Uri> uris = new ArrayList<>(List.of(Uri.parse("file:///sdcard/x.txt"),
        doc("big", 201L << 20, 1), doc("a", 151L << 20, 151L << 20),
        doc("b", 151L << 20, 151L << 20), doc("c", 199L << 20, 1)));
    // Ten one-byte documents follow the five entries that test the limits.
    for (int i = 0; i < 10; i++) uris.add(doc("s" + i, 1, 1));
    // file:// and "big" (over 200 MiB declared) are skipped; a and b copy 302 MiB, so c's declared
    // 199 MiB exceeds the 198 MiB left of the share; the files after the tenth are skipped.
    Harness app = share(uris.toArray(new Uri[0]));
    app.listen(S, "shareReceived");
    JSONObject event = app.awaitEvent("shareReceived");
    JSONArray files = event.getJSONArray("files");
    // Ten files are kept and five skipped: the file URI, big, c, s8 and s9.
    assertEquals(10, files.length());
    assertEquals(5, event.getInt("skipped"));
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < 10; i++) names.append(files.getJSONObject(i).getString("name")).append(' ');
    // Names come from the provider's name column, kept in the order of the URIs.
    assertEquals("a b s0 s1 s2 s3 s4 s5 s6 s7 ", names.toString());
  }

  @Test
  public void uploadKeepsAForegroundNotificationUntilFinished() throws Exception {
    Harness app = Harness.start();
    Application context = RuntimeEnvironment.getApplication();
    // startUpload only records a service start, so the test builds UploadKeepAliveService from the
    // recorded intent and delivers its command.
    app.ok(S, "startUpload", "{id:'u1',title:'Clip'}");
    Service service = Robolectric.buildService(UploadKeepAliveService.class,
        shadowOf(context).getNextStartedService()).create().startCommand(0, 1).get();
    // Each later call records another start intent, which the test delivers by hand with a rising
    // start id.
    app.ok(S, "updateUpload", "{id:'u1',progress:40}");
    service.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // 71020 is the id under which the service's notification is read.
    Notification shown = shadowOf(manager).getNotification(71020);
    // The progress notification uses the uploads channel and shows progress 40 as 40%.
    assertEquals("selrilor_uploads", shown.getChannelId());
    assertEquals("40%", shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "");
    app.ok(S, "finishUpload", "{id:'u1',ok:true}");
    // After finishUpload the notification remains with its finished title while the service stops
    // itself.
    service.onStartCommand(shadowOf(context).getNextStartedService(), 0, 3);
    shown = shadowOf(manager).getNotification(71020);
    assertEquals("Файлы отправлены", shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "");
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void widgetShowsUnreadAndTheFirstThreeChats() throws Exception {
    Harness app = Harness.start();
    // Places a widget of UnreadWidgetProvider with the widget_unread layout and returns its id.
    int id = shadowOf(AppWidgetManager.getInstance(app.activity))
        .createWidget(UnreadWidgetProvider.class, R.layout.widget_unread);
    // The chat list holds a non-object entry 'x', which is skipped, so the third row shows C
    // rather than B, and D falls beyond the three rows.
    app.ok(S, "updateWidgets", "{unread:12,chats:[{title:'A',unread:1},'x',{title:'B',unread:2},"
        + "{title:'C',unread:3},{title:'D',unread:4}]}");
    View widget = shadowOf(AppWidgetManager.getInstance(app.activity)).getViewFor(id);
    assertEquals("12", ((TextView) widget.findViewById(R.id.widget_total)).getText().toString());
    assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_row3).getVisibility());
    assertEquals("C", ((TextView) widget.findViewById(R.id.widget_title3)).getText().toString());
    assertEquals("3", ((TextView) widget.findViewById(R.id.widget_count3)).getText().toString());
    // The stored chat list keeps just the three shown chats.
    assertEquals(3, WidgetData.chats(app.activity).length());
  }

  /**
   * Builds {permission:<name>} without quotes; org.json reads an unquoted word as a string and
   * null as JSON null.
   */
  private static String state(Harness app, String permission) throws Exception {
    return app.ok(S, "getPermissionState", "{permission:" + permission + "}").getString("state");
  }

  @Test
  public void permissionStateOfCameraAndUnknownNames() throws Exception {
    Harness app = Harness.start();
    // A camera permission that has not been granted reads as prompt.
    assertEquals("prompt", state(app, "camera"));
    // Names the plugin does not know fail with this message.
    assertEquals("unknown permission", app.error(S, "getPermissionState", "{permission:'foo'}"));
  }

  @Test
  public void permissionStateOfNotificationsAndFullScreenIntents() throws Exception {
    Harness app = Harness.start();
    Application context = RuntimeEnvironment.getApplication();
    // Notifications that are enabled read as granted even before POST_NOTIFICATIONS is granted.
    assertEquals("granted", state(app, "notifications"));
    shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    // Notifications turned off with no permission granted read as prompt.
    assertEquals("prompt", state(app, "notifications"));
    shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    // Notifications turned off while the permission is granted read as denied.
    assertEquals("denied", state(app, "notifications"));
    // The full-screen intent state reads denied in this environment.
    assertEquals("denied", state(app, "fullScreenIntent"));
    shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA);
    assertEquals("granted", state(app, "camera"));
    // A null name fails in the same way as an unknown one.
    assertEquals("unknown permission", app.error(S, "getPermissionState", "{permission:null}"));
  }

  @Test
  public void openAppSettingsOpensTheNotificationScreen() throws Exception {
    Harness app = Harness.start();
    // The notifications target opens the app notification settings for this package.
    app.ok(S, "openAppSettings", "{target:'notifications'}");
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals("ru.selrilor.cinema", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void trimMemoryIsReportedAsMemoryPressure() throws Exception {
    Harness app = listening("memoryPressure");
    // TRIM_MEMORY_RUNNING_LOW is passed through as its numeric level, 10.
    app.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    assertEquals(10, app.awaitEvent("memoryPressure").getInt("level"));
  }

  @Test
  public void shellInfoNamesSdkAndWebView() throws Exception {
    // sdk 35 is the API level Robolectric runs at here, and the WebView package and version are
    // the ones the test environment reports.
    JSONObject info = Harness.start().ok(S, "getShellInfo", "{}");
    assertEquals(35, info.getInt("sdk"));
    assertEquals(4, info.getInt("shellVersion"));
    assertEquals("com.google.android.webview", info.getString("webViewPackage"));
    assertEquals("120.0.0", info.getString("webViewVersion"));
  }
}
