/*
 * Keeps three single-slot records in one private SharedPreferences file: the ringing call with its
 * expiry, the last answered call id, and one pending action with its timestamp. Each set
 * overwrites the previous value, so only the latest call per slot is kept. Writes use apply, which
 * queues them asynchronously instead of flushing before return.
 */
package ru.selrilor.voipcall;

import android.content.Context;
import android.content.SharedPreferences;

/** UA: Хранилище состояния звонка в SharedPreferences; пережившие завершение процесса операции. EN: SharedPreferences store for call state; operations survive process death. */
final class CallStore {
  private static final String PREFS = "selrilor_voip_call";
  private static final long PENDING_TTL_MS = 90_000;

  private CallStore() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void setRinging(Context context, String callId, long expiresAt) {
    prefs(context).edit().putString("ringing", callId).putLong("ringingExp", expiresAt).apply();
  }

  static String ringingCallId(Context context) {
    SharedPreferences store = prefs(context);
    String callId = store.getString("ringing", null);
    if (callId == null) return null;
    // An expired ringing record reads as no ringing call, though it stays stored until
    // clearRinging runs.
    if (store.getLong("ringingExp", 0) < System.currentTimeMillis()) return null;
    return callId;
  }

  static void clearRinging(Context context, String callId) {
    SharedPreferences store = prefs(context);
    // A null id clears the record unconditionally, while a different id leaves the current ringing
    // call untouched.
    if (callId != null && !callId.equals(store.getString("ringing", null))) return;
    store.edit().remove("ringing").remove("ringingExp").apply();
  }

  static void markAnswered(Context context, String callId) {
    prefs(context).edit().putString("answered", callId).apply();
  }

  static boolean isAnswered(Context context, String callId) {
    return callId != null && callId.equals(prefs(context).getString("answered", null));
  }

  static void setPending(Context context, String callId, String action) {
    prefs(context).edit()
      .putString("pendingCall", callId)
      .putString("pendingAction", action)
      .putLong("pendingAt", System.currentTimeMillis())
      .apply();
  }

  static String[] takePending(Context context) {
    SharedPreferences store = prefs(context);
    String callId = store.getString("pendingCall", null);
    String action = store.getString("pendingAction", null);
    long createdAt = store.getLong("pendingAt", 0);
    // The pending slot is emptied on every read, so a stale or incomplete action is consumed and
    // discarded as well.
    store.edit().remove("pendingCall").remove("pendingAction").remove("pendingAt").apply();
    if (callId == null || action == null) return null;
    // Actions older than 90 s are dropped: one set at 0 s and read at 100 s returns null.
    if (System.currentTimeMillis() - createdAt > PENDING_TTL_MS) return null;
    return new String[] { callId, action };
  }
}
