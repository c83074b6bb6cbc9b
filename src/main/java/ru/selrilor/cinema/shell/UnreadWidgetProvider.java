package ru.selrilor.cinema.shell;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.selrilor.cinema.R;
import ru.selrilor.voipcall.MessageNotifier;

/** Виджет непрочитанных: общий счётчик и до трёх чатов; нажатие открывает приложение. */
public class UnreadWidgetProvider extends AppWidgetProvider {
  private static final int[] ROWS = {R.id.widget_row1, R.id.widget_row2, R.id.widget_row3};
  private static final int[] TITLES = {R.id.widget_title1, R.id.widget_title2, R.id.widget_title3};
  private static final int[] COUNTS = {R.id.widget_count1, R.id.widget_count2, R.id.widget_count3};

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    manager.updateAppWidget(appWidgetIds, views(context));
  }

  /** Перерисовывает все виджеты на экране. */
  public static void refreshAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, UnreadWidgetProvider.class));
    if (ids.length > 0) manager.updateAppWidget(ids, views(context));
  }

  private static RemoteViews views(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_unread);
    views.setTextViewText(R.id.widget_total, String.valueOf(WidgetData.total(context)));
    JSONArray chats = WidgetData.chats(context);
    for (int i = 0; i < ROWS.length; i++) {
      JSONObject chat = chats.optJSONObject(i);
      if (chat == null) {
        // Лишние строки прячем.
        views.setViewVisibility(ROWS[i], View.GONE);
        continue;
      }
      views.setViewVisibility(ROWS[i], View.VISIBLE);
      views.setTextViewText(TITLES[i], chat.optString("title", ""));
      views.setTextViewText(COUNTS[i], String.valueOf(chat.optInt("unread", 0)));
    }
    views.setOnClickPendingIntent(R.id.widget_root, MessageNotifier.openChat(context, null));
    return views;
  }
}
