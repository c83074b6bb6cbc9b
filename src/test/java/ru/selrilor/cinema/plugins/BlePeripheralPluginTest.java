/*
 * Robolectric tests for the BlePeripheral plugin in both BLE roles. setUp enables the shadow
 * adapter with multiple-advertisement support and starts a fresh Harness, and tests grant the
 * three Bluetooth runtime permissions where they need them. Peripheral tests advertise, reach the
 * plugin's GATT server by reflection and inject connections and writes through the shadow server;
 * central tests place a scan result, connect through the plugin and drive the shadow BluetoothGatt
 * callbacks. Values travel as base64 strings, and calls that finish only on a later callback are
 * posted and then polled for with answer.
 */
package ru.selrilor.cinema.plugins;

import static android.Manifest.permission.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import ru.selrilor.cinema.Harness;
import ru.selrilor.cinema.vkmesh.VKMeshForegroundService;

@RunWith(RobolectricTestRunner.class)
public class BlePeripheralPluginTest {
  /**
   * P is the plugin name and A the peer's Bluetooth address.
   */
  static final String P = "BlePeripheral", A = "00:11:22:33:44:55";
  /**
   * SVC is the service UUID used for advertising and scanning; CH is the characteristic the tests
   * look up in that service.
   */
  static final UUID SVC = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
      CH = UUID.fromString("12345678-1234-1234-1234-1234567890ac");
  /**
   * START advertises SVC under a local name; BIG encodes 513 zero bytes, one more than the
   * 512-byte payloads the plugin accepts.
   */
  static final String START = "{serviceUuid:'" + SVC + "',localName:'CinemaHall1'}",
      BIG = Base64.getEncoder().encodeToString(new byte[513]);
  final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  final BluetoothDevice peer = adapter.getRemoteDevice(A);
  Harness app;
  BluetoothGattServer server;
  int mtu;

  @Before
  public void setUp() {
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    app = Harness.start();
  }

  void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE);
  }

  String code(String method, String options) throws Exception {
    // Returns the error code of a call that is expected to fail; a successful call has no error
    // object, so getJSONObject throws.
    return app.call(P, method, options).getJSONObject("error").getString("code");
  }

  /**
   * Polls the drained bridge messages for the one with this callbackId, for up to 200 rounds of 5
   * ms sleep plus a looper idle, about one second, then fails.
   */
  JSONObject answer(String callbackId) throws Exception {
    for (int i = 0; i < 200; i++) {
      for (JSONObject m : app.drain()) if (callbackId.equals(m.optString("callbackId"))) return m;
      Thread.sleep(5);
      Harness.idle();
    }
    throw new AssertionError("no answer " + callbackId);
  }

  /** Posts a call and waits until the plugin thread has run it (calls run one after another). */
  String post(String method, String options) throws Exception {
    String id = app.post(P, method, new JSONObject(options));
    // isCentralSupported serves only as the marker call whose return shows that the posted call
    // has run.
    app.ok(P, "isCentralSupported", "{}");
    return id;
  }

  ShadowBluetoothGattServer advertise() throws Exception {
    app.ok(P, "startAdvertising", START);
    // gattServer is the plugin's private field that holds the server opened by startAdvertising.
    server = ReflectionHelpers.getField(app.activity.getBridge().getPlugin(P).getInstance(), "gattServer");
    ReflectionHelpers.setField(server, "mServerIf", 1); // the id the stack gives a registered server
    return shadowOf(server);
  }

  void write(BluetoothDevice central, byte[] value) {
    // Injects a write of value to CH at offset 0 with request id 1, not prepared and needing a
    // response.
    shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, server.getService(SVC).getCharacteristic(CH), false, true, 0, value);
  }

  /** A peer advertising the service, as a scan record lists a 128-bit UUID, then startScan. */
  void scan() throws Exception {
    // 18 bytes: length 17 and AD type 7, the complete list of 128-bit service UUIDs, then the
    // UUID's 16 bytes little-endian, low half first.
    byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
        .putLong(SVC.getLeastSignificantBits()).putLong(SVC.getMostSignificantBits()).array();
    // The result carries RSSI -50 and timestamp 0.
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(peer, ScanRecord.parseFromBytes(record), -50, 0));
    app.ok(P, "startScan", "{serviceUuid:'" + SVC + "'}");
  }

  BluetoothGatt connect() throws Exception {
    // connect is posted because it answers only once the connection completes.
    String id = post("connect", "{deviceId:'" + A + "'}");
    List<BluetoothGatt> gatts = shadowOf(peer).getBluetoothGatts();
    // The newest BluetoothGatt of the peer is the one the plugin has just opened.
    BluetoothGatt gatt = gatts.get(gatts.size() - 1);
    BluetoothGattService svc = new BluetoothGattService(SVC, 0);
    // Properties 8|16 are write and notify, and permission 16 is write.
    svc.addCharacteristic(new BluetoothGattCharacteristic(CH, 8 | 16, 16));
    shadowOf(gatt).addDiscoverableService(svc);
    BluetoothGattCallback plugin = shadowOf(gatt).getGattCallback();
    // Connection and discovery are forwarded to the plugin's callback, but MTU changes are only
    // recorded and never reach the plugin.
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { // records the MTU that the plugin asks for
      @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        plugin.onConnectionStateChange(g, status, state);
      }

      @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
        plugin.onServicesDiscovered(g, status);
      }

      @Override public void onMtuChanged(BluetoothGatt g, int value, int status) {
        mtu = value;
      }
    });
    // The connection change leads the plugin to discover services and then answer the posted
    // connect with connected true.
    shadowOf(gatt).notifyConnection(A);
    assertTrue(answer(id).getJSONObject("data").getBoolean("connected"));
    // The plugin's own callback is restored so later notifications reach it.
    shadowOf(gatt).setGattCallback(plugin);
    return gatt;
  }

  void notify(BluetoothGatt gatt, byte[] value) {
    // Sets the value and calls onCharacteristicChanged on the plugin's callback directly.
    BluetoothGattCharacteristic ch = gatt.getService(SVC).getCharacteristic(CH);
    ch.setValue(value);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value);
  }

  @Test
  public void peripheralRole() throws Exception {
    grant();
    app.listen(P, "onCentralConnected");
    app.listen(P, "onCharacteristicWritten");
    assertTrue(app.ok(P, "isAdvertisingSupported", "{}").getBoolean("supported"));
    ShadowBluetoothGattServer server = advertise();
    // The advertisement's manufacturer data carries only the first eight bytes of the local name
    // CinemaHall1.
    assertArrayEquals("CinemaHa".getBytes(), shadowOf(adapter.getBluetoothLeAdvertiser())
        .getLastAdvertisingData().getManufacturerSpecificData().get(0x05F3));
    server.notifyConnection(peer);
    assertEquals(A, app.awaitEvent("onCentralConnected").getString("deviceId"));
    write(peer, "hello".getBytes());
    // aGVsbG8= is hello in base64.
    assertEquals("aGVsbG8=", app.awaitEvent("onCharacteristicWritten").getString("value"));
    assertEquals(A, app.ok(P, "getConnectedCentrals", "{}").getJSONArray("centrals").getJSONObject(0).getString("deviceId"));
    app.ok(P, "notifyCharacteristic", "{deviceId:'" + A + "',value:'aGVsbG8='}");
    // The same notify with 513 bytes is refused before anything is sent.
    assertEquals("BLE_PAYLOAD_TOO_LARGE", code("notifyCharacteristic", "{deviceId:'" + A + "',value:'" + BIG + "'}"));
    app.ok(P, "disconnectCentral", "{deviceId:'" + A + "'}");
    // disconnectCentral cancels the server's connection to that central.
    assertTrue(server.isConnectionCancelled(peer));
    app.ok(P, "stopAdvertising", "{}");
    // stopAdvertising closes the GATT server.
    assertTrue(server.isClosed());
  }

  @Test
  public void peripheralAnswersSubscriptionsAndJoinsLongWrites() throws Exception {
    grant();
    app.listen(P, "onCharacteristicWritten");
    ShadowBluetoothGattServer shadow = advertise();
    BluetoothGattServerCallback callback = shadow.getGattServerCallback();
    BluetoothGattCharacteristic ch = server.getService(SVC).getCharacteristic(CH);
    // Writing 1, 0 to the characteristic's first descriptor is the enable-notifications value, a
    // subscription.
    callback.onDescriptorWriteRequest(peer, 1, ch.getDescriptors().get(0), false, true, 0, new byte[] {1, 0});
    // Prepared writes at offsets 0 and 3 hold hel and lo; executing them joins them into hello as
    // one event.
    callback.onCharacteristicWriteRequest(peer, 2, ch, true, true, 0, "hel".getBytes());
    callback.onCharacteristicWriteRequest(peer, 3, ch, true, true, 3, "lo".getBytes());
    callback.onExecuteWrite(peer, 4, true);
    assertEquals("aGVsbG8=", app.awaitEvent("onCharacteristicWritten").getString("value"));
    assertEquals(1, app.events("onCharacteristicWritten").size());
    List<String> responses = new ArrayList<>();
    for (byte[] value : shadow.getResponses()) responses.add(Arrays.toString(value));
    // Every request is answered: the descriptor and prepared writes echo their values, and the
    // execute answers with no value.
    assertEquals(List.of("[1, 0]", "[104, 101, 108]", "[108, 111]", "null"), responses);
  }

  @Test
  public void centralRole() throws Exception {
    grant();
    for (String e : new String[] {"onPeerDiscovered", "onPeerConnected", "onDataReceived", "onPeerDisconnected"}) app.listen(P, e);
    assertTrue(app.ok(P, "isCentralSupported", "{}").getBoolean("supported"));
    scan();
    assertEquals(A, app.awaitEvent("onPeerDiscovered").getString("deviceId"));
    BluetoothGatt gatt = connect();
    assertEquals(517, mtu); // room for the 512-byte payloads
    assertEquals(A, app.awaitEvent("onPeerConnected").getString("deviceId"));
    app.ok(P, "write", "{deviceId:'" + A + "',value:'aGVsbG8='}");
    // write sends the decoded bytes to the characteristic.
    assertArrayEquals("hello".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    // Marks the characteristic in the shadow as allowing notifications, which subscribe needs.
    shadowOf(gatt).allowCharacteristicNotification(gatt.getService(SVC).getCharacteristic(CH));
    app.ok(P, "subscribe", "{deviceId:'" + A + "'}");
    notify(gatt, "hi".getBytes());
    // aGk= is hi in base64.
    assertEquals("aGk=", app.awaitEvent("onDataReceived").getString("value"));
    app.ok(P, "disconnect", "{deviceId:'" + A + "'}");
    // disconnect closes the gatt and reports onPeerDisconnected.
    assertTrue(shadowOf(gatt).isClosed());
    assertEquals(A, app.awaitEvent("onPeerDisconnected").getString("deviceId"));
    app.ok(P, "stopScan", "{}");
    // stopScan removes the scan callback.
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  @Test
  public void holdProcessRunsTheMeshServiceInTheForeground() throws Exception {
    // holdProcess records a start of VKMeshForegroundService, which the test builds from that
    // intent.
    app.ok(P, "holdProcess", "{}");
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    VKMeshForegroundService service = Robolectric.buildService(VKMeshForegroundService.class, start).create().startCommand(0, 1).get();
    // The service runs in the foreground with a notification and does not stop itself.
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertFalse(shadowOf(service).isStoppedBySelf());
    app.ok(P, "releaseProcess", "{}");
    // releaseProcess stops the same service component.
    assertEquals(start.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
  }

  @Test
  public void permissionsAreCheckedAndRequested() throws Exception {
    // With nothing granted, bluetooth reads denied.
    assertEquals("denied", app.ok(P, "checkPermissions", "{}").getString("bluetooth"));
    // requestPermissions is posted because it answers only after the permission result arrives.
    String id = post("requestPermissions", "{}");
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    grant();
    // new int[3] is three zeros, PERMISSION_GRANTED for each permission requested, and grant()
    // before it makes the plugin's re-check find them granted.
    app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
    assertEquals("granted", answer(id).getJSONObject("data").getString("bluetooth"));
  }

  @Test
  public void rejectsWithoutPermissionAdapterOrValidUuid() throws Exception {
    // For both methods the checks come in order: permission, then adapter enabled, then a valid
    // UUID; the permissions are revoked at the end so the second method starts without them.
    for (String method : new String[] {"startAdvertising", "startScan"}) {
      assertEquals("BLE_PERMISSION", code(method, START));
      grant();
      shadowOf(adapter).setEnabled(false);
      assertEquals("BLE_DISABLED", code(method, START));
      shadowOf(adapter).setEnabled(true);
      assertEquals("BLE_INVALID_UUID", code(method, "{serviceUuid:'x'}"));
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE);
    }
  }

  @Test
  public void peripheralTakesSevenCentralsAndDropsOversizedWrites() throws Exception {
    grant();
    app.listen(P, "onCentralConnected");
    app.listen(P, "onCharacteristicWritten");
    ShadowBluetoothGattServer server = advertise();
    // Eight centrals connect; the eighth, ending in 07, is cancelled, and only seven are reported.
    for (int i = 0; i < 8; i++) server.notifyConnection(adapter.getRemoteDevice("00:00:00:00:00:0" + i));
    assertTrue(server.isConnectionCancelled(adapter.getRemoteDevice("00:00:00:00:00:07")));
    assertEquals(7, app.events("onCentralConnected").size());
    // A 513-byte write from an accepted central produces no event.
    write(adapter.getRemoteDevice("00:00:00:00:00:00"), new byte[513]);
    assertTrue(app.events("onCharacteristicWritten").isEmpty());
  }

  @Test
  public void centralConnectsOnlyToScannedPeersInTimeAndCapsPayloads() throws Exception {
    grant();
    app.listen(P, "onDataReceived");
    scan();
    // Connecting to an address not seen by the scan fails at once.
    assertEquals("BLE_DEVICE_NOT_FOUND", code("connect", "{deviceId:'00:00:00:00:00:99'}"));
    String id = post("connect", "{deviceId:'" + A + "'}");
    // The shadow never completes this connection, so it times out at 12 s: no answer after 11 999
    // ms, then the timeout error after one more millisecond.
    ShadowLooper.idleMainLooper(11_999, MILLISECONDS);
    assertTrue(app.drain().stream().noneMatch(m -> id.equals(m.optString("callbackId"))));
    ShadowLooper.idleMainLooper(1, MILLISECONDS);
    assertEquals("BLE_CONNECT_TIMEOUT", answer(id).getJSONObject("error").getString("code"));
    // A second connect completes normally.
    BluetoothGatt gatt = connect();
    assertEquals("BLE_PAYLOAD_TOO_LARGE", code("write", "{deviceId:'" + A + "',value:'" + BIG + "'}"));
    // A 513-byte notification from the peer is dropped.
    notify(gatt, new byte[513]);
    assertTrue(app.events("onDataReceived").isEmpty());
    app.ok(P, "stopScan", "{}");
    // Once the scan has stopped, the peer it found no longer counts as found.
    assertEquals("BLE_DEVICE_NOT_FOUND", code("connect", "{deviceId:'" + A + "'}"));
  }
}
