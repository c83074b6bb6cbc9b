/*
 * Builds and posts a single high-priority call notification for an incoming call, and removes it
 * again. show records the call as ringing in CallStore, creates the channel on first use, and
 * attaches three PendingIntents carrying the call's extras: answer, decline, and a full-screen
 * intent to IncomingCallActivity. dismiss cancels the notification, clears the ringing record and
 * broadcasts a close action limited to the app package. cancel wraps dismiss with checks, so a
 * cancel push removes only the call it names and never one already answered.
 */
package ru.selrilor.voipcall;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

/**
 * UA: Системное уведомление входящего звонка (CallStyle, полноэкранное намерение).
 * EN: System notification of the incoming call (CallStyle, full-screen intent).
 */
final class CallNotifier {
  /**
   * Channel settings cannot change once the channel exists, and ensureChannel returns early in
   * that case, so edits to these settings do not reach devices that already created the channel.
   */
  static final String CHANNEL_ID = "selrilor_incoming_calls";
  /**
   * One fixed id serves every call, so posting a new call replaces any call notification still
   * shown, and cancelling removes whichever one is showing.
   */
  static final int NOTIFICATION_ID = 71002;
  private CallNotifier() {}

  static void ensureChannel(Context context) {
    // Notification channels exist only from API 26, so older versions skip creating one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;

    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Входящие звонки",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Звонки SELRILOR");
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attributes);
    manager.createNotificationChannel(channel);
  }

  static PendingIntent answerIntent(Context context, IncomingCall call) {
    Intent intent = new Intent(context, CallActionReceiver.class).setAction(CallActionReceiver.ACTION_ANSWER);
    Bundle bundle = new Bundle();
    call.putExtras(bundle);
    intent.putExtras(bundle);
    // UA: На Android 12+ «Принять» сразу открывает приложение с данными звонка и действием "answer";
    //      на старых версиях принятие идёт через broadcast в CallActionReceiver.
    // EN: On Android 12+ "Accept" opens the app directly with the call data and the "answer" action;
    //      on older versions answering goes through a broadcast to CallActionReceiver.
    Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // On this path the button starts the launch activity directly, so CallActionReceiver and
    // CallActions.answer are not run by the button on API 31 and later.
    if (open != null && Build.VERSION.SDK_INT >= 31) {
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      open.putExtras(bundle);
      open.putExtra(IncomingCall.EXTRA_ACTION, "answer");
      return PendingIntent.getActivity(
        context,
        call.callId.hashCode(),
        open,
        flags()
      );
    }
    return PendingIntent.getBroadcast(context, call.callId.hashCode(), intent, flags());
  }

  static PendingIntent declineIntent(Context context, IncomingCall call) {
    Intent intent = new Intent(context, CallActionReceiver.class).setAction(CallActionReceiver.ACTION_DECLINE);
    Bundle bundle = new Bundle();
    call.putExtras(bundle);
    intent.putExtras(bundle);
    // Request codes are the call id's hash, plus 1 for decline and plus 2 for full-screen, so the
    // PendingIntents of one call stay distinct and FLAG_UPDATE_CURRENT does not overwrite one with
    // another's extras.
    return PendingIntent.getBroadcast(context, call.callId.hashCode() + 1, intent, flags());
  }

  static PendingIntent fullScreenIntent(Context context, IncomingCall call) {
    // The same full-screen PendingIntent is also set as the content intent, so tapping the
    // notification body opens the same screen.
    Intent intent = new Intent(context, IncomingCallActivity.class);
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
    );
    Bundle bundle = new Bundle();
    call.putExtras(bundle);
    intent.putExtras(bundle);
    return PendingIntent.getActivity(
      context,
      call.callId.hashCode() + 2,
      intent,
      flags()
    );
  }

  static void show(Context context, IncomingCall call) {
    // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; without it, show returns
    // before writing anything, including the ringing record.
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    ensureChannel(context);
    // The ringing record is written before posting so that cancel can later tell whether a cancel
    // push refers to this call.
    CallStore.setRinging(context, call.callId, call.expiresAt);
    Person caller = new Person.Builder().setName(call.callerName).setImportant(true).build();
    // The notification times out when the call expires, but never sooner than 5 s: expiresAt 30 s
    // ahead gives 30000 ms, while 2 s ahead or already past gives 5000 ms.
    long timeout = Math.max(5000, call.expiresAt - System.currentTimeMillis());
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle(call.callerName)
      .setContentText(call.video ? "Входящий видеозвонок" : "Входящий звонок")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(timeout)
      .setFullScreenIntent(fullScreenIntent(context, call), true)
      .setContentIntent(fullScreenIntent(context, call))
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent(context, call), answerIntent(context, call))
        .setIsVideo(call.video));

    try {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    } catch (SecurityException ignored) {
      // posting not permitted; nothing to show
    }
  }

  static void cancel(Context context, String callId) {
    // A cancel push for an answered call is ignored, so it does not tear down the call the user
    // accepted.
    if (CallStore.isAnswered(context, callId)) return;
    String ringingId = CallStore.ringingCallId(context);
    // If a different unexpired call is ringing, the cancel belongs to another call and leaves it
    // alone; with no ringing record, or an expired one, dismissal goes ahead.
    if (ringingId != null && !ringingId.equals(callId)) return;
    dismiss(context, callId);
    // rejected=false ends any Telecom connection with a remote cause rather than a rejection.
    ConnectionServiceBridge.disconnect(callId, false);
  }

  static void dismiss(Context context, String callId) {
    // Cancelling by the fixed id removes whatever call notification is shown, while clearRinging
    // clears the stored record only when the id matches.
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    CallStore.clearRinging(context, callId);
    // UA: Сообщаем экрану входящего звонка, что звонок снят, чтобы он закрылся.
    // EN: Tell the incoming-call screen that the call is gone so it closes.
    Intent close = new Intent(ACTION_CLOSE_INCOMING_UI).setPackage(context.getPackageName());
    close.putExtra(IncomingCall.EXTRA_CALL_ID, callId);
    context.sendBroadcast(close);
  }

  static final String ACTION_CLOSE_INCOMING_UI = "ru.selrilor.voipcall.CLOSE_INCOMING_UI";

  /**
   * Before API 34 full-screen intents need no separate grant; from API 34 the manager's check
   * decides, and a missing manager counts as allowed.
   */
  static boolean canUseFullScreenIntent(Context context) {
    if (Build.VERSION.SDK_INT < 34) return true;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager == null || manager.canUseFullScreenIntent();
  }

  /**
   * Mutability must be declared for PendingIntents when targeting API 31 or later, and
   * FLAG_UPDATE_CURRENT refreshes the extras when a request code is reused.
   */
  private static int flags() {
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }
}
