/*
 * Bridges JavaScript calls to Android Bluetooth LE in two roles. As a peripheral it advertises a
 * service and runs a GATT server with one writable, notifiable characteristic. As a central it
 * scans for a given service, connects, writes and subscribes. Peripheral state (the open server,
 * connected centrals, their MTUs and held long-write chunks) is reset together by
 * stopAdvertisingInternal. Central state (discovered devices, open GATT clients and unsettled
 * connect calls) is reset by stopScanInternal and closeCentralConnection. Calls must come in
 * order: connect accepts only devices that a running startScan recorded, and write and subscribe
 * work only after service discovery has attached the peer's characteristic; results reach JS by
 * settling the call or through notifyListeners events.
 */
package ru.selrilor.cinema.plugins;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import ru.selrilor.cinema.vkmesh.VKMeshForegroundService;

/**
 * Capacitor plugin exposing BLE peripheral (advertise + GATT server) and central
 * (scan/connect/write/subscribe) roles, plus control of a foreground service that
 * holds the process.
 *
 * BLE callbacks land on binder threads, so state is kept in concurrent maps;
 * connect timeouts are scheduled on a Handler bound to the main Looper.
 */
@CapacitorPlugin(
    name = "BlePeripheral",
    permissions = {
        @Permission(alias = "bluetoothScan", strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "bluetoothConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "bluetoothAdvertise", strings = { Manifest.permission.BLUETOOTH_ADVERTISE }),
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
    }
)
public class BlePeripheralPlugin extends Plugin {

    // Manufacturer-specific ID used in every advertisement.
    private static final int MANUFACTURER_ID = 0x05F3;
    // Byte limit for every value crossing the bridge. Outgoing notifications and writes above it
    // are rejected, and incoming writes, joined long writes and notifications above it are dropped
    // without an event.
    private static final int MAX_PAYLOAD = 512;
    // Cap on centrals held by the GATT server. onConnectionStateChange cancels any connection that
    // arrives while this many are already stored in connectedDevices.
    private static final int MAX_CONNECTIONS = 7;
    // How long to wait after connectGatt() for service discovery before
    // treating the attempt as lost.
    private static final long CONNECT_TIMEOUT_MS = 12_000L;
    // Characteristic UUID the server uses when startAdvertising gets no characteristicUuid. The
    // central role always looks for this exact UUID in onServicesDiscovered, whatever
    // characteristic the server side was given.
    private static final String DEFAULT_CHAR_UUID = "12345678-1234-1234-1234-1234567890ac";
    // Descriptor the server attaches to its characteristic and the central writes in subscribe to
    // ask the peer for notifications.
    private static final String CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    // Filled lazily by manager(). A null lookup result is not kept, so the lookup repeats on the
    // next call.
    private BluetoothManager bluetoothManager;
    // Non-null only from a successful openGattServer until stopAdvertisingInternal. respond and
    // notifyCharacteristic test it to tell whether the server is open.
    private BluetoothGattServer gattServer;
    private BluetoothLeScanner scanner;
    // Callback of the current advertising session. stopAdvertisingInternal must pass this same
    // object to stop it, and null means nothing is advertising.
    private AdvertiseCallback advertiseCallback;

    // Centrals connected to the GATT server, keyed by Bluetooth address. notifyCharacteristic
    // accepts only ids present here.
    private final Map<String, BluetoothDevice> connectedDevices = new ConcurrentHashMap<>();
    // MTU each central negotiated, written by onMtuChanged and reported by getConnectedCentrals. A
    // central that never exchanged an MTU has no entry.
    private final Map<String, Integer> deviceMtu = new ConcurrentHashMap<>();
    // The chunks of a long write per central address, joined at their offsets until onExecuteWrite.
    private final Map<String, byte[]> preparedWrites = new ConcurrentHashMap<>();
    // Service and characteristic the current GATT server was built with. startAdvertising sets
    // them before openGattServer, and notifyCharacteristic looks them up again on the server.
    private UUID serviceUuid;
    private UUID charUuid;

    // Central role — state accessed from BLE binder threads + the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Devices seen by the current scan, keyed by address. connect() works only on these, and
    // stopScanInternal clears them, so results from an earlier scan are forgotten.
    private final Map<String, BluetoothDevice> discoveredDevices = new ConcurrentHashMap<>();
    // Open GATT client per peer address. An entry is added right after connectGatt, and its
    // characteristic is set only once discovery finds the service.
    private final Map<String, CentralConnection> centralConnections = new ConcurrentHashMap<>();
    // connect() calls not yet settled, per address. Whoever removes the entry first settles it
    // (discovery, disconnect, closeCentralConnection or the timeout), so each call is resolved or
    // rejected once.
    private final Map<String, PluginCall> pendingConnects = new ConcurrentHashMap<>();
    // Callback of the running scan; stopScanInternal must pass the same object to stop it.
    private ScanCallback scanCallback;
    // Service the last startScan filtered on. onServicesDiscovered looks for it on each connected
    // peer.
    private UUID centralServiceUuid;

    private BluetoothManager manager() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }

    // Returns null when the manager or adapter is missing, or when the adapter hands out no LE
    // advertiser.
    private BluetoothLeAdvertiser advertiser() {
        BluetoothManager mgr = manager();
        if (mgr == null || mgr.getAdapter() == null) return null;
        return mgr.getAdapter().getBluetoothLeAdvertiser();
    }

    // Same null rules as advertiser(), for the LE scanner.
    private BluetoothLeScanner scanner() {
        BluetoothManager mgr = manager();
        if (mgr == null || mgr.getAdapter() == null) return null;
        return mgr.getAdapter().getBluetoothLeScanner();
    }

    // MARK: - Peripheral

    @PluginMethod
    public void isAdvertisingSupported(PluginCall call) {
        BluetoothManager mgr = manager();
        // All four checks must pass. The adapter has to report multiple-advertisement support and
        // also hand out an advertiser.
        boolean supported = mgr != null
            && mgr.getAdapter() != null
            && mgr.getAdapter().isMultipleAdvertisementSupported()
            && advertiser() != null;
        JSObject ret = new JSObject();
        ret.put("supported", supported);
        call.resolve(ret);
    }

    @PluginMethod
    public void startAdvertising(PluginCall call) {
        // On API 31+ this needs BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT; below that it needs
        // fine location.
        if (!hasBluetoothPermissions()) {
            call.reject("Bluetooth permissions not granted", "BLE_PERMISSION");
            return;
        }
        BluetoothManager mgr = manager();
        if (mgr == null || mgr.getAdapter() == null || !mgr.getAdapter().isEnabled()) {
            call.reject("Bluetooth is not enabled", "BLE_DISABLED");
            return;
        }

        BluetoothLeAdvertiser adv = advertiser();
        if (adv == null) {
            call.reject("Device does not support BLE advertising", "BLE_ADVERTISE_UNSUPPORTED");
            return;
        }

        String serviceUuidStr = call.getString("serviceUuid");
        if (serviceUuidStr == null) {
            call.reject("serviceUuid is required", "BLE_INVALID_ARGS");
            return;
        }
        // Optional arguments fall back to the default characteristic, an empty name (no
        // manufacturer bytes), low-power mode, connectable and no TX power.
        String charUuidStr = call.getString("characteristicUuid", DEFAULT_CHAR_UUID);
        String localName = call.getString("localName", "");
        String modeStr = call.getString("mode", "low_power");
        // Boolean.TRUE.equals turns a null result into false instead of throwing while unboxing.
        boolean connectable = Boolean.TRUE.equals(call.getBoolean("connectable", true));
        boolean includeTxPower = Boolean.TRUE.equals(call.getBoolean("includeTxPower", false));

        try {
            // A malformed string makes UUID.fromString throw IllegalArgumentException, which is
            // rejected as BLE_INVALID_UUID.
            serviceUuid = UUID.fromString(serviceUuidStr);
            charUuid = UUID.fromString(charUuidStr);
        } catch (IllegalArgumentException e) {
            call.reject("Invalid UUID: " + e.getMessage(), "BLE_INVALID_UUID");
            return;
        }

        // Tears down any previous advertisement and server and forgets their centrals, so each
        // successful call starts with a fresh server.
        stopAdvertisingInternal();

        try {
            // openGattServer sets gattServer only when the system returns a server; it throws
            // SecurityException when BLUETOOTH_CONNECT is missing.
            openGattServer(serviceUuid, charUuid);
        } catch (SecurityException e) {
            call.reject("Missing permission to open GATT server", "BLE_PERMISSION", e);
            return;
        }

        // setTimeout(0) keeps advertising until it is stopped. The TX power level is fixed at
        // medium, and only the mode comes from the caller through mapAdvertiseMode.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(mapAdvertiseMode(modeStr))
            .setConnectable(connectable)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build();

        // The manufacturer data carries up to the first 8 bytes of `localName`.
        byte[] nameBytes = new byte[0];
        if (!localName.isEmpty()) {
            // getBytes uses the platform default charset, so the cut counts bytes, not characters.
            // For example, "cinema-node-1" is 13 bytes and only "cinema-n" is sent; a multi-byte
            // character at the cut can be split.
            byte[] raw = localName.getBytes();
            int len = Math.min(raw.length, 8);
            nameBytes = new byte[len];
            System.arraycopy(raw, 0, nameBytes, 0, len);
        }

        // The device name is left out. The packet carries the service UUID, optional TX power and
        // the short manufacturer field under MANUFACTURER_ID.
        AdvertiseData data = new AdvertiseData.Builder()
            .addServiceUuid(new ParcelUuid(serviceUuid))
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(includeTxPower)
            .addManufacturerData(MANUFACTURER_ID, nameBytes)
            .build();

        // The JS call settles only through these callbacks, not when startAdvertising returns.
        // Stored before startAdvertising so stopAdvertisingInternal can find it, whether it runs
        // from the failure callback or another call.
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                // Resolves with no data once the stack confirms that advertising began.
                call.resolve();
            }

            @Override
            public void onStartFailure(int errorCode) {
                // Closes the server opened above and clears advertiseCallback before rejecting, so
                // a retry starts from nothing.
                stopAdvertisingInternal();
                call.reject(advertiseErrorReason(errorCode), "BLE_ADVERTISE_FAILED");
            }
        };
        try {
            adv.startAdvertising(settings, data, advertiseCallback);
        } catch (SecurityException e) {
            // startAdvertising threw, so the stack never took this callback and the stored
            // reference is dropped.
            advertiseCallback = null;
            call.reject("Missing BLUETOOTH_ADVERTISE permission", "BLE_PERMISSION", e);
        }
    }

    @PluginMethod
    public void stopAdvertising(PluginCall call) {
        // Also closes the GATT server and forgets every connected central, not just the
        // advertisement.
        stopAdvertisingInternal();
        call.resolve();
    }

    @PluginMethod
    public void holdProcess(PluginCall call) {
        // Resolves right after asking VKMeshForegroundService to start. Nothing here waits for the
        // service or reports whether it started; releaseProcess asks it to stop.
        VKMeshForegroundService.start(getContext());
        call.resolve();
    }

    @PluginMethod
    public void releaseProcess(PluginCall call) {
        VKMeshForegroundService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void notifyCharacteristic(PluginCall call) {
        String deviceId = call.getString("deviceId");
        String base64Value = call.getString("value");
        if (deviceId == null || base64Value == null) {
            call.reject("deviceId and value are required", "BLE_INVALID_ARGS");
            return;
        }
        // Read once into a local so a concurrent stopAdvertisingInternal, which nulls the field,
        // cannot change it between the check and its use.
        BluetoothGattServer server = gattServer;
        if (server == null || serviceUuid == null || charUuid == null) {
            call.reject("GATT server is not running", "BLE_NOT_STARTED");
            return;
        }
        // Only centrals stored by onConnectionStateChange can be notified. Ones refused above
        // MAX_CONNECTIONS or already disconnected are rejected here.
        BluetoothDevice device = connectedDevices.get(deviceId);
        if (device == null) {
            call.reject("Device " + deviceId + " is not connected", "BLE_NOT_CONNECTED");
            return;
        }
        BluetoothGattService service = server.getService(serviceUuid);
        if (service == null) {
            call.reject("GATT service not found", "BLE_SERVICE_MISSING");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
        if (characteristic == null) {
            call.reject("GATT characteristic not found", "BLE_CHAR_MISSING");
            return;
        }

        byte[] value = Base64.decode(base64Value, Base64.DEFAULT);
        // The limit applies to decoded bytes. A 684-character string with one '=' pad decodes to
        // 512 bytes and passes; one with no padding decodes to 513 bytes and is rejected.
        if (value.length > MAX_PAYLOAD) {
            call.reject("Payload exceeds " + MAX_PAYLOAD + " bytes", "BLE_PAYLOAD_TOO_LARGE");
            return;
        }

        try {
            boolean ok;
            // confirm=false sends a notification, not an indication, so the central sends no
            // acknowledgement. ok only says that the stack accepted the send.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: returns a status code instead of a boolean.
                int status = server.notifyCharacteristicChanged(device, characteristic, false, value);
                ok = (status == BluetoothStatusCodes.SUCCESS);
            } else {
                // Before API 33 the value travels on the shared characteristic object, so it must
                // be set before notifyCharacteristicChanged reads it.
                characteristic.setValue(value);
                ok = server.notifyCharacteristicChanged(device, characteristic, false);
            }
            if (ok) {
                call.resolve();
            } else {
                call.reject("Failed to notify " + deviceId, "BLE_SEND_FAILED");
            }
        } catch (SecurityException e) {
            call.reject("Missing BLUETOOTH_CONNECT permission", "BLE_PERMISSION", e);
        }
    }

    @PluginMethod
    public void disconnectCentral(PluginCall call) {
        String deviceId = call.getString("deviceId");
        if (deviceId == null) {
            call.reject("deviceId is required", "BLE_INVALID_ARGS");
            return;
        }
        // An unknown id skips the cancel and still resolves, because the map removals below do
        // nothing harmful.
        BluetoothDevice device = connectedDevices.get(deviceId);
        BluetoothGattServer server = gattServer;
        if (server != null && device != null) {
            try {
                server.cancelConnection(device);
            } catch (SecurityException ignored) {
                // SAFETY: cancelConnection requires BLUETOOTH_CONNECT; we check at the
                // start of startAdvertising. If permission is revoked mid-session, swallow.
            }
        }
        // Removed right away so notifyCharacteristic rejects this id at once. If the stack later
        // reports the disconnect, the server callback removes the entries again and emits
        // onCentralDisconnected.
        connectedDevices.remove(deviceId);
        deviceMtu.remove(deviceId);
        call.resolve();
    }

    @PluginMethod
    public void getConnectedCentrals(PluginCall call) {
        JSONArray list = new JSONArray();
        // Iterates a concurrent map, so a central joining or leaving meanwhile may or may not
        // appear. mtu is left out for a central with no MTU exchange yet.
        for (Map.Entry<String, BluetoothDevice> entry : connectedDevices.entrySet()) {
            JSObject item = new JSObject();
            item.put("deviceId", entry.getKey());
            Integer mtu = deviceMtu.get(entry.getKey());
            if (mtu != null) item.put("mtu", mtu);
            list.put(item);
        }
        JSObject ret = new JSObject();
        ret.put("centrals", list);
        call.resolve(ret);
    }

    // MARK: - Central

    @PluginMethod
    public void isCentralSupported(PluginCall call) {
        BluetoothManager mgr = manager();
        // Only checks that a scanner can be obtained. Permissions and whether Bluetooth is on are
        // checked later by startScan.
        boolean supported = mgr != null
            && mgr.getAdapter() != null
            && scanner() != null;
        JSObject ret = new JSObject();
        ret.put("supported", supported);
        call.resolve(ret);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        // On API 31+ this needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        if (!hasScanPermission()) {
            call.reject("Bluetooth scan permission not granted", "BLE_PERMISSION");
            return;
        }
        BluetoothManager mgr = manager();
        if (mgr == null || mgr.getAdapter() == null || !mgr.getAdapter().isEnabled()) {
            call.reject("Bluetooth is not enabled", "BLE_DISABLED");
            return;
        }
        BluetoothLeScanner sc = scanner();
        if (sc == null) {
            call.reject("Device does not support BLE scanning", "BLE_SCAN_UNSUPPORTED");
            return;
        }
        String serviceUuidStr = call.getString("serviceUuid");
        if (serviceUuidStr == null) {
            call.reject("serviceUuid is required", "BLE_INVALID_ARGS");
            return;
        }
        UUID parsedServiceUuid;
        try {
            parsedServiceUuid = UUID.fromString(serviceUuidStr);
        } catch (IllegalArgumentException e) {
            call.reject("Invalid UUID: " + e.getMessage(), "BLE_INVALID_UUID");
            return;
        }

        // Stops any earlier scan and empties discoveredDevices before the new filter is stored. A
        // device from the earlier scan cannot be connected until this scan sees it again.
        stopScanInternal();
        centralServiceUuid = parsedServiceUuid;

        // Only advertisements that list this service UUID reach the callback. startAdvertising
        // puts its own service UUID into the advertisement in the same way.
        ScanFilter filter = new ScanFilter.Builder()
            .setServiceUuid(new ParcelUuid(parsedServiceUuid))
            .build();
        // Low-latency mode scans continuously, trading battery for quick discovery.
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

        ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Each result replaces the entry for its address, and an event fires for each
                // result delivered, so JS can see the same device many times with fresh RSSI
                // values.
                BluetoothDevice device = result.getDevice();
                String address = device.getAddress();
                discoveredDevices.put(address, device);

                JSObject event = new JSObject();
                event.put("deviceId", address);
                String name = safeDeviceName(device);
                if (name != null) event.put("name", name);
                event.put("rssi", result.getRssi());
                notifyListeners("onPeerDiscovered", event);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The scan is no longer running; forget its callback.
                scanCallback = null;
            }
        };

        // Stored before startScan so onScanFailed, if it runs, can clear it, and so
        // stopScanInternal can stop this scan.
        scanCallback = cb;
        try {
            sc.startScan(Collections.singletonList(filter), settings, cb);
            // Resolves once the scan is requested. A later failure only clears scanCallback and
            // sends nothing to JS.
            call.resolve();
        } catch (SecurityException e) {
            scanCallback = null;
            call.reject("Missing BLUETOOTH_SCAN permission", "BLE_PERMISSION", e);
        }
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        stopScanInternal();
        call.resolve();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // hasScanPermission also covers BLUETOOTH_CONNECT on API 31+, which connectGatt needs.
        if (!hasScanPermission()) {
            call.reject("Bluetooth connect permission not granted", "BLE_PERMISSION");
            return;
        }
        String deviceId = call.getString("deviceId");
        if (deviceId == null) {
            call.reject("deviceId is required", "BLE_INVALID_ARGS");
            return;
        }
        // connect needs a device object from the current scan; an address alone is not enough.
        BluetoothDevice device = discoveredDevices.get(deviceId);
        if (device == null) {
            call.reject("Device " + deviceId + " was not discovered by startScan()", "BLE_DEVICE_NOT_FOUND");
            return;
        }

        // Drop any stale attempt for this id before opening a new GATT client.
        closeCentralConnection(deviceId);
        // Registered before connectGatt so a callback that fires at once still finds the call.
        pendingConnects.put(deviceId, call);

        // SAFETY: schedule a timeout regardless of the callback path. If the radio goes quiet
        // (no connection state change at all) this is the only thing that will settle the call.
        // Only this attempt's call is timed out, not a later attempt for the same id.
        mainHandler.postDelayed(() -> {
            // The posted task is never cancelled. Once the call is settled, the remove fails and
            // the task does nothing. For example, a connect resolved at 3 s finds no match when
            // the task runs at 12 s.
            if (pendingConnects.remove(deviceId, call)) {
                // The pending entry is already gone, so closeCentralConnection only disconnects
                // and closes the client and does not reject a second time.
                closeCentralConnection(deviceId);
                call.reject("BLE connect timed out", "BLE_CONNECT_TIMEOUT");
            }
        }, CONNECT_TIMEOUT_MS);

        try {
            // autoConnect=false makes a direct attempt instead of waiting in the background. Each
            // connection gets its own callback object, which keys its work by the peer's address.
            BluetoothGatt gatt = device.connectGatt(getContext(), /* autoConnect = */ false, centralGattCallback());
            if (gatt == null) {
                // Removes the pending entry so the timeout later finds nothing, and rejects the
                // call once here.
                pendingConnects.remove(deviceId);
                call.reject("connectGatt returned null", "BLE_CONNECT_FAILED");
                return;
            }
            // The connection has no characteristic until onServicesDiscovered sets one. Until
            // then, write and subscribe reject this id as not connected.
            centralConnections.put(deviceId, new CentralConnection(gatt));
        } catch (SecurityException e) {
            pendingConnects.remove(deviceId);
            call.reject("Missing BLUETOOTH_CONNECT permission", "BLE_PERMISSION", e);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        String deviceId = call.getString("deviceId");
        if (deviceId == null) {
            call.reject("deviceId is required", "BLE_INVALID_ARGS");
            return;
        }
        // Resolves even if no connection existed. An unsettled connect() for this id is rejected
        // with "Connection closed".
        closeCentralConnection(deviceId);
        call.resolve();
    }

    @PluginMethod
    public void write(PluginCall call) {
        String deviceId = call.getString("deviceId");
        String base64Value = call.getString("value");
        if (deviceId == null || base64Value == null) {
            call.reject("deviceId and value are required", "BLE_INVALID_ARGS");
            return;
        }
        CentralConnection conn = centralConnections.get(deviceId);
        // A connection still in discovery has no characteristic yet and is treated the same as no
        // connection.
        if (conn == null || conn.characteristic == null) {
            call.reject("Device " + deviceId + " is not connected", "BLE_NOT_CONNECTED");
            return;
        }
        byte[] value = Base64.decode(base64Value, Base64.DEFAULT);
        if (value.length > MAX_PAYLOAD) {
            call.reject("Payload exceeds " + MAX_PAYLOAD + " bytes", "BLE_PAYLOAD_TOO_LARGE");
            return;
        }
        String writeTypeStr = call.getString("writeType", "withResponse");
        // Any writeType other than exactly "withoutResponse", including a typo, falls back to a
        // write with response.
        int writeType = "withoutResponse".equals(writeTypeStr)
            ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

        try {
            boolean ok;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // ok reflects whether the stack accepted the write. With response, the peer's
                // reply is not awaited before resolving.
                int status = conn.gatt.writeCharacteristic(conn.characteristic, value, writeType);
                ok = (status == BluetoothStatusCodes.SUCCESS);
            } else {
                // Before API 33 the write type and value live on the shared characteristic object,
                // so both must be set before writeCharacteristic reads them.
                conn.characteristic.setWriteType(writeType);
                conn.characteristic.setValue(value);
                ok = conn.gatt.writeCharacteristic(conn.characteristic);
            }
            if (ok) {
                call.resolve();
            } else {
                call.reject("Failed to write to " + deviceId, "BLE_SEND_FAILED");
            }
        } catch (SecurityException e) {
            call.reject("Missing BLUETOOTH_CONNECT permission", "BLE_PERMISSION", e);
        }
    }

    @PluginMethod
    public void subscribe(PluginCall call) {
        String deviceId = call.getString("deviceId");
        if (deviceId == null) {
            call.reject("deviceId is required", "BLE_INVALID_ARGS");
            return;
        }
        CentralConnection conn = centralConnections.get(deviceId);
        if (conn == null || conn.characteristic == null) {
            call.reject("Device " + deviceId + " is not connected", "BLE_NOT_CONNECTED");
            return;
        }
        try {
            // setCharacteristicNotification only enables local delivery of notifications to
            // onCharacteristicChanged. Writing the descriptor below is what asks the peer to start
            // sending.
            boolean localOk = conn.gatt.setCharacteristicNotification(conn.characteristic, true);
            BluetoothGattDescriptor cccd = conn.characteristic
                .getDescriptor(UUID.fromString(CCCD_UUID));
            // If the peer's characteristic has no such descriptor, only local delivery is enabled.
            if (cccd != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    conn.gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    conn.gatt.writeDescriptor(cccd);
                }
            }
            // The result depends on the local step alone; the outcome of the descriptor write does
            // not affect it.
            if (localOk) {
                call.resolve();
            } else {
                call.reject("Failed to subscribe to " + deviceId, "BLE_SUBSCRIBE_FAILED");
            }
        } catch (SecurityException e) {
            call.reject("Missing BLUETOOTH_CONNECT permission", "BLE_PERMISSION", e);
        }
    }

    // MARK: - Bluetooth permissions (API 31+ bundle)

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports "granted" only when hasBluetoothPermissions passes, that is advertise plus
        // connect on API 31+ or fine location below; the scan permission is not part of this
        // answer.
        ret.put("bluetooth", hasBluetoothPermissions() ? "granted" : "denied");
        call.resolve(ret);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        String[] aliases;
        // API 31+ asks for the three Bluetooth runtime permissions; older versions ask for fine
        // location, which LE scanning needs there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            aliases = new String[] { "bluetoothScan", "bluetoothConnect", "bluetoothAdvertise" };
        } else {
            aliases = new String[] { "location" };
        }
        // Capacitor shows the prompts and then calls permissionsCallback, found by its name, with
        // this same call.
        requestPermissionForAliases(aliases, call, "permissionsCallback");
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Answers with the same combined check as checkPermissions, so the user's choice on
        // BLUETOOTH_SCAN alone does not change the reply.
        ret.put("bluetooth", hasBluetoothPermissions() ? "granted" : "denied");
        call.resolve(ret);
    }

    // MARK: - GATT server

    private void openGattServer(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothManager mgr = manager();
        // Returns without opening anything when there is no BluetoothManager, leaving gattServer
        // null.
        if (mgr == null) return;

        BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                String id = device.getAddress();
                // Capacity is checked before adding. With 7 centrals stored, an eighth is
                // cancelled; once one disconnects the size drops to 6 and the next one is
                // accepted.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // SAFETY: reject connections beyond MAX_CONNECTIONS by cancelling them.
                    if (connectedDevices.size() >= MAX_CONNECTIONS) {
                        try {
                            // gattServer is read from the field at callback time. The refused
                            // device is never stored, so no event reaches JS.
                            gattServer.cancelConnection(device);
                        } catch (SecurityException ignored) {
                            // Permission was checked at startAdvertising; if it's been revoked
                            // mid-session there is nothing we can do but drop the event.
                        }
                        return;
                    }
                    // Keyed by address, so a central that reconnects replaces its earlier entry
                    // instead of taking a second slot.
                    connectedDevices.put(id, device);
                    JSObject event = new JSObject();
                    event.put("deviceId", id);
                    String name = safeDeviceName(device);
                    if (name != null) event.put("name", name);
                    notifyListeners("onCentralConnected", event);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Clears every per-central map, including any half-finished long write, before
                    // telling JS.
                    connectedDevices.remove(id);
                    deviceMtu.remove(id);
                    preparedWrites.remove(id);
                    JSObject event = new JSObject();
                    event.put("deviceId", id);
                    notifyListeners("onCentralDisconnected", event);
                }
            }

            @Override
            public void onCharacteristicWriteRequest(
                BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value
            ) {
                // The response goes out before the size check below. An oversized write is still
                // acknowledged with GATT_SUCCESS but never reaches JS. The response echoes the
                // request's offset and value, which a central checks for each chunk of a long write.
                if (responseNeeded) respond(device, requestId, offset, value);
                // A null value is dropped here along with an oversized one. For a long write, the
                // limit applies to each chunk here and to the joined total at execute time.
                if (value == null || value.length > MAX_PAYLOAD) return;
                // A chunk of a long write is held; onExecuteWrite hands the joined value to JS.
                if (preparedWrite) {
                    // Chunks are placed at their offsets, and the buffer grows to the furthest
                    // end. An 18-byte chunk at offset 0 gives 18 bytes, and the next 18 at offset
                    // 18 grows it to 36; an overlapping chunk overwrites, and a skipped range
                    // stays zero-filled.
                    byte[] held = preparedWrites.getOrDefault(device.getAddress(), new byte[0]);
                    byte[] joined = Arrays.copyOf(held, Math.max(held.length, offset + value.length));
                    System.arraycopy(value, 0, joined, offset, value.length);
                    preparedWrites.put(device.getAddress(), joined);
                    return;
                }
                // A plain write goes straight to JS with the UUID of the characteristic that was
                // written.
                emitWritten(device, characteristic.getUuid(), value, responseNeeded);
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                // The held buffer is removed in every case, so a cancelled long write leaves
                // nothing for the next one.
                byte[] value = preparedWrites.remove(device.getAddress());
                // Answered with offset 0 and no data before deciding whether to emit, so the
                // central gets a reply even when the value is dropped.
                respond(device, requestId, 0, null);
                // A cancelled or oversized long write is dropped without an event.
                if (!execute || value == null || value.length > MAX_PAYLOAD) return;
                // Reported with the server's own characteristic UUID and responseNeeded true,
                // because the held chunks do not record which characteristic they belong to.
                emitWritten(device, characteristicUuid, value, true);
            }

            @Override
            public void onDescriptorWriteRequest(
                BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value
            ) {
                // A central that subscribes writes the CCCD and waits for this answer.
                if (responseNeeded) respond(device, requestId, offset, value);
            }

            @Override
            public void onCharacteristicReadRequest(
                BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic
            ) {
                // The reply, an empty value at the requested offset, goes out before the event
                // fires. JS learns of the read but cannot change what the central received.
                respond(device, requestId, offset, new byte[0]);

                JSObject event = new JSObject();
                event.put("deviceId", device.getAddress());
                event.put("characteristicUuid", characteristic.getUuid().toString());
                event.put("offset", offset);
                notifyListeners("onCharacteristicRead", event);
            }

            @Override
            public void onMtuChanged(BluetoothDevice device, int mtu) {
                // Stored for getConnectedCentrals. The usable payload per packet is the MTU minus
                // the 3-byte ATT header; for example, 517 leaves 514.
                deviceMtu.put(device.getAddress(), mtu);
            }

            // Answers a request with GATT_SUCCESS while the server is open.
            private void respond(BluetoothDevice device, int requestId, int offset, byte[] value) {
                // Skipped once stopAdvertisingInternal has nulled gattServer, so late requests get
                // no reply.
                if (gattServer == null) return;
                try {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                } catch (SecurityException ignored) {
                    // Permission revoked mid-session; the request is still handled by the caller.
                }
            }

            // The value is Base64 without line breaks, a form that notifyCharacteristic and write
            // accept back through Base64.DEFAULT decoding.
            private void emitWritten(BluetoothDevice device, UUID uuid, byte[] value, boolean responseNeeded) {
                JSObject event = new JSObject();
                event.put("deviceId", device.getAddress());
                event.put("characteristicUuid", uuid.toString());
                event.put("value", Base64.encodeToString(value, Base64.NO_WRAP));
                event.put("responseNeeded", responseNeeded);
                notifyListeners("onCharacteristicWritten", event);
            }
        };

        // The callback above closes over characteristicUuid and reads gattServer from the field at
        // run time, so it uses whichever server is current.
        BluetoothGattServer server = mgr.openGattServer(getContext(), callback);
        if (server == null) return;
        gattServer = server;

        BluetoothGattService svc = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // The characteristic accepts writes with or without response and supports notifications.
        // It declares write permission only, with no read property.
        int props = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int perms = BluetoothGattCharacteristic.PERMISSION_WRITE;

        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristicUuid, props, perms);
        // Gives centrals a place to enable notifications. onDescriptorWriteRequest acknowledges
        // its writes but stores nothing, so notifyCharacteristic sends to any connected central.
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(
            UUID.fromString(CCCD_UUID),
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        ch.addDescriptor(cccd);
        svc.addCharacteristic(ch);
        server.addService(svc);
    }

    // MARK: - GATT client (central)

    private BluetoothGattCallback centralGattCallback() {
        // Builds a new callback per connection. Each handler finds its peer by address, so all
        // state is shared through the plugin's maps.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                String id = gatt.getDevice().getAddress();
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        // Discovery runs only after the link is up. Its result arrives in
                        // onServicesDiscovered, which settles the pending connect.
                        gatt.discoverServices();
                    } catch (SecurityException ignored) {
                        // Permission checked at connect() entry; revoked mid-session → drop.
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Cleans up directly instead of through closeCentralConnection, which would
                    // reject a pending call with a different message.
                    centralConnections.remove(id);
                    try { gatt.close(); } catch (Exception ignored) {}

                    // A disconnect while a connect() is pending becomes that call's failure, with
                    // the stack's status code in the message. Otherwise an established link ended,
                    // and JS gets onPeerDisconnected.
                    PluginCall pending = pendingConnects.remove(id);
                    if (pending != null) {
                        pending.reject("Connection failed (status=" + status + ")", "BLE_CONNECT_FAILED");
                    } else {
                        JSObject event = new JSObject();
                        event.put("deviceId", id);
                        notifyListeners("onPeerDisconnected", event);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                String id = gatt.getDevice().getAddress();
                // Taken out first so this handler settles the call at most once on every branch.
                // closeCentralConnection below then finds no pending call to reject.
                PluginCall pending = pendingConnects.remove(id);
                // centralServiceUuid is null only if startScan never set a filter.
                if (status != BluetoothGatt.GATT_SUCCESS || centralServiceUuid == null) {
                    closeCentralConnection(id);
                    if (pending != null) {
                        pending.reject("Service discovery failed (status=" + status + ")",
                            "BLE_SERVICE_MISSING");
                    }
                    return;
                }
                // Looks up the scanned service and, inside it, the fixed DEFAULT_CHAR_UUID.
                BluetoothGattService svc = gatt.getService(centralServiceUuid);
                BluetoothGattCharacteristic ch = svc != null
                    ? svc.getCharacteristic(UUID.fromString(DEFAULT_CHAR_UUID))
                    : null;
                if (svc == null || ch == null) {
                    closeCentralConnection(id);
                    if (pending != null) {
                        pending.reject("Mesh characteristic not found on peer", "BLE_CHAR_MISSING");
                    }
                    return;
                }
                CentralConnection conn = centralConnections.get(id);
                // If the entry is already gone, no characteristic is stored, and write and
                // subscribe will report the device as not connected.
                if (conn != null) conn.characteristic = ch;
                // 517, the largest MTU, leaves room for MAX_PAYLOAD bytes in one write or
                // notification.
                try {
                    gatt.requestMtu(517);
                } catch (SecurityException ignored) {
                    // Permission checked at connect() entry; revoked mid-session → default MTU.
                }
                // Resolves without waiting for onMtuChanged, so the first writes may still go out
                // at the default MTU.
                if (pending != null) {
                    JSObject ret = new JSObject();
                    ret.put("connected", true);
                    pending.resolve(ret);
                }
                JSObject event = new JSObject();
                event.put("deviceId", id);
                // Fires whether or not a connect() call was pending.
                notifyListeners("onPeerConnected", event);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                // Oversized values and a null value are dropped. Others go to JS as Base64,
                // together with the peer's address.
                byte[] value = ch.getValue();
                if (value == null || value.length > MAX_PAYLOAD) return;
                String id = gatt.getDevice().getAddress();
                String base64 = Base64.encodeToString(value, Base64.NO_WRAP);

                JSObject event = new JSObject();
                event.put("deviceId", id);
                event.put("value", base64);
                notifyListeners("onDataReceived", event);
            }
        };
    }

    // Always clears discoveredDevices, even when no scan is running.
    private void stopScanInternal() {
        if (scanCallback != null) {
            BluetoothLeScanner sc = scanner();
            if (sc != null) {
                try { sc.stopScan(scanCallback); }
                catch (Exception ignored) {
                    // Scanner may already be stopped if the radio dropped; state is cleaned below.
                }
            }
            // Cleared even if stopScan threw, so the next startScan starts fresh.
            scanCallback = null;
        }
        discoveredDevices.clear();
    }

    // Disconnects and then closes the client, then rejects any unsettled connect(). It serves both
    // to drop stale attempts and for explicit disconnects.
    private void closeCentralConnection(String id) {
        CentralConnection conn = centralConnections.remove(id);
        if (conn != null) {
            try {
                conn.gatt.disconnect();
                conn.gatt.close();
            } catch (SecurityException ignored) {}
        }
        PluginCall pending = pendingConnects.remove(id);
        if (pending != null) {
            pending.reject("Connection closed", "BLE_CONNECT_FAILED");
        }
    }

    // Pairs an open client with the peer characteristic found by discovery. onServicesDiscovered
    // sets characteristic on a binder thread, and write and subscribe read it.
    private static final class CentralConnection {
        final BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;
        CentralConnection(BluetoothGatt gatt) { this.gatt = gatt; }
    }

    // MARK: - Helpers

    private void stopAdvertisingInternal() {
        // Stopping needs the same callback object that started advertising; with none stored there
        // is nothing to stop.
        if (advertiseCallback != null) {
            BluetoothLeAdvertiser adv = advertiser();
            if (adv != null) {
                try {
                    adv.stopAdvertising(advertiseCallback);
                } catch (Exception ignored) {
                    // Advertising may already be torn down if the BT stack restarted.
                }
            }
            advertiseCallback = null;
        }
        // The per-central maps are cleared directly after closing; no onCentralDisconnected event
        // is emitted for them here.
        if (gattServer != null) {
            try { gattServer.close(); } catch (Exception ignored) { /* Server may already be closing. */ }
            gattServer = null;
        }
        connectedDevices.clear();
        deviceMtu.clear();
        preparedWrites.clear();
    }

    // Any unknown string falls through to low power, the same as the default.
    private int mapAdvertiseMode(String mode) {
        switch (mode) {
            case "balanced":
                return AdvertiseSettings.ADVERTISE_MODE_BALANCED;
            case "low_latency":
                return AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
            case "low_power":
            default:
                return AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
        }
    }

    // Returns null when the permission is missing or the device has no name, and callers then
    // leave out the name field.
    private String safeDeviceName(BluetoothDevice device) {
        // getName() requires BLUETOOTH_CONNECT on API 31+.
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    // Covers what the peripheral role needs. BLUETOOTH_SCAN is not part of this check.
    private boolean hasBluetoothPermissions() {
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_ADVERTISE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        }
    }

    // Covers what the central role needs. BLUETOOTH_ADVERTISE is not part of this check.
    private boolean hasScanPermission() {
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        }
    }

    // Maps the stack's advertise failure codes to messages. An unlisted code keeps its number in
    // the text.
    private String advertiseErrorReason(int errorCode) {
        switch (errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                return "Advertise data too large";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                return "Too many advertisers";
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                return "Already advertising";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                return "Internal BLE error";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                return "BLE advertising not supported";
            default:
                return "Unknown error (code=" + errorCode + ")";
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Tears down the peripheral and the scan first, then each central link.
        stopAdvertisingInternal();
        stopScanInternal();
        // Close every live central connection. `pendingConnects` entries are rejected
        // inside closeCentralConnection.
        for (String id : centralConnections.keySet()) {
            // closeCentralConnection removes entries from centralConnections while this loop runs.
            // A ConcurrentHashMap key view tolerates this without throwing.
            closeCentralConnection(id);
        }
        super.handleOnDestroy();
    }
}
