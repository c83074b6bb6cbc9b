package ru.selrilor.cinema;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

import ru.selrilor.cinema.plugins.AndroidShellPlugin;
import ru.selrilor.cinema.plugins.BlePeripheralPlugin;
import ru.selrilor.cinema.shell.PipController;
import ru.selrilor.roomplan.RoomPlanPlugin;
import ru.selrilor.voipcall.VoipCallPlugin;
import ru.selrilor.watchbridge.WatchBridgePlugin;

/**
 * Точка входа: Capacitor-мост с локальными плагинами шелла. Share- и call-интенты, с которыми
 * активити запущена или которые до неё дошли, плагины читают сами (load и handleOnNewIntent).
 */
public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Local plugins are registered before the bridge is built in super.onCreate.
    registerPlugin(AndroidShellPlugin.class);
    registerPlugin(BlePeripheralPlugin.class);
    registerPlugin(RoomPlanPlugin.class);
    registerPlugin(VoipCallPlugin.class);
    registerPlugin(WatchBridgePlugin.class);
    super.onCreate(savedInstanceState);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(inPip, newConfig);
    AndroidShellPlugin.emitPipModeChanged(inPip);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    AndroidShellPlugin.emitMemoryPressure(level);
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // The call screen's full-screen intent carries NO_USER_ACTION, so a ringing call does not get
    // here.
    if (PipController.isEnabled()) PipController.enter(this);
  }
}
