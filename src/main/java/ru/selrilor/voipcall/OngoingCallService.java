/*
 * Runs an active call as a foreground service. The static start() packs the call details into an
 * Intent, and onStartCommand turns them into a CallStyle notification with a hang-up action,
 * promotes the service to the foreground and holds a proximity wake lock while audio plays through
 * the earpiece. The static flags running and stopPending are shared by the static helpers and the
 * live instance, so a stop() that arrives before the foreground start is held back and carried out
 * by onStartCommand. A repeated start() runs onStartCommand again, which rebuilds the notification
 * but keeps the first start time.
 */
package ru.selrilor.voipcall;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service активного звонка: показывает уведомление в стиле CallStyle с кнопкой
 * завершения и держит proximity wake lock, пока звук идёт в ухо.
 */
public class OngoingCallService extends Service {
  static final String EXTRA_CALL_ID = "callId";
  static final String EXTRA_NAME = "name";
  static final String EXTRA_VIDEO = "video";
  static final String EXTRA_SPEAKER = "speaker";
  static final String EXTRA_CHAT_ID = "chatId";
  static final int NOTIFICATION_ID = 71003;

  /**
   * True only from a successful foreground start until onDestroy; stop() reads it to choose
   * between stopService and deferring.
   */
  private static volatile boolean running = false;
  /** A stop that came before the service reached the foreground; onStartCommand carries it out. */
  private static volatile boolean stopPending = false;
  /**
   * Chronometer base for the notification. Zero means unset, so only the first onStartCommand of
   * an instance sets it, and onDestroy resets it.
   */
  private long startedAt = 0;
  /**
   * Created lazily and not reference-counted, so one release undoes any number of acquires.
   */
  private PowerManager.WakeLock proximity;

  static boolean isRunning() {
    return running;
  }

  static void start(Context context, String callId, String name, boolean video, boolean speaker, String chatId) {
    Intent intent =
      new Intent(context, OngoingCallService.class)
        .putExtra(EXTRA_CALL_ID, callId)
        .putExtra(EXTRA_NAME, name)
        .putExtra(EXTRA_VIDEO, video)
        .putExtra(EXTRA_SPEAKER, speaker)
        .putExtra(EXTRA_CHAT_ID, chatId);
    // Clears a stop left over from an earlier call, so it cannot end this new call as soon as it
    // reaches the foreground.
    stopPending = false;
    try {
      ContextCompat.startForegroundService(context, intent);
    } catch (Exception ignored) {
      // Запуск сервиса может быть запрещён системой — ошибку игнорируем.
    }
  }

  static void stop(Context context) {
    // Before the foreground state, stopService would crash the app: the service stops itself once
    // it gets there.
    if (!running) {
      stopPending = true;
      return;
    }
    context.stopService(new Intent(context, OngoingCallService.class));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Without an intent there are no call details to show, so the service ends at once.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String callId = intent.getStringExtra(EXTRA_CALL_ID);
    String name = intent.getStringExtra(EXTRA_NAME);
    // A missing or blank name falls back to a generic title, so the CallStyle Person and the title
    // always have text.
    if (name == null || name.trim().isEmpty()) name = "Звонок";
    boolean video = intent.getBooleanExtra(EXTRA_VIDEO, false);
    boolean speaker = intent.getBooleanExtra(EXTRA_SPEAKER, false);
    String chatId = intent.getStringExtra(EXTRA_CHAT_ID);

    if (startedAt == 0) startedAt = System.currentTimeMillis();
    // On Android 8 and later a notification posted to a channel that does not exist is not shown,
    // so the channels are created first.
    NotificationChannels.ensureAll(this);
    Notification notification = build(name, video, callId, chatId);

    // If both foreground attempts fail, the service stops instead of running on in the background.
    if (!startForegroundCompat(notification, video)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // running is set before stopPending is checked. A stop() that came earlier is carried out
    // here, and a stop() that comes later can call stopService directly.
    running = true;
    if (stopPending) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Proximity — только пока звук в ухе: не при видеозвонке и не на громкой связи.
    updateProximity(!video && !speaker);
    return START_NOT_STICKY;
  }

  /**
   * Before Android 10, startForeground takes no type. From Android 10 the type mask includes
   * microphone and camera only when those permissions are granted. For example, a video call with
   * camera permission but no audio permission gives PHONE_CALL|CAMERA. If that start throws, it
   * retries with PHONE_CALL alone, and it returns false only when both attempts throw.
   */
  private boolean startForegroundCompat(Notification notification, boolean video) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification);
      return true;
    }
    int type;
    if (granted(Manifest.permission.RECORD_AUDIO)) {
      type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    } else {
      type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    }
    if (video && granted(Manifest.permission.CAMERA)) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    try {
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
      return true;
    } catch (Exception e) {
      try {
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        return true;
      } catch (Exception e2) {
        return false;
      }
    }
  }

  private boolean granted(String permission) {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Request codes NOTIFICATION_ID and NOTIFICATION_ID + 1 keep the hang-up broadcast and the
   * launch activity PendingIntents apart. FLAG_UPDATE_CURRENT makes a rebuild replace their
   * extras, for example a new call id.
   */
  private Notification build(String name, boolean video, String callId, String chatId) {
    Person caller = new Person.Builder().setName(name).setImportant(true).build();
    PendingIntent hangup = PendingIntent.getBroadcast(
      this,
      NOTIFICATION_ID,
      new Intent(this, CallActionReceiver.class)
        .setAction("ru.selrilor.voipcall.HANGUP")
        .putExtra(IncomingCall.EXTRA_CALL_ID, callId == null ? "" : callId),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // A tap opens the app only when the package has a launcher intent; otherwise the notification
    // has no content intent.
    PendingIntent content = null;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      content = PendingIntent.getActivity(this, NOTIFICATION_ID + 1, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Silent, only-alert-once and ongoing settings let onStartCommand rebuild this notification on
    // each start without sounding again. The chronometer counts from startedAt, not from the time
    // of the rebuild.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.ONGOING_CALL)
      .setSmallIcon(MessageNotifier.smallIcon(this))
      .setColor(0xFF10B981)
      .setColorized(true)
      .setContentTitle(name)
      .setContentText(video ? "Видеозвонок" : "Идёт звонок")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setUsesChronometer(true)
      .setWhen(startedAt)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangup).setIsVideo(video));
    if (content != null) builder.setContentIntent(content);
    // The conversation shortcut is linked only when MessagePush.safeId returns a non-null value
    // for the chat id.
    if (chatId != null && MessagePush.safeId(chatId) != null) {
      builder.setShortcutId(ConversationShortcuts.idFor(chatId));
    }
    return builder.build();
  }

  /**
   * Wake-lock levels that the device does not support leave proximity null, so enabling is a no-op
   * there. The acquire is capped at 4 * 60 * 60 * 1000 = 14,400,000 ms (four hours). Releasing
   * with RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until nothing is near the sensor.
   * A later start on speaker or video calls this with false and releases the lock.
   */
  private void updateProximity(boolean enabled) {
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    if (power == null) return;
    if (enabled) {
      if (proximity == null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "selrilor:call-proximity");
        proximity.setReferenceCounted(false);
      }
      if (proximity != null && !proximity.isHeld()) proximity.acquire(4 * 60 * 60 * 1000L);
    } else if (proximity != null && proximity.isHeld()) {
      proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
    }
  }

  @Override
  public void onDestroy() {
    // Clearing running first makes any later stop() defer instead of calling stopService on a
    // dying instance.
    running = false;
    startedAt = 0;
    updateProximity(false);
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * Called when the system's foreground time limit for this service type runs out; stopping here
   * lets onDestroy clean up.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    stopSelf();
  }
}
