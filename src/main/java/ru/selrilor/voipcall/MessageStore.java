package ru.selrilor.voipcall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rolling per-chat line history backing the MessagingStyle thread. Lines live
 * in app-private SharedPreferences, capped per chat. Also remembers the last
 * dedupe key per chat so a replayed push cannot duplicate a line.
 */
final class MessageStore {

    private static final String PREFS = "selrilor_message_notifications";
    static final int MAX_LINES = 7;

    private MessageStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Appends one line to the thread and returns the whole history (oldest first).
     * A line already recorded under {@code dedupeKey} is not appended twice.
     */
    static synchronized List<Line> append(Context context, String chatId, Line line, String dedupeKey) {
        List<Line> lines = read(context, chatId);
        String seenKey = "last:" + chatId;
        if (dedupeKey != null && dedupeKey.equals(prefs(context).getString(seenKey, null))) {
            return lines;
        }
        lines.add(line);
        while (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
        JSONArray array = new JSONArray();
        try {
            for (Line item : lines) {
                JSONObject o = new JSONObject();
                o.put("i", item.senderId == null ? "" : item.senderId);
                o.put("n", item.senderName);
                o.put("t", item.text);
                o.put("ts", item.ts);
                o.put("s", item.self);
                array.put(o);
            }
        } catch (Exception ignored) {
            // keep what serialized so far
        }
        SharedPreferences.Editor editor = prefs(context).edit().putString("chat:" + chatId, array.toString());
        if (dedupeKey != null) {
            editor.putString(seenKey, dedupeKey);
        }
        editor.apply();
        return lines;
    }

    static synchronized List<Line> read(Context context, String chatId) {
        List<Line> lines = new ArrayList<>();
        String raw = prefs(context).getString("chat:" + chatId, null);
        if (raw == null) {
            return lines;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String senderId = o.optString("i", "");
                lines.add(new Line(senderId.isEmpty() ? null : senderId,
                        o.optString("n", ""), o.optString("t", ""),
                        o.optLong("ts"), o.optBoolean("s")));
            }
        } catch (Exception ignored) {
            // corrupt history: keep the lines parsed so far
        }
        return lines;
    }

    /** Remembers the presentable chat meta for the reply/mark-read actions. */
    static void putMeta(Context context, MessagePush push) {
        prefs(context).edit()
                .putString("meta:" + push.chatId, (push.isGroup ? "1" : "0")
                        + "\u0001" + push.conversationTitle()
                        + "\u0001" + (push.canReply() ? "1" : "0") + "\u0001"
                        + (push.channel == null ? "" : push.channel))
                .apply();
    }

    /** [0] isGroup "1"/"0", [1] title, [2] canReply "1"/"0", [3] channel. */
    static String[] meta(Context context, String chatId) {
        String raw = prefs(context).getString("meta:" + chatId, null);
        if (raw == null) {
            return null;
        }
        String[] parts = raw.split("\u0001", -1);
        return parts.length >= 4 ? parts : null;
    }

    static synchronized void clear(Context context, String chatId) {
        prefs(context).edit().remove("chat:" + chatId).remove("meta:" + chatId)
                .remove("last:" + chatId).apply();
    }

    /** Chat ids with stored history. */
    static synchronized List<String> activeChats(Context context) {
        List<String> out = new ArrayList<>();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith("chat:")) {
                out.add(key.substring("chat:".length()));
            }
        }
        return out;
    }

    static synchronized void clearAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    static final class Line {
        final String senderId;
        final String senderName;
        final String text;
        final long ts;
        final boolean self;

        Line(String senderId, String senderName, String text, long ts, boolean self) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.text = text;
            this.ts = ts;
            this.self = self;
        }
    }
}
