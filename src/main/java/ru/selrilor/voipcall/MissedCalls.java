package ru.selrilor.voipcall;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.LocusIdCompat;

import java.util.Map;

/**
 * "Missed call" notifications for termination reasons that end on the callee
 * side. Posted as a plain default-priority notification on
 * {@code selrilor_missed_calls} — not a CallStyle/full-screen surface (the call
 * is already over).
 */
final class MissedCalls {

    private static final String PREFS = "selrilor_missed_calls";

    // 10 minutes: remembered calls older than this are dropped by prune().
    private static final long KEEP_MS = 10L * 60L * 1000L;

    private MissedCalls() {}

    static boolean isMissedReason(String reason) {
        return "no_answer".equals(reason) || "caller_ended".equals(reason) || "timeout".equals(reason);
    }

    static void remember(Context context, String callId, String callerName, String chatId, boolean video) {
        String safeChatId = MessagePush.safeId(chatId);
        prefs(context).edit()
                .putString(callId, callerName + "\u0001" + (safeChatId == null ? "" : safeChatId)
                        + "\u0001" + (video ? "1" : "0") + "\u0001" + System.currentTimeMillis())
                .apply();
        // Opportunistic cleanup so the map cannot grow without bound.
        prune(context);
    }

    static void forget(Context context, String callId) {
        prefs(context).edit().remove(callId).apply();
    }

    static void show(Context context, String callId) {
        SharedPreferences prefs = prefs(context);
        String raw = prefs.getString(callId, null);
        forget(context, callId);
        if (raw == null || !MessageNotifier.canPost(context)) {
            return;
        }
        // [0] callerName, [1] chatId, [2] "1" when video, [3] remember-millis.
        String[] parts = raw.split("\u0001", -1);
        if (parts.length < 4) {
            return;
        }
        String callerName = parts[0];
        String chatId = parts[1].isEmpty() ? null : parts[1];
        boolean video = "1".equals(parts[2]);
        NotificationChannels.ensureAll(context);
        Person caller = new Person.Builder()
                .setName(callerName)
                .setKey(chatId != null ? chatId : callerName)
                .build();
        int id = (callId.hashCode() & 0x0FFFFFFF) | 0x20000000;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.MISSED_CALLS)
                .setSmallIcon(MessageNotifier.smallIcon(context))
                .setColor(0xFFEF4444)
                .setContentTitle(video ? "Пропущенный видеозвонок" : "Пропущенный звонок")
                .setContentText(callerName)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .addPerson(caller)
                .setAutoCancel(true)
                .setContentIntent(MessageNotifier.openChat(context, chatId));
        if (chatId != null) {
            builder.setShortcutId(ConversationShortcuts.idFor(chatId))
                    .setLocusId(new LocusIdCompat(chatId));
            // Call back: deep-link into the chat with the call type prefilled.
            Intent call = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("ru.selrilor.cinema://lk/messages?chat=" + Uri.encode(chatId)
                            + "&call=" + (video ? "video" : "audio")))
                    .setPackage(context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.addAction(0, "Перезвонить",
                    PendingIntent.getActivity(context, id + 1, call,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.addAction(0, "Написать", MessageNotifier.openChat(context, chatId));
        }
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS revoked between the check and the post.
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void prune(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                continue;
            }
            String[] parts = ((String) value).split("\u0001", -1);
            long storedAt = parts.length >= 4 ? MessagePush.parseLong(parts[3], 0) : 0;
            if (now - storedAt > KEEP_MS) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}
