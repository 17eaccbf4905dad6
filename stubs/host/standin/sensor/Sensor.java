// Stand-in for a humidity/temperature sensor (firmware 3.x or 1.0.0) as the SDK meets it through
// Android's Bluetooth LE API: it advertises, takes a connection, and serves the GATT services the
// SDK reads, writes and subscribes to, from what it holds. ShadowSensorGatt carries the GATT calls
// here. bluetooth(on) stands in for the phone's Bluetooth switch.
package standin.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each constructed sensor registers itself by MAC in a static map, which bluetooth(false) and
 * registerLinks walk to drop links and to rebuild the Robolectric BluetoothManager's
 * connected-device list from the sensors that still hold a gatt. Connection, disconnection, scan
 * results and pushed values are posted to the main looper through later, so they reach the phone's
 * callbacks only once that looper runs, and a push is dropped if the link has changed in the
 * meantime. GATT reads are built when asked from the public fields, the settings map and three
 * record stores; a data read returns only the records that an earlier two-byte write prepared, and
 * a write to a size characteristic deletes the oldest records.
 */
public final class Sensor {

    private static final String V3_SERVICE = "c6edd504-3e96-11e6-ac61-9e71128cae77";
    private static final String V1_SERVICE = "5a6b1c40-362f-11e5-afb5-0002a5d5c51b";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int I = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    /** v3 record stores: size characteristic (read = count, write = delete), data characteristic. */
    private static final String[][] STORES = {
            {"5030b45c-3e9d-11e6-ac61-9e71128cae77", "5030b0ba-3e9d-11e6-ac61-9e71128cae77"},
            {"5030ba88-3e9d-11e6-ac61-9e71128cae77", "5030b98e-3e9d-11e6-ac61-9e71128cae77"},
            {"5030bc2c-3e9d-11e6-ac61-9e71128cae77", "5030bb5a-3e9d-11e6-ac61-9e71128cae77"}};
    /** v3 settings writes land on the settings the 5a6b1c40 service reads back. */
    private static final Map<String, String> V3_SETTINGS = Map.of(
            "5030b5b0-3e9d-11e6-ac61-9e71128cae77", "38e61100-3630-11e5-81cc-0002a5d5c51b",
            "5030bcfe-3e9d-11e6-ac61-9e71128cae77", "543bbf40-3630-11e5-9f31-0002a5d5c51b",
            "5030bdd0-3e9d-11e6-ac61-9e71128cae77", "57be7d60-3630-11e5-a315-0002a5d5c51b");

    private static final Map<String, Sensor> NEAR = new HashMap<>();

    public final String mac;
    public final String revision;
    private final byte[] serial;
    public double humidity = 45.5;
    public double temperature = 21.25;
    public int battery = 87;
    public int errorCode = 0;
    public int rssi = -61;
    /** Out of range, its advertisements reach no phone. */
    public boolean inRange = true;
    /** The sensor's clock runs this many ms apart from the phone's until a time sync. */
    public long clockOffset = -3_600_000;
    /** Settings by the 5a6b1c40 characteristic that reads them. */
    public final Map<String, byte[]> settings = new HashMap<>();
    private final List<List<byte[]>> stores = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private final int[] prepared = new int[3];
    /** Every write, as "first 8 UUID chars:hex"; descriptor writes as "uuid8/2902:hex". */
    public final List<String> writes = new ArrayList<>();
    private final Map<String, byte[]> subscriptions = new HashMap<>();
    private volatile BluetoothGatt link;

    /** A sensor near the phone; serial is 8 hex digits as the SDK shows it, e.g. "00AB1242". */
    public Sensor(String mac, String serial, String revision) {
        this.mac = mac;
        this.revision = revision;
        this.serial = new byte[4];
        for (int i = 0; i < 4; i++) {
            this.serial[i] = (byte) Integer.parseInt(serial.substring(6 - 2 * i, 8 - 2 * i), 16);
        }
        settings.put("38e61100-3630-11e5-81cc-0002a5d5c51b", le(600, 4));
        settings.put("3d1b5640-3630-11e5-9b71-0002a5d5c51b", le(60, 4));
        settings.put("42e37080-3630-11e5-b2c0-0002a5d5c51b", concat(le(7000, 2), le(3000, 2), le(3500, 2), le(500, 2)));
        settings.put("543bbf40-3630-11e5-9f31-0002a5d5c51b", new byte[]{1});
        settings.put("57be7d60-3630-11e5-a315-0002a5d5c51b", le(32, 2));
        NEAR.put(mac, this);
    }

    static Sensor at(String mac) {
        return NEAR.get(mac);
    }

    boolean isV1() {
        return revision.equals("1.0.0");
    }

    public long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    public void logEnvironment(long time, double humidity, double temperature) {
        stores.get(0).add(concat(ticks(time), le(Math.round(humidity * 100), 2), le(Math.round(temperature * 100), 2)));
    }

    /** An impact, each axis in g (31.25 mg steps). */
    public void logImpact(long time, double x, double y, double z) {
        stores.get(1).add(concat(ticks(time), le(Math.round(x * 32), 2), le(Math.round(y * 32), 2), le(Math.round(z * 32), 2)));
    }

    public void logActivity(long time, boolean active) {
        stores.get(2).add(concat(ticks(time), new byte[]{(byte) (active ? 1 : 0), 0}));
    }

    /** Records still held: environment, impact, activity. */
    public int[] stored() {
        return new int[]{stores.get(0).size(), stores.get(1).size(), stores.get(2).size()};
    }

    /** Advertisement and scan response as one record, delivered to every running scan. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null || !inRange) {
            return;
        }
        UUID uuid = UUID.fromString(isV1() ? V1_SERVICE : V3_SERVICE);
        byte[] service = concat(le(uuid.getLeastSignificantBits(), 8), le(uuid.getMostSignificantBits(), 8));
        byte[] data = concat(serial, le(Math.round(humidity * 100), 2), le(Math.round(temperature * 100), 2),
                new byte[]{(byte) battery, (byte) errorCode});
        byte[] record = concat(new byte[]{2, 0x01, 0x06, 17, 0x07}, service,
                new byte[]{(byte) (3 + data.length), (byte) 0xff, 0x34, 0x12}, data);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            later(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Sends the characteristic's value to a subscribed phone (notification or indication). */
    public void push(String uuid) {
        BluetoothGatt gatt = link;
        byte[] cccd = subscriptions.get(uuid);
        if (gatt == null || cccd == null || cccd[0] == 0) {
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid);
        later(() -> {
            if (link == gatt) {
                characteristic.setValue(read(uuid));
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    public boolean isConnected() {
        return link != null;
    }

    /** The phone's Bluetooth switch: links drop when it goes off; the system broadcasts the change. */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int before = adapter.getState();
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        if (!on) {
            for (Sensor sensor : NEAR.values()) {
                sensor.unlink();
            }
            registerLinks();
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, before)
                .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
    }

    // The GATT side, called by ShadowSensorGatt.

    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService info = service(services, "0000180a-0000-1000-8000-00805f9b34fb");
        add(info, "00002a25-0000-1000-8000-00805f9b34fb", R);
        add(info, "00002a27-0000-1000-8000-00805f9b34fb", R);
        add(info, "00002a28-0000-1000-8000-00805f9b34fb", R);
        add(service(services, "0000180f-0000-1000-8000-00805f9b34fb"), "00002a19-0000-1000-8000-00805f9b34fb", R | N);
        BluetoothGattService v1 = service(services, V1_SERVICE);
        for (String uuid : settings.keySet()) {
            add(v1, uuid, isV1() ? R | W : R);
        }
        if (isV1()) {
            add(v1, "21a8aa20-3630-11e5-9c4c-0002a5d5c51b", R | N);
            add(v1, "4b8e1140-3630-11e5-9012-0002a5d5c51b", N);
            add(v1, "4fcaf7a0-3630-11e5-974a-0002a5d5c51b", N);
            add(v1, "5d468160-3630-11e5-9b4a-0002a5d5c51b", R | N);
            for (String uuid : new String[]{"466ac280-3630-11e5-8e99-0002a5d5c51b",
                    "69cad9e0-3630-11e5-b752-0002a5d5c51b", "6e01a5c0-3630-11e5-97c0-0002a5d5c51b"}) {
                add(v1, uuid, W);
            }
            return services;
        }
        BluetoothGattService v3 = service(services, V3_SERVICE);
        for (String[] store : STORES) {
            add(v3, store[0], R | W);
            add(v3, store[1], R | W);
        }
        add(v3, "5030c190-3e9d-11e6-ac61-9e71128cae77", R | I);
        for (String uuid : new String[]{"480821a6-3ead-11e6-ac61-9e71128cae77", "5030b5b0-3e9d-11e6-ac61-9e71128cae77",
                "5030bcfe-3e9d-11e6-ac61-9e71128cae77", "5030bdd0-3e9d-11e6-ac61-9e71128cae77",
                "5030c4d8-3e9d-11e6-ac61-9e71128cae77", "5030c5a0-3e9d-11e6-ac61-9e71128cae77"}) {
            add(v3, uuid, W);
        }
        return services;
    }

    byte[] read(String uuid) {
        switch (uuid) {
            case "00002a25-0000-1000-8000-00805f9b34fb":
                return serial.clone();
            case "00002a27-0000-1000-8000-00805f9b34fb":
                return "B".getBytes(StandardCharsets.UTF_8);
            case "00002a28-0000-1000-8000-00805f9b34fb":
                return revision.getBytes(StandardCharsets.UTF_8);
            case "00002a19-0000-1000-8000-00805f9b34fb":
                return new byte[]{(byte) battery};
            case "5030c190-3e9d-11e6-ac61-9e71128cae77":
            case "5d468160-3630-11e5-9b4a-0002a5d5c51b":
                return new byte[]{(byte) errorCode};
            case "21a8aa20-3630-11e5-9c4c-0002a5d5c51b": // v1 reading: age 0 µs, humidity, temperature
                return concat(new byte[6], le(Math.round(humidity * 100), 2), le(Math.round(temperature * 100), 2));
        }
        for (int i = 0; i < 3; i++) {
            if (uuid.equals(STORES[i][0])) {
                return le(stores.get(i).size(), 2);
            }
            if (uuid.equals(STORES[i][1])) {
                return concat(stores.get(i).subList(0, prepared[i]).toArray(new byte[0][]));
            }
        }
        return settings.getOrDefault(uuid, new byte[0]).clone();
    }

    void write(String uuid, byte[] value) {
        writes.add(uuid.substring(0, 8) + ":" + hex(value));
        String setting = V3_SETTINGS.getOrDefault(uuid, uuid);
        if (settings.containsKey(setting)) {
            settings.put(setting, value.clone());
        } else if (uuid.equals("480821a6-3ead-11e6-ac61-9e71128cae77")) {
            clockOffset = number(value) * 1024 / 1000 - System.currentTimeMillis();
        } else if (uuid.equals("466ac280-3630-11e5-8e99-0002a5d5c51b")) {
            push("21a8aa20-3630-11e5-9c4c-0002a5d5c51b"); // v1 realtime: a reading now
        }
        for (int i = 0; i < 3; i++) {
            List<byte[]> store = stores.get(i);
            if (uuid.equals(STORES[i][0])) { // delete the oldest records
                store.subList(0, Math.min(store.size(), (int) number(value))).clear();
                prepared[i] = 0;
            } else if (uuid.equals(STORES[i][1]) && value.length == 2) { // prepare records for reading
                prepared[i] = (int) Math.min(store.size(), number(value));
            } else if (i == 0 && uuid.equals(STORES[0][1])) { // v3 realtime: a reading now
                logEnvironment(clock(), humidity, temperature);
            }
        }
    }

    void subscribe(String uuid, byte[] cccd) {
        writes.add(uuid.substring(0, 8) + "/2902:" + hex(cccd));
        subscriptions.put(uuid, cccd.clone());
    }

    boolean isLinked(BluetoothGatt gatt) {
        return gatt != null && link == gatt;
    }

    /** connectGatt reached this sensor: connected, if Bluetooth is on, once the call has returned. */
    void accept(BluetoothGatt gatt) {
        later(() -> {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled() && !shadowOf(gatt).isClosed()) {
                link = gatt;
                registerLinks();
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** The phone ends the link; the disconnect is reported unless the gatt is closed by then. */
    void release(BluetoothGatt gatt, boolean report) {
        if (!isLinked(gatt)) {
            return;
        }
        unlink();
        registerLinks();
        if (report) {
            later(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    private void unlink() {
        link = null;
        subscriptions.clear();
        Arrays.fill(prepared, 0);
    }

    /** BluetoothManager reports as connected the devices registered here; it has no removal. */
    private static void registerLinks() {
        ShadowBluetoothManager.reset();
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        for (Sensor sensor : NEAR.values()) {
            if (sensor.link != null) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, sensor.link.getDevice());
            }
        }
    }

    static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(UUID.fromString(uuid)) != null) {
                return service.getCharacteristic(UUID.fromString(uuid));
            }
        }
        return null;
    }

    private static BluetoothGattService service(List<BluetoothGattService> services, String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /** Exactly one descriptor, the CCCD, on a characteristic that notifies or indicates. */
    private static void add(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        if ((properties & (N | I)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    /** The 6-byte record time: 1.024 ms ticks since the epoch, least significant first. */
    static byte[] ticks(long time) {
        return le(time * 1000 / 1024, 6);
    }

    static byte[] le(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    private static long number(byte[] le) {
        long value = 0;
        for (int i = le.length - 1; i >= 0; i--) {
            value = (value << 8) | (le[i] & 0xff);
        }
        return value;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
