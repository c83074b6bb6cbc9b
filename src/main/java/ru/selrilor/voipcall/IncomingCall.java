/*
 * Holds one call's fields, built either from a push data map (fromData) or from intent or Telecom
 * extras (fromExtras). putExtras writes the form that fromExtras reads, which is how a call
 * travels through PendingIntents and Telecom. type is not written to extras, so any call rebuilt
 * from extras is an incoming_call.
 */
package ru.selrilor.voipcall;

import android.os.Bundle;

import java.util.Map;

/** UA: Данные входящего звонка из push-данных или extras интента. EN: Incoming call data parsed from push data or intent extras. */
final class IncomingCall {
  static final String EXTRA_CALL_ID = "selrilor_call_id";
  static final String EXTRA_CALLER = "selrilor_caller_name";
  static final String EXTRA_VIDEO = "selrilor_video";
  static final String EXTRA_EXPIRES = "selrilor_expires_at";
  static final String EXTRA_ACTION = "selrilor_call_action";

  final String type;
  final String callId;
  final String callerName;
  final boolean video;
  final long expiresAt;

  private IncomingCall(String type, String callId, String callerName, boolean video, long expiresAt) {
    this.type = type;
    this.callId = callId;
    this.callerName = callerName;
    this.video = video;
    this.expiresAt = expiresAt;
  }

  static IncomingCall fromData(Map<String, String> data) {
    if (data == null) return null;
    String type = data.get("type");
    // Any other type returns null, which the messaging service treats as an ordinary push.
    if (!"incoming_call".equals(type) && !"cancel_call".equals(type)) return null;
    String callId = data.get("callId");
    // Ids must be 1 to 128 characters long; an empty or longer id rejects the whole message.
    if (callId == null || callId.isEmpty() || callId.length() > 128) return null;
    String name = data.get("callerName");
    // A blank name becomes SELRILOR. An 80-char name is cut to its first 64.
    if (name == null || name.trim().isEmpty()) name = "SELRILOR";
    if (name.length() > 64) name = name.substring(0, 64);
    long expiresAt;
    // A missing or non-numeric expiresAt gives the call 60 s from now instead of rejecting it.
    try { expiresAt = Long.parseLong(data.get("expiresAt")); } catch (Exception ignored) { expiresAt = System.currentTimeMillis() + 60_000; }
    // video is true only for the exact string "true"; "TRUE" or "1" mean an audio call.
    return new IncomingCall(type, callId, name, "true".equals(data.get("video")), expiresAt);
  }

  static IncomingCall fromExtras(Bundle extras) {
    // Only the call id is required; the other fields fall back to SELRILOR, audio, and now plus 60
    // s.
    if (extras == null || extras.getString(EXTRA_CALL_ID) == null) return null;
    return new IncomingCall(
      "incoming_call",
      extras.getString(EXTRA_CALL_ID),
      extras.getString(EXTRA_CALLER, "SELRILOR"),
      extras.getBoolean(EXTRA_VIDEO, false),
      extras.getLong(EXTRA_EXPIRES, System.currentTimeMillis() + 60_000)
    );
  }

  boolean isCancel() { return "cancel_call".equals(type); }
  /**
   * A call whose expiry equals the current time is not yet expired.
   */
  boolean isExpired() { return expiresAt < System.currentTimeMillis(); }

  void putExtras(Bundle extras) {
    extras.putString(EXTRA_CALL_ID, callId);
    extras.putString(EXTRA_CALLER, callerName);
    extras.putBoolean(EXTRA_VIDEO, video);
    extras.putLong(EXTRA_EXPIRES, expiresAt);
  }
}
