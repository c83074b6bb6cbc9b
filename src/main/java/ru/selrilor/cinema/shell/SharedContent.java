package ru.selrilor.cinema.shell;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;

import ru.selrilor.voipcall.ConversationShortcuts;

/** Файлы «Поделиться» в кэше и разбор текста, имён и ярлыков шаринга. */
public final class SharedContent {
  private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;
  private static final int MAX_NAME = 100;

  private SharedContent() {}

  /** Папка в кэше; в ней у каждого шаринга своя подпапка. */
  public static File root(Context context) {
    return new File(context.getCacheDir(), "shared");
  }

  /** Удаляет подпапки старше суток. */
  public static void pruneOld(Context context) {
    File[] buckets = root(context).listFiles();
    if (buckets == null) return;
    long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
    for (File bucket : buckets) {
      if (bucket.lastModified() < cutoff) delete(bucket);
    }
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) delete(child);
    }
    file.delete();
  }

  /** Не длиннее max символов; суррогатную пару на границе не разрезаем. */
  public static String clip(String text, int max) {
    if (text == null || text.length() <= max) return text;
    int end = max;
    if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
    return text.substring(0, end);
  }

  /**
   * Простое имя файла, которое не выходит из своей папки. Без пригодного имени — "file" с
   * расширением по MIME-типу.
   */
  public static String safeFileName(String displayName, String mimeType) {
    String name = displayName == null ? "" : displayName;
    StringBuilder out = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // Разделители путей и управляющие символы заменяем; ? # % сломали бы webPath.
      boolean bad = c == '/' || c == '\\' || c == '?' || c == '#' || c == '%'
          || Character.isISOControl(c);
      out.append(bad ? '_' : c);
    }
    name = shorten(out.toString().trim());
    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
      String ext = mimeType == null ? null
          : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
      name = ext == null || ext.isEmpty() ? "file" : "file." + ext;
    }
    return name;
  }

  // Длинное имя обрезаем, сохраняя короткое расширение.
  private static String shorten(String name) {
    if (name.length() <= MAX_NAME) return name;
    int dot = name.lastIndexOf('.');
    String ext = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
    return clip(name, MAX_NAME - ext.length()) + ext;
  }

  /** id чата из id ярлыка ConversationShortcuts; null, если ярлык не чата или id недопустим. */
  public static String chatIdFromShortcut(String shortcutId) {
    String prefix = ConversationShortcuts.idFor("");
    if (shortcutId == null || !shortcutId.startsWith(prefix)) return null;
    String chatId = shortcutId.substring(prefix.length());
    // То же правило, что в BubbleActivity.chatIdFrom.
    return chatId.matches("^[A-Za-z0-9_.:-]{1,128}$") ? chatId : null;
  }
}
