/*
 * Answers Telecom's requests for self-managed incoming connections and maps each connection's user
 * actions onto CallActions. Call data comes back from the extras that ConnectionServiceBridge put
 * on the request. Telecom's incoming-UI callback shows the app's own notification, and answer or
 * reject go through the same CallActions used by the notification buttons.
 */
package ru.selrilor.voipcall;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * UA: Self-managed Telecom ConnectionService для системного UI Android из общего контракта звонка.
 * EN: Self-managed Telecom ConnectionService for the native Android system UI from the shared call contract.
 */
public class SelrilorConnectionService extends ConnectionService {
  @Override
  public Connection onCreateIncomingConnection(PhoneAccountHandle accountHandle, ConnectionRequest request) {
    Bundle requestExtras = request.getExtras();
    Bundle callExtras = requestExtras == null
      ? null
      : requestExtras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
    // Nested call extras are preferred, with the top-level request extras as fallback. A null
    // result still yields a ringing connection, but one that is not tracked and whose answer,
    // reject and UI callbacks do nothing.
    IncomingCall call = IncomingCall.fromExtras(callExtras == null ? requestExtras : callExtras);
    SelrilorConnection connection = new SelrilorConnection(call);
    SelrilorConnectionHelper.applyProperties(connection, Connection.PROPERTY_SELF_MANAGED);
    connection.setAudioModeIsVoip(true);
    if (call != null) {
      connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
      connection.setCallerDisplayName(call.callerName, TelecomManager.PRESENTATION_ALLOWED);
      // Registering by call id lets CallActions reach this connection through markActive and
      // disconnect.
      ConnectionServiceBridge.connections.put(call.callId, connection);
    }
    connection.setRinging();
    return connection;
  }

  @Override
  public void onCreateIncomingConnectionFailed(PhoneAccountHandle accountHandle, ConnectionRequest request) {
    Bundle requestExtras = request.getExtras();
    Bundle callExtras = requestExtras == null ? null : requestExtras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
    IncomingCall call = IncomingCall.fromExtras(callExtras == null ? requestExtras : callExtras);
    // When Telecom refuses the connection, the notification is shown instead, unless the call has
    // already expired.
    if (call != null && !call.isExpired()) CallNotifier.show(this, call);
  }

  final class SelrilorConnection extends Connection {
    private final IncomingCall call;

    SelrilorConnection(IncomingCall call) {
      this.call = call;
    }

    @Override
    public void onShowIncomingCallUi() {
      if (call != null) CallNotifier.show(SelrilorConnectionService.this, call);
    }

    @Override
    public void onAnswer() {
      if (call != null) CallActions.answer(SelrilorConnectionService.this, call.callId, true);
    }

    @Override
    public void onAnswer(int videoState) {
      onAnswer();
    }

    @Override
    public void onReject() {
      if (call != null) CallActions.decline(SelrilorConnectionService.this, call.callId);
      // decline already disconnects this connection through the bridge, so this second end returns
      // at the state check.
      end(true);
    }

    @Override
    public void onDisconnect() {
      end(false);
    }

    @Override
    public void onAbort() {
      end(false);
    }

    void end(boolean rejected) {
      // The state check makes repeated ends harmless, since reject, disconnect, abort and the
      // bridge can all reach this method.
      if (getState() == Connection.STATE_DISCONNECTED) return;
      // REJECTED marks a user decline, and REMOTE covers disconnects and aborts.
      setDisconnected(new DisconnectCause(rejected ? DisconnectCause.REJECTED : DisconnectCause.REMOTE));
      destroy();
      if (call != null) ConnectionServiceBridge.connections.remove(call.callId);
    }
  }
}
