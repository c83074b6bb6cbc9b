package ru.selrilor.voipcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * UA: BroadcastReceiver для кнопок уведомления (принять/отклонить): нативно гасит звонок,
 * и принятый звонок поднимает главную активность с call-intent.
 * EN: BroadcastReceiver for notification buttons (answer/decline): handles the call natively,
 * and the answered call brings up the main activity with the call intent.
 */
public class CallActionReceiver extends BroadcastReceiver {
  static final String ACTION_ANSWER = "ru.selrilor.voipcall.ANSWER";
  static final String ACTION_DECLINE = "ru.selrilor.voipcall.DECLINE";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Extras without a call id give null and the broadcast is dropped. An action other than ANSWER
    // or DECLINE also does nothing.
    IncomingCall call = IncomingCall.fromExtras(intent.getExtras());
    if (call == null) return;
    if (ACTION_DECLINE.equals(intent.getAction())) {
      CallActions.decline(context, call.callId);
      return;
    }
    if (ACTION_ANSWER.equals(intent.getAction())) {
      // The receiver has no screen of its own, so answering also launches the app's main activity.
      CallActions.answer(context, call.callId, true);
    }
  }
}
