package ru.selrilor.cinema.vkmesh;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import ru.selrilor.voipcall.MessageNotifier;
import ru.selrilor.voipcall.NotificationChannels;

/**
 * Connected-device foreground service that holds the process while the nearby BLE mesh is in use.
 * It shows one silent ongoing notification and runs until stop() is called.
 */
public class VKMeshForegroundService extends Service {
    static final int NOTIFICATION_ID = 71030;

    public static void start(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, VKMeshForegroundService.class));
        } catch (Exception ignored) {
            // The system may refuse a foreground start; the mesh then runs without the hold.
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, VKMeshForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannels.ensureAll(this);
        Notification notification = new NotificationCompat.Builder(this, NotificationChannels.GENERAL)
                .setSmallIcon(MessageNotifier.smallIcon(this))
                .setContentTitle("Связь с устройствами рядом")
                .setContentText("Соединение с устройствами поблизости остаётся активным")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .build();
        try {
            // ServiceCompat passes the type only from API 29 on and drops it below.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } catch (Exception e) {
            // The type is refused without the Bluetooth permissions: stop rather than run hidden.
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
