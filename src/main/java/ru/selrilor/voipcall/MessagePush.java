package ru.selrilor.voipcall;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parsed {@code message} FCM push. The payload is data-only, so every field
 * may be missing or garbage — {@link #parse} fills defaults.
 *
 * <p>Text and sender fields are stripped of control/bidi characters here
 * before they reach any UI surface.
 */
final class MessagePush {

    static final String TYPE = "message";
    static final String TYPE_READ = "message_read";

    /**
     * Ids are 1 to 128 chars of letters, digits and "_.:-". An empty string never matches, so
     * safeId gives null, never "".
     */
    private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_.:-]{1,128}$");
    private static final int MAX_FIELD = 300;

    final String chatId;
    final String messageId;
    final String senderId;
    final String senderName;
    final String senderAvatar;
    final String chatTitle;
    final boolean isGroup;
    final boolean mention;
    final boolean encrypted;
    final String text;
    final String channel;
    final long ts;
    final int unreadCount;

    private MessagePush(Map<String, String> data, String chatId) {
        this.chatId = chatId;
        this.messageId = safeId(data.get("messageId"));
        this.senderId = safeId(data.get("senderId"));
        String sender = clean(data.get("senderName"), 64);
        this.senderName = sender.isEmpty() ? "ВКино" : sender;
        this.senderAvatar = safeUrl(data.get("senderAvatar"));
        this.chatTitle = clean(data.get("chatTitle"), 64);
        this.isGroup = "true".equals(data.get("isGroup"));
        this.mention = "true".equals(data.get("mention"));
        this.encrypted = "true".equals(data.get("encrypted"));
        // Encrypted pushes keep no text at all, so any plaintext sent next to the flag is dropped
        // here.
        this.text = encrypted ? "" : clean(data.get("text"), MAX_FIELD);
        this.channel = clean(data.get("channel"), 64);
        // A missing or unparseable ts falls back to the time of parsing.
        this.ts = parseLong(data.get("ts"), System.currentTimeMillis());
        // Clamped while still a long, so huge or negative values become 99999 or 0 instead of
        // wrapping in the int cast.
        this.unreadCount = (int) Math.max(0, Math.min(99999, parseLong(data.get("unreadCount"), 0)));
    }

    /** @return a push, or null when the envelope type or chatId is unusable. */
    static MessagePush parse(Map<String, String> data) {
        if (data == null || !TYPE.equals(data.get("type"))) {
            return null;
        }
        // chatId is the only required field; every other field has a default.
        String chatId = safeId(data.get("chatId"));
        if (chatId == null) {
            return null;
        }
        return new MessagePush(data, chatId);
    }

    static String safeId(String value) {
        if (value == null || !ID.matcher(value).matches()) {
            return null;
        }
        return value;
    }

    /** Strips control + bidi-override chars, collapses whitespace, caps length. */
    static String clean(String value, int max) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(value.length(), max));
        boolean space = false;
        // Stops once max chars are kept; the final trim can leave fewer. Example: "  a\n\tb "
        // gives "a b".
        for (int i = 0; i < value.length() && out.length() < max; i++) {
            char c = value.charAt(i);
            boolean bidi = (c >= 0x202A && c <= 0x202E) || (c >= 0x2066 && c <= 0x2069);
            if (Character.isISOControl(c) || bidi || Character.isWhitespace(c)) {
                // A run of separators becomes one space, and leading ones are dropped.
                if (!space && out.length() > 0) {
                    out.append(' ');
                }
                space = true;
            } else {
                out.append(c);
                space = false;
            }
        }
        return out.toString().trim();
    }

    static String safeUrl(String url) {
        if (url == null || url.isEmpty() || url.length() > 1024) {
            return null;
        }
        // Relative paths, or absolute http(s) URLs without user info in the authority.
        if (url.startsWith("/") && !url.startsWith("//")) {
            return url;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            return null;
        }
        int start = url.indexOf("://") + 3;
        int slash = url.indexOf('/', start);
        String host = slash < 0 ? url.substring(start) : url.substring(start, slash);
        return host.contains("@") ? null : url;
    }

    static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Stable notification id per chat, in a slice far from call notification ids. */
    static int notificationId(String chatId) {
        int h = 17;
        for (int i = 0; i < chatId.length(); i++) {
            h = h * 31 + chatId.charAt(i);
        }
        // h may overflow harmlessly; the mask plus bit 28 keep the id positive, from 0x10000000 to
        // 0x3FFFFFFF. Example: "a" gives h = 17*31 + 97 = 624, id 0x10000270.
        return 0x10000000 | (h & 0x3FFFFFFF);
    }

    /** Text used inside the chat ("New encrypted message" for secret content). */
    String displayText() {
        if (encrypted) {
            return "Новое зашифрованное сообщение";
        }
        return text.isEmpty() ? "Вложение" : text;
    }

    String conversationTitle() {
        return isGroup && !chatTitle.isEmpty() ? chatTitle : senderName;
    }

    boolean canReply() {
        return !encrypted;
    }
}
