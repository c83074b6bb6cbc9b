/*
 * Routes incoming calls through Android Telecom when the app opts in with manifest meta-data.
 * addIncomingCall registers the self-managed phone account and hands the call to Telecom, which
 * then calls SelrilorConnectionService; that service stores each tracked connection in the shared
 * connections map by call id. markActive and disconnect look calls up in that map, so they do
 * nothing for calls that never went through Telecom.
 */
package ru.selrilor.voipcall;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UA: Мостик self-managed ConnectionService с системным UI Telecom. Используется только если
 * в манифесте приложения meta-data {@code ru.selrilor.voipcall.CONNECTION_SERVICE} = true.
 * EN: Self-managed ConnectionService bridge with Telecom system UI. It is used only if
 * the app manifest meta-data {@code ru.selrilor.voipcall.CONNECTION_SERVICE} = true.
 */
final class ConnectionServiceBridge {
  static final String ACCOUNT_ID = "selrilor_self_managed";
  private static final String META_KEY = "ru.selrilor.voipcall.CONNECTION_SERVICE";
  /**
   * Filled by SelrilorConnectionService and emptied by disconnect or by a connection's end; it is
   * a concurrent map so that lookups and removals from different callers need no extra locking.
   */
  static final Map<String, SelrilorConnectionService.SelrilorConnection> connections = new ConcurrentHashMap<>();

  private ConnectionServiceBridge() {}

  static boolean isEnabled(Context context) {
    // Self-managed Telecom calls need API 26, so older devices always report disabled, and a
    // failed meta-data lookup also counts as disabled.
    if (Build.VERSION.SDK_INT < 26) return false;
    try {
      PackageManager manager = context.getPackageManager();
      ApplicationInfo app = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      return app.metaData != null && app.metaData.getBoolean(META_KEY, false);
    } catch (Exception unavailable) {
      return false;
    }
  }

  static PhoneAccountHandle handle(Context context) {
    return new PhoneAccountHandle(
      new ComponentName(context, SelrilorConnectionService.class),
      ACCOUNT_ID
    );
  }

  static void registerAccount(Context context) {
    if (Build.VERSION.SDK_INT < 26) return;
    TelecomManager telecom = context.getSystemService(TelecomManager.class);
    if (telecom == null) return;
    // CAPABILITY_SELF_MANAGED leaves presenting the call to the app, which here happens through
    // onShowIncomingCallUi and the notification.
    PhoneAccount account = PhoneAccount.builder(handle(context), "SELRILOR")
      .setCapabilities(
        PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_VIDEO_CALLING
      )
      .build();
    telecom.registerPhoneAccount(account);
  }

  static boolean addIncomingCall(Context context, IncomingCall call) {
    if (Build.VERSION.SDK_INT < 26) return false;
    try {
      // The account is registered on every call and before the permission check, so Telecom knows
      // the handle even on first use.
      registerAccount(context);
      TelecomManager telecom = context.getSystemService(TelecomManager.class);
      // When Telecom does not permit a new incoming call, false makes the caller show the
      // notification instead.
      if (telecom == null || !telecom.isIncomingCallPermitted(handle(context))) return false;

      Bundle extras = new Bundle();
      Bundle callExtras = new Bundle();
      call.putExtras(callExtras);
      // Call fields are nested under the incoming-call extras key, which the service reads first
      // before falling back to the top-level extras.
      extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);
      extras.putParcelable(
        TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
        Uri.fromParts("selrilor", call.callId, null)
      );
      telecom.addNewIncomingCall(handle(context), extras);
      return true;
    } catch (SecurityException | IllegalArgumentException restricted) {
      // UA: Вызывающий код в этом случае покажет обычное уведомление.
      // EN: The caller falls back to the regular notification in this case.
      return false;
    }
  }

  static void markActive(String callId) {
    SelrilorConnectionService.SelrilorConnection connection = connections.get(callId);
    if (connection != null) connection.setActive();
  }

  static void disconnect(String callId, boolean rejected) {
    // Removing before end means a second disconnect for the same id finds nothing; the removal
    // inside end is then a no-op.
    SelrilorConnectionService.SelrilorConnection connection = connections.remove(callId);
    if (connection != null) connection.end(rejected);
  }
}
