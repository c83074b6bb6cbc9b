package ru.selrilor.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the phone would (the Firebase provider, then MainActivity with Capacitor's
 * bridge) and plays the web layer: it posts calls to the bridge's androidBridge interface and reads
 * what the bridge hands back to the page.
 */
public final class Harness {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private final WebView webView;
  private int nextCallbackId = 1;
  private int read;
  private final Map<String, String> listeners = new HashMap<>();

  private Harness(Intent launch) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.selrilor.cinema.firebaseinitprovider");
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    idle();
  }

  public static Harness start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  public static Harness start(Intent launch) {
    return new Harness(launch);
  }

  /** Posts one call as the web layer does and returns the bridge's answer to it. */
  public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = post(pluginId, methodName, options);
    for (int i = 0; i < 2000; i++) {
      idle();
      for (JSONObject message : messages()) {
        if (callbackId.equals(message.optString("callbackId"))) return message;
      }
      Thread.sleep(5);
    }
    throw new AssertionError("no answer to " + pluginId + "." + methodName);
  }

  public JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return call(pluginId, methodName, new JSONObject(options));
  }

  /** The result data of a call that must succeed. */
  public JSONObject ok(String pluginId, String methodName, String options) throws Exception {
    JSONObject answer = call(pluginId, methodName, options);
    if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  /** The error message of a call that must fail. */
  public String error(String pluginId, String methodName, String options) throws Exception {
    JSONObject answer = call(pluginId, methodName, options);
    if (answer.getBoolean("success")) throw new AssertionError(answer.toString());
    return answer.getJSONObject("error").getString("message");
  }

  /** Subscribes to a plugin event, as the page's addListener does, and waits until it is in. */
  public void listen(String pluginId, String eventName) throws Exception {
    listeners.put(post(pluginId, "addListener", new JSONObject().put("eventName", eventName)), eventName);
    // The bridge runs calls in order on its plugin thread.
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    idle();
  }

  public String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    JSONObject message = new JSONObject()
        .put("type", "message")
        .put("callbackId", callbackId)
        .put("pluginId", pluginId)
        .put("methodName", methodName)
        .put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** The data of every event of that name delivered so far to a listener of this harness. */
  public List<JSONObject> events(String eventName) throws Exception {
    idle();
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject message : messages()) {
      if (eventName.equals(listeners.get(message.optString("callbackId")))) out.add(message.getJSONObject("data"));
    }
    return out;
  }

  /** Waits until an event of that name has arrived and returns the latest. */
  public JSONObject awaitEvent(String eventName) throws Exception {
    for (int i = 0; i < 2000; i++) {
      List<JSONObject> found = events(eventName);
      if (!found.isEmpty()) return found.get(found.size() - 1);
      Thread.sleep(5);
    }
    throw new AssertionError("no event " + eventName);
  }

  /** What the bridge handed to the page since the last read, as fromNative messages. */
  public List<JSONObject> drain() throws Exception {
    List<JSONObject> all = messages();
    List<JSONObject> fresh = new ArrayList<>(all.subList(read, all.size()));
    read = all.size();
    return fresh;
  }

  public String eventName(String callbackId) {
    return listeners.get(callbackId);
  }

  private List<JSONObject> messages() throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
      if (script.startsWith("window.Capacitor.fromNative(")) {
        out.add(new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1)));
      }
    }
    return out;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Keeps every script that the bridge evaluates, not only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Robolectric has no service-worker controller; the shipped config asks the bridge for one. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
