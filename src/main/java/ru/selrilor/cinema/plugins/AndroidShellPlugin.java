/*
 * Connects the web app to Android features through Capacitor plugin methods and events. A static
 * instance, set in load and cleared on destroy, lets other code push pipModeChanged and
 * memoryPressure events into JS. Share intents, taken at load and on each new intent, are parsed
 * on the calling thread; their files are copied on one background executor, and the result goes
 * back on the main thread as a shareReceived event and is also held in pendingShare until
 * getPendingShare or ackShare clears it. IME animation callbacks on the bridge WebView emit
 * keyboardInset heights in dp. The remaining methods delegate to PipController,
 * UploadKeepAliveService, WidgetData, UnreadWidgetProvider and system settings screens.
 */
package ru.selrilor.cinema.plugins;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.selrilor.cinema.shell.PipController;
import ru.selrilor.cinema.shell.SharedContent;
import ru.selrilor.cinema.shell.UnreadWidgetProvider;
import ru.selrilor.cinema.shell.UploadKeepAliveService;
import ru.selrilor.cinema.shell.WidgetData;

/**
 * Единый Capacitor-плагин Android-шелла: PiP, системные цвета (Material You), приём
 * «Поделиться», keep-alive загрузки, виджеты, разрешения, IME-инсеты, память.
 */
@CapacitorPlugin(name = "AndroidShell")
public class AndroidShellPlugin extends Plugin {

  /** Версия shell-плагина, отдаётся в getShellInfo. */
  public static final int SHELL_VERSION = 4;

  /**
   * Volatile so the static emitters on any thread see the most recently loaded plugin; events
   * reach only that one instance.
   */
  private static volatile AndroidShellPlugin instance;
  /**
   * A single thread runs the prune and every share copy one at a time in submission order, so the
   * prune queued in load runs before any share copy.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  /** Written on the main thread, read and cleared by the plugin methods on the plugin thread. */
  private final AtomicReference<JSObject> pendingShare = new AtomicReference<>();
  /**
   * Last keyboard height sent, in dp; starting at -1 guarantees the first event goes out, because
   * heights are never negative.
   */
  private int lastImeCss = -1;

  @Override
  public void load() {
    instance = this;
    // Старые файлы «Поделиться» чистим в фоне.
    IO.execute(() -> SharedContent.pruneOld(getContext()));
    // Интент, с которым была запущена активити, тоже может быть шарингом.
    if (getActivity() != null) consume(getActivity().getIntent());
    installImeAnimation();
  }

  @Override
  protected void handleOnDestroy() {
    // The guard keeps an older instance's destroy from clearing a newer one that has already
    // loaded.
    if (instance == this) instance = null;
    super.handleOnDestroy();
  }

  public static void emitPipModeChanged(boolean inPip) {
    AndroidShellPlugin plugin = instance;
    if (plugin == null) return;
    JSObject data = new JSObject();
    data.put("inPip", inPip);
    plugin.notifyListeners("pipModeChanged", data);
  }

  @PluginMethod
  public void setPipEnabled(PluginCall call) {
    // Boolean.TRUE.equals turns a null option into false.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    int w = call.getInt("aspectWidth", 9);
    int h = call.getInt("aspectHeight", 16);
    // PipController is called on the UI thread, and the call resolves only after configure
    // returns.
    getActivity().runOnUiThread(() -> {
      PipController.configure(getActivity(), enabled, w, h);
      call.resolve();
    });
  }

  @PluginMethod
  public void enterPip(PluginCall call) {
    // Если переданы пропорции, сначала обновляем их, сохраняя текущий флаг включения.
    Integer w = call.getInt("aspectWidth");
    Integer h = call.getInt("aspectHeight");
    getActivity().runOnUiThread(() -> {
      // Both values are required; if only one is passed, the aspect ratio stays as it was.
      if (w != null && h != null) {
        PipController.configure(getActivity(), PipController.isEnabled(), w, h);
      }
      JSObject result = new JSObject();
      result.put("entered", PipController.enter(getActivity()));
      call.resolve(result);
    });
  }

  @PluginMethod
  public void getSystemColors(PluginCall call) {
    JSObject result = new JSObject();
    // Below API 31 the result holds only "dynamic": false.
    boolean dynamic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    result.put("dynamic", dynamic);
    if (dynamic) {
      // system_*-ресурсы есть только на 31+.
      Resources res = getContext().getResources();
      result.put("accent",
          hex(res.getColor(android.R.color.system_accent1_500, null)));
      result.put("accentDark",
          hex(res.getColor(android.R.color.system_accent1_200, null)));
      result.put("neutral",
          hex(res.getColor(android.R.color.system_neutral1_900, null)));
    }
    call.resolve(result);
  }

  private static String hex(int color) {
    // Masking drops the alpha byte, so 0xFF1A73E8 becomes "#1A73E8".
    return String.format("#%06X", 0xFFFFFF & color);
  }

  /**
   * Передаёт в WebView высоту клавиатуры на каждом кадре анимации IME и итоговое значение
   * после её завершения (событие keyboardInset).
   */
  private void installImeAnimation() {
    WebView webView = getBridge() == null ? null : getBridge().getWebView();
    if (webView == null) return;
    final float density = webView.getResources().getDisplayMetrics().density;
    ViewCompat.setWindowInsetsAnimationCallback(webView,
        new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
          private boolean animating;

          @Override public void onPrepare(WindowInsetsAnimationCompat anim) {
            // Only IME animations set the flag, so inset animations of other types alone never
            // emit from onProgress.
            if ((anim.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) animating = true;
          }

          @Override public WindowInsetsCompat onProgress(WindowInsetsCompat insets,
              List<WindowInsetsAnimationCompat> running) {
            if (animating) emitIme(insets, density, true);
            return insets;
          }

          @Override public void onEnd(WindowInsetsAnimationCompat anim) {
            if ((anim.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0) return;
            animating = false;
            // The final values are read from the root window insets after the animation, because
            // onEnd receives no insets.
            WindowInsetsCompat finalInsets = ViewCompat.getRootWindowInsets(webView);
            if (finalInsets != null) emitIme(finalInsets, density, false);
          }
        });
  }

  private void emitIme(WindowInsetsCompat insets, float density, boolean animating) {
    // The navigation bar height is subtracted so the page gets only the part the keyboard adds: an
    // IME inset of 900 px with a 126 px bar gives 774 px, and at density 2.625 that rounds to 295
    // dp. A hidden keyboard gives 0 - 126, which the clamp below turns into 0.
    int heightPx = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        - insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
    int height = Math.round(Math.max(0, heightPx) / Math.max(1f, density)); // dp ≈ CSS px
    // Final events (animating false) are always sent, even if the height has not changed.
    if (animating && height == lastImeCss) return; // во время анимации повторы одного значения не шлём
    lastImeCss = height;
    JSObject data = new JSObject();
    data.put("height", height);
    data.put("visible", insets.isVisible(WindowInsetsCompat.Type.ime()));
    data.put("animating", animating);
    notifyListeners("keyboardInset", data);
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    consume(intent);
  }

  /**
   * Принимает ACTION_SEND / ACTION_SEND_MULTIPLE: текст, тему и файлы. Файлы копируются в кэш
   * в фоновом потоке, результат уходит в JS событием shareReceived и сохраняется в pendingShare.
   */
  private void consume(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    // Intents with any other action are left untouched.
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

    List<Uri> uris = new ArrayList<>();
    if (Intent.ACTION_SEND.equals(action)) {
      Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (one != null) uris.add(one);
    } else {
      ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (many != null) uris.addAll(many);
    }
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    // id ярлыка прямого шаринга (API 29+) читаем сейчас, до очистки интента ниже.
    String shortcutId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        ? intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID) : null;

    // Only the action, stream and text are reset; subject and shortcut id stay on the intent, but
    // the action check above now rejects it.
    intent.setAction(Intent.ACTION_MAIN); // повторный consume того же интента ничего не сделает
    intent.removeExtra(Intent.EXTRA_STREAM);
    intent.removeExtra(Intent.EXTRA_TEXT);

    IO.execute(() -> {
      JSObject data = new JSObject();
      data.put("text", SharedContent.clip(text == null ? "" : text.toString(), 50000));
      data.put("subject", SharedContent.clip(subject == null ? "" : subject, 500));
      // Шаринг через ярлык конкретного чата.
      String chatId = SharedContent.chatIdFromShortcut(shortcutId);
      if (chatId != null) data.put("chatId", chatId);
      JSArray files = new JSArray();
      // Each share gets its own random folder under the SharedContent root, so files from
      // different shares never collide.
      File bucket = new File(SharedContent.root(getContext()), UUID.randomUUID().toString());
      long totalBytes = 0;
      for (Uri uri : uris) {
        // At most 10 files are kept; URIs beyond that are counted in skipped.
        if (files.length() >= 10) break;
        // Общий лимит на все файлы одного шаринга — 500 МБ.
        JSObject ref = copy(uri, bucket, 524288000L - totalBytes);
        if (ref != null) {
          totalBytes += ref.optLong("size", 0);
          files.put(ref);
        }
      }
      data.put("files", files);
      data.put("skipped", uris.size() - files.length());
      // The state is set and the event sent on the main thread; the third argument asks Capacitor
      // to hold the event until a listener is attached.
      getBridge().executeOnMainThread(() -> {
        // Сохраняем для getPendingShare на случай, если JS ещё не подписался.
        pendingShare.set(data);
        notifyListeners("shareReceived", data, true);
      });
    });
  }

  /**
   * Копия в кэш. null = пропустить: не content://, бюджет исчерпан, файл больше лимита (по
   * заявленному размеру или по фактически скопированным байтам) либо ошибка чтения.
   */
  private JSObject copy(Uri uri, File bucket, long remainingBudget) {
    if (uri == null || remainingBudget <= 0 || !"content".equals(uri.getScheme())) return null;
    ContentResolver resolver = getContext().getContentResolver();
    String name = null;
    // A size of -1 means unknown; it passes the declared-size check, so only the byte count below
    // limits such a file.
    long size = -1;
    try (Cursor cursor = resolver.query(uri,
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (nameIdx >= 0) name = cursor.getString(nameIdx);
        if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx);
      }
    } catch (Exception ignored) {
    }
    // Лимит на файл — 200 МБ, но не больше оставшегося бюджета. Провайдер может сообщить неверный
    // размер, поэтому ниже проверяется и фактически скопированное.
    if (size > Math.min(209715200L, remainingBudget)) return null;
    String type = resolver.getType(uri);
    String safeName = SharedContent.safeFileName(name, type);
    File target = new File(bucket, safeName);
    // A name that this share already holds goes into a numbered subfolder, so no copy overwrites
    // another.
    for (int n = 1; target.exists(); n++) target = new File(new File(bucket, String.valueOf(n)), safeName);
    // This also creates the bucket folder itself on the first file of a share.
    target.getParentFile().mkdirs();
    long copied = 0;
    try (InputStream in = resolver.openInputStream(uri);
         OutputStream out = new FileOutputStream(target)) {
      if (in == null) return null;
      byte[] buffer = new byte[1 << 16];
      int read;
      while ((read = in.read(buffer)) != -1) {
        copied += read;
        // Counting before writing stops the copy as soon as the limit is passed; the catch below
        // then deletes the partial file.
        if (copied > Math.min(209715200L, remainingBudget)) {
          throw new IOException("too large");
        }
        out.write(buffer, 0, read);
      }
    } catch (Exception e) {
      target.delete();
      return null;
    }
    JSObject ref = new JSObject();
    ref.put("name", safeName);
    ref.put("mimeType", type != null ? type : "application/octet-stream");
    // The size is the real number of bytes copied, and consume adds it to its running total.
    ref.put("size", copied);
    // webPath: путь к файлу через локальный сервер Capacitor.
    ref.put("webPath", getBridge().getLocalUrl() + "/_capacitor_file_" + target.getAbsolutePath());
    return ref;
  }

  @PluginMethod
  public void getPendingShare(PluginCall call) {
    // getAndSet hands the data out once, so a second call returns an empty object.
    JSObject data = pendingShare.getAndSet(null);
    call.resolve(data != null ? data : new JSObject());
  }

  @PluginMethod
  public void ackShare(PluginCall call) {
    // Discards the pending share without reading it.
    pendingShare.set(null);
    call.resolve();
  }

  // ---- keep-alive загрузки ----

  @PluginMethod
  public void startUpload(PluginCall call) {
    String id = call.getString("id");
    // The id names the upload for the service's later progress and end calls, so without it the
    // call is rejected.
    if (id == null) {
      call.reject("id required");
      return;
    }
    UploadKeepAliveService.begin(getContext(), id, call.getString("title", "Отправка файлов"));
    call.resolve();
  }

  @PluginMethod
  public void updateUpload(PluginCall call) {
    String id = call.getString("id");
    Integer percent = call.getInt("progress");
    // A missing id or progress is ignored but still resolves; the percent is passed on as given,
    // with no range check here.
    if (id != null && percent != null) {
      UploadKeepAliveService.progress(getContext(), id, percent);
    }
    call.resolve();
  }

  @PluginMethod
  public void finishUpload(PluginCall call) {
    String id = call.getString("id");
    // ok defaults to true; without an id nothing is ended, yet the call still resolves.
    if (id != null) UploadKeepAliveService.end(getContext(), id,
        Boolean.TRUE.equals(call.getBoolean("ok", true)));
    call.resolve();
  }

  // ---- home-screen виджеты ----

  @PluginMethod
  public void updateWidgets(PluginCall call) {
    int total = call.getInt("unread", 0);
    JSONArray chats = new JSONArray();
    try {
      JSArray arr = call.getArray("chats", new JSArray());
      // Only the first 3 valid objects are kept; entries that are not objects are skipped and do
      // not count toward the limit.
      for (int i = 0; i < arr.length() && chats.length() < 3; i++) {
        JSONObject c = arr.optJSONObject(i);
        if (c == null) continue;
        JSONObject cell = new JSONObject();
        cell.put("title", c.optString("title", ""));
        cell.put("unread", c.optInt("unread", 0));
        chats.put(cell);
      }
    } catch (Exception ignored) {
      // кривой массив не должен сносить обновление счётчика — хотя бы total доедет
    }
    // Saving runs even after a parse failure, with whatever chats were collected before it.
    WidgetData.save(getContext(), total, chats);
    // Widgets are refreshed after the save so they read the new data.
    UnreadWidgetProvider.refreshAll(getContext());
    call.resolve();
  }

  // ---- состояние разрешений: granted/prompt/denied ----

  @PluginMethod
  public void getPermissionState(PluginCall call) {
    String permission = call.getString("permission", "");
    // Guards a null returned for the option despite the default.
    if (permission == null) permission = "";
    String state;
    switch (permission) {
      case "notifications":
        // Notifications that are enabled count as granted on every API level.
        if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
          state = "granted";
        } else if (Build.VERSION.SDK_INT < 33) {
          state = "denied"; // до 33 runtime-разрешения нет — только настройки
        } else {
          // On 33+, a granted permission with notifications still disabled means they were turned
          // off in settings, hence "denied"; a permission not yet granted can still be requested,
          // hence "prompt".
          state = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
              == PackageManager.PERMISSION_GRANTED ? "denied" : "prompt";
        }
        break;
      case "fullScreenIntent":
        // На 34+ проверяем canUseFullScreenIntent, раньше считаем доступным.
        if (Build.VERSION.SDK_INT >= 34) {
          NotificationManager nm = (NotificationManager)
              getContext().getSystemService(Context.NOTIFICATION_SERVICE);
          // A missing NotificationManager counts as denied.
          state = nm != null && nm.canUseFullScreenIntent() ? "granted" : "denied";
        } else {
          state = "granted";
        }
        break;
      case "camera":
        state = runtimeState(Manifest.permission.CAMERA);
        break;
      case "microphone":
        state = runtimeState(Manifest.permission.RECORD_AUDIO);
        break;
      // Unknown or empty names reject and return before the resolve below.
      default:
        call.reject("unknown permission");
        return;
    }
    JSObject result = new JSObject();
    result.put("state", state);
    call.resolve(result);
  }

  // checkSelfPermission не отличает отказ от «ещё не спрашивали» — не выданное считаем prompt.
  private String runtimeState(String permission) {
    return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED
        ? "granted" : "prompt";
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    String target = call.getString("target", "app");
    String pkg = getContext().getPackageName();
    Intent intent;
    // The settings screen depends on both the target and the API level, and anything else falls
    // back to the app details screen.
    if ("notifications".equals(target) && Build.VERSION.SDK_INT >= 26) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
    } else if ("fullScreenIntent".equals(target) && Build.VERSION.SDK_INT >= 34) {
      intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + pkg));
    } else if ("battery".equals(target)) {
      // The battery screen has no API-level check here.
      intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
    }
    // NEW_TASK allows the start from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
    } catch (Exception e) {
      // нужный экран недоступен — открываем общий экран приложения
      getContext().startActivity(
          new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    // Resolves without saying which screen was opened.
    call.resolve();
  }

  // ---- память ----

  public static void emitMemoryPressure(int level) {
    // Same pattern as emitPipModeChanged: does nothing if no plugin instance is loaded.
    AndroidShellPlugin plugin = instance;
    if (plugin == null) return;
    JSObject data = new JSObject();
    data.put("level", level);
    plugin.notifyListeners("memoryPressure", data);
  }

  @PluginMethod
  public void getShellInfo(PluginCall call) {
    JSObject info = new JSObject();
    // sdk and shellVersion are always present; the WebView fields appear only when a current
    // WebView package is found.
    info.put("sdk", Build.VERSION.SDK_INT);
    info.put("shellVersion", SHELL_VERSION);
    try {
      PackageInfo webView = WebViewCompat.getCurrentWebViewPackage(getContext());
      if (webView != null) {
        info.put("webViewPackage", webView.packageName);
        info.put("webViewVersion", webView.versionName);
      }
    } catch (Exception ignored) {
    }
    call.resolve(info);
  }
}
