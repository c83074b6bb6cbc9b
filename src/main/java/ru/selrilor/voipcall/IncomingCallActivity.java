/*
 * Shows a full-screen incoming-call prompt that can appear over the lock screen and wake the
 * display. onCreate reads the call from the launch extras and finishes at once if it is missing or
 * expired. Otherwise it builds the view in code and arms two ways to close: a non-exported
 * broadcast and a timer set to the call's expiry. The buttons pass the call id to CallActions and
 * then close the task, and onDestroy tears down the timer and receiver.
 */
package ru.selrilor.voipcall;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class IncomingCallActivity extends AppCompatActivity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set in onCreate; buildView and the button handlers run only after the null and expiry checks
   * have passed.
   */
  private IncomingCall call;
  private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String callId = intent.getStringExtra(IncomingCall.EXTRA_CALL_ID);
      // A broadcast without a call id closes any prompt, one with an id closes only the matching
      // call, and with no call loaded the prompt always closes.
      if (call == null || callId == null || callId.equals(call.callId)) {
        finishAndRemoveTask();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    call = IncomingCall.fromExtras(getIntent().getExtras());
    if (call == null || call.isExpired()) {
      finish();
      return;
    }

    // API 27 and later use the activity-level lock-screen calls, while older releases fall back to
    // the equivalent window flags.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    setContentView(buildView());

    // Registered only after the early-return checks, so onDestroy has to cope with a receiver that
    // was never registered.
    ContextCompat.registerReceiver(
        this,
        closeReceiver,
        new IntentFilter(CallNotifier.ACTION_CLOSE_INCOMING_UI),
        ContextCompat.RECEIVER_NOT_EXPORTED
    );
    // Closes the prompt when the call expires, waiting at least one second: an expiry 300 ms away
    // gives 1000 ms, and one 30 s away gives 30000 ms.
    handler.postDelayed(() -> finishAndRemoveTask(), Math.max(1000, call.expiresAt - System.currentTimeMillis()));
  }

  private LinearLayout buildView() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setBackgroundColor(Color.rgb(16, 20, 36));
    layout.setPadding(48, 48, 48, 48);

    TextView title = new TextView(this);
    title.setText(call.callerName);
    title.setTextColor(Color.WHITE);
    title.setTextSize(28);
    title.setGravity(Gravity.CENTER);
    layout.addView(title);

    TextView subtitle = new TextView(this);
    subtitle.setText(call.video ? "Входящий видеозвонок SELRILOR" : "Входящий звонок SELRILOR");
    subtitle.setTextColor(Color.LTGRAY);
    subtitle.setTextSize(16);
    subtitle.setGravity(Gravity.CENTER);
    subtitle.setPadding(0, 16, 0, 96);
    layout.addView(subtitle);

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);

    Button decline = new Button(this);
    decline.setText("Отклонить");
    decline.setBackgroundColor(Color.rgb(220, 53, 69));
    decline.setTextColor(Color.WHITE);
    decline.setOnClickListener(v -> {
      CallActions.decline(this, call.callId);
      finishAndRemoveTask();
    });

    Button answer = new Button(this);
    answer.setText("Ответить");
    answer.setBackgroundColor(Color.rgb(40, 167, 69));
    answer.setTextColor(Color.WHITE);
    answer.setOnClickListener(v -> {
      CallActions.answer(this, call.callId, true);
      finishAndRemoveTask();
    });

    // Zero width with weight 1 makes both buttons split the row equally, and the answer button
    // gets a copy so each view has its own params.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    params.setMargins(24, 0, 24, 0);
    actions.addView(decline, params);
    actions.addView(answer, new LinearLayout.LayoutParams(params));
    layout.addView(actions);

    return layout;
  }

  @Override
  protected void onDestroy() {
    // Drops the pending expiry close so it cannot fire after the activity is gone.
    handler.removeCallbacksAndMessages(null);
    // Throws IllegalArgumentException when onCreate finished early and never registered the
    // receiver.
    try {
      unregisterReceiver(closeReceiver);
    } catch (IllegalArgumentException ignored) {
    }
    super.onDestroy();
  }
}
