package ru.selrilor.cinema.shell;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/** Данные виджета непрочитанных: общий счётчик и до трёх чатов. */
public final class WidgetData {
  private static final String PREFS = "selrilor_widget";
  private static final String KEY_TOTAL = "total";
  private static final String KEY_CHATS = "chats";

  private WidgetData() {}

  public static void save(Context context, int total, JSONArray chats) {
    prefs(context).edit()
        .putInt(KEY_TOTAL, total)
        .putString(KEY_CHATS, chats.toString())
        .apply();
  }

  public static int total(Context context) {
    return prefs(context).getInt(KEY_TOTAL, 0);
  }

  /** Сохранённые чаты; пустой массив, если ничего нет. */
  public static JSONArray chats(Context context) {
    try {
      return new JSONArray(prefs(context).getString(KEY_CHATS, "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
