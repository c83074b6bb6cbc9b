package ru.selrilor.voipcall;

import android.content.Context;
import android.content.Intent;

/**
 * UA: Общие действия принятия/отклонения входящего звонка. <b>Нативные</b> действия сразу гасят
 * уведомление и экран входящего звонка (без ожидания WebView/JS). Они также рассылают
 * JS-событие для случая, когда приложение уже запущено.
 * EN: Shared answer/decline operations for an incoming call. <b>Native</b> actions dismiss the
 * notification and the incoming-call screen immediately (no WebView/JS wait). They also
 * emit a JS event for the case where the app is already running.
 */
final class CallActions {
  private CallActions() {}

  /**
   * Order matters. The answered mark goes first so a later cancel_call push for this id is ignored
   * by CallNotifier.cancel. The pending entry lets CallStore.takePending return the action within
   * 90 s when JS isn't listening yet.
   */
  static void answer(Context context, String callId, boolean bringAppToFront) {
    CallStore.markAnswered(context, callId);
    CallStore.setPending(context, callId, "answer");
    CallNotifier.dismiss(context, callId);
    // UA: Перевести self-managed соединение Telecom (если есть) в активное состояние.
    // EN: Move the self-managed Telecom connection (if any) to the active state.
    ConnectionServiceBridge.markActive(callId);
    VoipCallPlugin.emitAction(callId, "answer");
    if (bringAppToFront) {
      Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (open != null) {
        // With SINGLE_TOP, a running top instance gets these extras through onNewIntent instead of
        // a new instance being created.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(IncomingCall.EXTRA_CALL_ID, callId);
        open.putExtra(IncomingCall.EXTRA_ACTION, "answer");
        context.startActivity(open);
      }
    }
  }

  /**
   * Decline never marks the call answered. disconnect(..., true) reports REJECTED to Telecom.
   */
  static void decline(Context context, String callId) {
    CallStore.setPending(context, callId, "decline");
    CallNotifier.dismiss(context, callId);
    ConnectionServiceBridge.disconnect(callId, true);
    VoipCallPlugin.emitAction(callId, "decline");
  }
}
