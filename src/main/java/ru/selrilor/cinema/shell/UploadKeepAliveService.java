package ru.selrilor.cinema.shell;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.selrilor.voipcall.MessageNotifier;
import ru.selrilor.voipcall.NotificationChannels;

/**
 * Foreground service, который держит процесс, пока идут загрузки: одно уведомление на канале
 * загрузок с числом файлов и прогрессом, в конце — итог.
 */
public class UploadKeepAliveService extends Service {
  private static final String ACTION_BEGIN = "ru.selrilor.cinema.shell.UPLOAD_BEGIN";
  private static final String ACTION_PROGRESS = "ru.selrilor.cinema.shell.UPLOAD_PROGRESS";
  private static final String ACTION_END = "ru.selrilor.cinema.shell.UPLOAD_END";
  private static final String EXTRA_ID = "id";
  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_PERCENT = "percent";
  private static final String EXTRA_OK = "ok";
  static final int NOTIFICATION_ID = 71020;

  private static final class Upload {
    final String title;
    int percent;

    Upload(String title) {
      this.title = title;
    }
  }

  // Живёт в экземпляре сервиса; onStartCommand всегда на главном потоке.
  private final Map<String, Upload> uploads = new LinkedHashMap<>();
  private boolean failed;

  public static void begin(Context context, String id, String title) {
    Intent intent = new Intent(context, UploadKeepAliveService.class)
        .setAction(ACTION_BEGIN)
        .putExtra(EXTRA_ID, id)
        .putExtra(EXTRA_TITLE, title);
    try {
      ContextCompat.startForegroundService(context, intent);
    } catch (Exception ignored) {
      // Система может запретить запуск — загрузка пойдёт без удержания процесса.
    }
  }

  public static void progress(Context context, String id, int percent) {
    send(context, new Intent(context, UploadKeepAliveService.class)
        .setAction(ACTION_PROGRESS)
        .putExtra(EXTRA_ID, id)
        .putExtra(EXTRA_PERCENT, percent));
  }

  public static void end(Context context, String id, boolean ok) {
    send(context, new Intent(context, UploadKeepAliveService.class)
        .setAction(ACTION_END)
        .putExtra(EXTRA_ID, id)
        .putExtra(EXTRA_OK, ok));
  }

  private static void send(Context context, Intent intent) {
    try {
      context.startService(intent);
    } catch (Exception ignored) {
      // Сервис не запущен, а приложение в фоне — такой вызов просто теряется.
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    String id = intent == null ? null : intent.getStringExtra(EXTRA_ID);
    NotificationChannels.ensureAll(this);
    if (ACTION_BEGIN.equals(action) && id != null) {
      if (uploads.isEmpty()) failed = false;
      String title = intent.getStringExtra(EXTRA_TITLE);
      uploads.put(id, new Upload(title == null ? "Отправка файлов" : title));
      try {
        // ServiceCompat передаёт тип только с API 29.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, progressNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } catch (Exception e) {
        // Система отказала в foreground — не держимся в фоне без уведомления.
        uploads.clear();
      }
    } else if (ACTION_PROGRESS.equals(action) && uploads.containsKey(id)) {
      uploads.get(id).percent = intent.getIntExtra(EXTRA_PERCENT, 0);
      notify(progressNotification());
    } else if (ACTION_END.equals(action) && uploads.containsKey(id)) {
      uploads.remove(id);
      if (!intent.getBooleanExtra(EXTRA_OK, true)) failed = true;
      if (!uploads.isEmpty()) {
        notify(progressNotification());
      } else {
        // Уведомление остаётся после остановки сервиса и показывает итог.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        notify(resultNotification());
      }
    }
    // stopSelf(startId) не остановит сервис, если после этой команды уже пришла новая.
    if (uploads.isEmpty()) stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Лимит времени dataSync (API 35) исчерпан.
    stopSelf();
  }

  private Notification progressNotification() {
    int total = 0;
    Upload first = null;
    for (Upload upload : uploads.values()) {
      if (first == null) first = upload;
      total += upload.percent;
    }
    int count = uploads.size();
    int percent = count == 0 ? 0 : total / count;
    String title = count == 1 ? first.title : "Отправка файлов: " + count;
    return builder()
        .setContentTitle(title)
        .setContentText(percent + "%")
        .setProgress(100, percent, false)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setOngoing(true)
        .build();
  }

  private Notification resultNotification() {
    return builder()
        .setContentTitle(failed ? "Не удалось отправить файлы" : "Файлы отправлены")
        .setAutoCancel(true)
        .build();
  }

  private NotificationCompat.Builder builder() {
    return new NotificationCompat.Builder(this, NotificationChannels.UPLOADS)
        .setSmallIcon(MessageNotifier.smallIcon(this))
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setContentIntent(MessageNotifier.openChat(this, null));
  }

  private void notify(Notification notification) {
    try {
      NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    } catch (SecurityException ignored) {
      // Нет разрешения на уведомления — показывать нечего.
    }
  }
}
