/*
 * Creates the app's Android notification channels and channel groups on API 26 and later, and maps
 * message pushes to a channel id. resolve is a pure mapping: a recognised channel id sent with the
 * message wins, otherwise a mention goes to the mentions channel and the rest go by group or
 * private chat. ensureAll first creates three groups, then each channel through create, which
 * returns early for ids that already exist, so an existing channel keeps its current name,
 * importance and sound. It then calls CallNotifier.ensureChannel and moves the incoming-call
 * channel into the calls group if it has none. Any RuntimeException during setup ends the
 * remaining steps silently.
 */
package ru.selrilor.voipcall;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Channel layout: call channels (incoming / missed / ongoing), message channels
 * split by chat kind (private / group) and engagement level (mentions), plus
 * uploads and general notifications, organised in three channel groups.
 */
public final class NotificationChannels {

    // --- Calls ---
    public static final String INCOMING_CALLS = "selrilor_incoming_calls";
    public static final String MISSED_CALLS = "selrilor_missed_calls";
    public static final String ONGOING_CALL = "selrilor_ongoing_call";

    // --- Messages: split by chat kind ---
    public static final String PRIVATE = "selrilor_messages_private";
    public static final String GROUPS = "selrilor_messages_groups";
    public static final String MENTIONS = "selrilor_messages_mentions";

    // --- Other ---
    public static final String UPLOADS = "selrilor_uploads";
    public static final String GENERAL = "selrilor_general";

    // --- Channel groups (system "App notifications" sections) ---
    public static final String GROUP_CHATS = "selrilor_group_chats";
    public static final String GROUP_CALLS = "selrilor_group_calls";
    public static final String GROUP_OTHER = "selrilor_group_other";

    private NotificationChannels() {
    }

    /** Channel id for a message: a known channel sent by the server is kept;
     *  otherwise mentions, groups and private chats get their own channel. */
    public static String resolve(String messageChannel, boolean isGroup, boolean mention) {
        if (messageChannel != null) {
            switch (messageChannel) {
                // INCOMING_CALLS and ONGOING_CALL are not listed, so a payload naming either is
                // classified like an unknown id; for example "selrilor_ongoing_call" with isGroup
                // true resolves to GROUPS.
                case MISSED_CALLS, GROUPS, MENTIONS, UPLOADS, GENERAL, PRIVATE -> {
                    return messageChannel;
                }
                default -> { /* unknown id — classify below */ }
            }
        }
        // A mention outranks chat kind: mention true with isGroup true still gives MENTIONS.
        if (mention) {
            return MENTIONS;
        }
        return isGroup ? GROUPS : PRIVATE;
    }

    /** Idempotently ensures every channel and group exists. Safe to call often. */
    public static void ensureAll(Context context) {
        // Channels and groups exist only from Android 8.0 (API 26), so older versions skip all
        // setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // --- Channel groups ---
        try {
            manager.createNotificationChannelGroup(
                    new NotificationChannelGroup(GROUP_CHATS, "Чаты"));
            manager.createNotificationChannelGroup(
                    new NotificationChannelGroup(GROUP_CALLS, "Звонки"));
            manager.createNotificationChannelGroup(
                    new NotificationChannelGroup(GROUP_OTHER, "Прочее"));

            // One attribute set is shared by every channel created with sound; channels given null
            // here stay silent whatever their sound flag says.
            AudioAttributes notificationAudio = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // --- Message channels ---
            create(manager, PRIVATE, "Личные сообщения", "Сообщения в личных чатах",
                    NotificationManager.IMPORTANCE_HIGH, GROUP_CHATS, true, notificationAudio);
            create(manager, GROUPS, "Группы и каналы", "Сообщения в группах и каналах",
                    NotificationManager.IMPORTANCE_HIGH, GROUP_CHATS, true, notificationAudio);
            create(manager, MENTIONS, "Упоминания и ответы", "Когда вас упомянули или ответили вам",
                    NotificationManager.IMPORTANCE_HIGH, GROUP_CHATS, true, notificationAudio);

            // --- Calls ---
            create(manager, MISSED_CALLS, "Пропущенные звонки", "Звонки, на которые вы не ответили",
                    NotificationManager.IMPORTANCE_DEFAULT, GROUP_CALLS, true, notificationAudio);
            create(manager, ONGOING_CALL, "Текущий звонок", "Идёт звонок (без звука)",
                    NotificationManager.IMPORTANCE_LOW, GROUP_CALLS, false, null);

            // --- Other ---
            create(manager, UPLOADS, "Загрузки", "Отправка фото, видео и файлов",
                    NotificationManager.IMPORTANCE_LOW, GROUP_OTHER, false, null);
            create(manager, GENERAL, "Уведомления", "Новости, бронирования и другие уведомления",
                    NotificationManager.IMPORTANCE_DEFAULT, GROUP_OTHER, true, notificationAudio);

            // Put an existing incoming-call channel without a group into the calls group.
            CallNotifier.ensureChannel(context);
            // Passing the existing channel back to createNotificationChannel is what assigns its
            // group; the getGroup() check leaves a channel that already has a group where it is.
            NotificationChannel incoming = manager.getNotificationChannel(INCOMING_CALLS);
            if (incoming != null && incoming.getGroup() == null) {
                incoming.setGroup(GROUP_CALLS);
                manager.createNotificationChannel(incoming);
            }
        } catch (RuntimeException ignored) {
            // Channel setup is best-effort.
        }
    }

    private static void create(NotificationManager manager, String id, String name,
            String description, int importance, String group, boolean sound,
            AudioAttributes audio) {
        // Because of this early return, edits to a channel's name, importance, sound or bubbles
        // here only take effect where that channel id has not been created yet.
        if (manager.getNotificationChannel(id) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setGroup(group);
        // Badges are off only for ONGOING_CALL and UPLOADS; every other channel created here shows
        // one.
        channel.setShowBadge(!ONGOING_CALL.equals(id) && !UPLOADS.equals(id));
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        // Sound needs both the flag and non-null attributes, and vibration follows the same
        // choice, so a channel is either sound plus vibration or fully silent.
        if (sound && audio != null) {
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audio);
            channel.enableVibration(true);
        } else {
            channel.setSound(null, null);
            channel.enableVibration(false);
        }
        // Bubbles are allowed only on API 30 and above, and only for the three message channels.
        if (Build.VERSION.SDK_INT >= 30
                && (PRIVATE.equals(id) || GROUPS.equals(id) || MENTIONS.equals(id))) {
            channel.setAllowBubbles(true);
        }
        manager.createNotificationChannel(channel);
    }
}
