/*
 * Bridges native incoming-call handling to the app's JavaScript layer through Capacitor. load
 * stores the live plugin in a static weak reference so that the static emit methods, called from
 * other components, can push callAnswered, callDeclined and voipToken events; when no plugin is
 * alive these events are dropped. Launch and new intents that carry an answer action are answered
 * once. The plugin methods expose the FCM token, a stored pending action, call teardown and
 * full-screen-intent permission.
 */
package ru.selrilor.voipcall;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

@CapacitorPlugin(
    name = "VoipCall",
    permissions = @Permission(strings = {Manifest.permission.POST_NOTIFICATIONS},
        alias = "notifications")
)
public class VoipCallPlugin extends Plugin {
  // Weak, so the static field does not keep a destroyed plugin alive; each load replaces it.
  private static WeakReference<VoipCallPlugin> instance = new WeakReference<>(null);

  @Override
  public void load() {
    instance = new WeakReference<>(this);
    CallNotifier.ensureChannel(getContext());
    if (getActivity() != null) consumeLaunchIntent(getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    consumeLaunchIntent(intent);
  }

  private void consumeLaunchIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getStringExtra(IncomingCall.EXTRA_ACTION);
    String callId = intent.getStringExtra(IncomingCall.EXTRA_CALL_ID);
    // The extra is removed so that a later pass over the same intent does not answer again.
    // CallStore.isAnswered skips a call that is already answered.
    if ("answer".equals(action) && callId != null) {
      intent.removeExtra(IncomingCall.EXTRA_ACTION);
      if (!CallStore.isAnswered(getContext(), callId)) CallActions.answer(getContext(), callId, false);
    }
  }

  static void emitAction(String callId, String action) {
    VoipCallPlugin plugin = instance.get();
    if (plugin == null) return;
    JSObject data = new JSObject();
    data.put("callId", callId);
    // Any action other than "answer" is reported as a decline. The trailing true keeps the event
    // until a listener registers, so an answer that arrives before the web layer subscribes is not
    // lost.
    plugin.notifyListeners("answer".equals(action) ? "callAnswered" : "callDeclined",
        data, true);
  }

  static void emitToken(String token) {
    VoipCallPlugin plugin = instance.get();
    if (plugin == null) return;
    JSObject data = new JSObject();
    data.put("token", token);
    data.put("platform", "android");
    data.put("kind", "fcm");
    plugin.notifyListeners("voipToken", data);
  }

  @PluginMethod
  public void register(PluginCall call) {
    if (ConnectionServiceBridge.isEnabled(getContext())) {
      ConnectionServiceBridge.registerAccount(getContext());
    }
    // Always resolves: when the token request fails or yields null, the result has platform and
    // kind but no token key.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      JSObject result = new JSObject();
      result.put("platform", "android");
      result.put("kind", "fcm");
      if (task.isSuccessful() && task.getResult() != null) {
        result.put("token", task.getResult());
      }
      call.resolve(result);
    });
  }

  @PluginMethod
  public void getPendingAction(PluginCall call) {
    // A non-null result holds the call id at index 0 and the action at index 1; with nothing
    // pending, an empty object is returned.
    String[] pending = CallStore.takePending(getContext());
    JSObject result = new JSObject();
    if (pending != null) {
      result.put("callId", pending[0]);
      result.put("action", pending[1]);
    }
    call.resolve(result);
  }

  @PluginMethod
  public void reportConnected(PluginCall call) {
    String callId = call.getString("callId");
    if (callId != null) ConnectionServiceBridge.markActive(callId);
    call.resolve();
  }

  @PluginMethod
  public void endCall(PluginCall call) {
    String callId = call.getString("callId");
    if (callId == null) {
      call.reject("callId required");
      return;
    }
    CallNotifier.dismiss(getContext(), callId);
    // Only the reason "declined" passes true, and any other or absent reason passes false.
    ConnectionServiceBridge.disconnect(callId, "declined".equals(call.getString("reason")));
    call.resolve();
  }

  @PluginMethod
  public void canUseFullScreenIntent(PluginCall call) {
    JSObject result = new JSObject();
    result.put("granted", CallNotifier.canUseFullScreenIntent(getContext()));
    call.resolve(result);
  }

  @PluginMethod
  public void openFullScreenIntentSettings(PluginCall call) {
    // The settings screen exists from API 34. On older releases, or if starting it fails, the call
    // still resolves with no effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getContext().getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        getContext().startActivity(intent);
      } catch (Exception ignored) {
      }
    }
    call.resolve();
  }
}
