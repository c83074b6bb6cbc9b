package ru.selrilor.voipcall;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * UA: Заменяет стандартный Capacitor MessagingService, но сохраняет его роль для обычных
 * push-уведомлений и токенов. Данные входящего звонка обрабатываются здесь; звонок, уже принятый
 * по {@link CallStore#isAnswered(android.content.Context, String)}, игнорируется.
 * EN: Replaces the standard Capacitor MessagingService, but preserves its role for regular
 * push notifications and tokens. Incoming call data is handled here; a call already answered
 * per {@link CallStore#isAnswered(android.content.Context, String)} is ignored.
 */
public class SelrilorMessagingService extends MessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Anything that is not an incoming_call or cancel_call payload goes to Capacitor unchanged, so
    // regular pushes keep working.
    IncomingCall call = IncomingCall.fromData(remoteMessage.getData());
    if (call == null) {
      super.onMessageReceived(remoteMessage);
      return;
    }
    if (call.isCancel()) {
      // cancel_call skips the expiry check. CallNotifier.cancel decides itself whether it applies.
      CallNotifier.cancel(this, call.callId);
      return;
    }
    // Expired or already answered calls are dropped, e.g. a delayed duplicate push arriving after
    // answer.
    if (call.isExpired() || CallStore.isAnswered(this, call.callId)) return;

    // UA: Сначала пробуем системный UI звонка Telecom,
    //     и только если он недоступен, показываем своё уведомление.
    // EN: First try the Telecom system call UI,
    //     and only if it is unavailable, show our own notification.
    if (!ConnectionServiceBridge.isEnabled(this) || !ConnectionServiceBridge.addIncomingCall(this, call)) {
      CallNotifier.show(this, call);
    }
  }

  @Override
  public void onNewToken(String token) {
    // super keeps Capacitor's token handling; the plugin event is sent in addition.
    super.onNewToken(token);
    VoipCallPlugin.emitToken(token);
  }
}
