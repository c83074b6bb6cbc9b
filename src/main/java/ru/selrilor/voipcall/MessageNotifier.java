package ru.selrilor.voipcall;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * UA: Общие помощники для уведомлений: можно ли постить, иконка и переход в чат.
 * EN: Shared notification helpers: whether posting is allowed, the icon and opening a chat.
 */
public final class MessageNotifier {
  private MessageNotifier() {}

  /** Notifications are enabled and, on API 33+, POST_NOTIFICATIONS is granted. */
  public static boolean canPost(Context context) {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    return Build.VERSION.SDK_INT < 33
      || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** The app icon, the same one CallNotifier uses. */
  public static int smallIcon(Context context) {
    return context.getApplicationInfo().icon;
  }

  /**
   * Opens the chat through the app's deep link, or just the app for a null chat id. The request
   * code is per chat (0 for the app), so FLAG_UPDATE_CURRENT keeps chats apart. Null only when the
   * chat id is null and the app has no launch intent.
   */
  public static PendingIntent openChat(Context context, String chatId) {
    Intent intent;
    int requestCode;
    if (chatId != null) {
      intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("ru.selrilor.cinema://lk/messages?chat=" + Uri.encode(chatId)))
        .setPackage(context.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      requestCode = chatId.hashCode();
    } else {
      intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (intent == null) return null;
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      requestCode = 0;
    }
    return PendingIntent.getActivity(context, requestCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
