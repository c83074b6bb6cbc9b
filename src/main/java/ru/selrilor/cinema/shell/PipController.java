package ru.selrilor.cinema.shell;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.os.Build;
import android.util.Rational;

/**
 * Состояние picture-in-picture: включён ли PiP и пропорции окна. Вызывается на главном потоке.
 */
public final class PipController {
  private static boolean enabled;
  private static int aspectWidth = 9;
  private static int aspectHeight = 16;

  private PipController() {}

  /** Запоминает флаг и пропорции и передаёт их активити (на API 31+ и автовход в PiP). */
  public static void configure(Activity activity, boolean enabled, int aspectWidth, int aspectHeight) {
    PipController.enabled = enabled;
    PipController.aspectWidth = aspectWidth;
    PipController.aspectHeight = aspectHeight;
    // PictureInPictureParams есть только с API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    activity.setPictureInPictureParams(params());
  }

  public static boolean isEnabled() {
    return enabled;
  }

  /** false, пока PiP выключен или API ниже 26; иначе ответ системы. */
  public static boolean enter(Activity activity) {
    if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
    return activity.enterPictureInPictureMode(params());
  }

  private static PictureInPictureParams params() {
    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
        .setAspectRatio(new Rational(aspectWidth, aspectHeight));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(enabled);
    return builder.build();
  }
}
