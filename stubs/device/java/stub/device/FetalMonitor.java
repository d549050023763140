/*
 * Stand-in for the Bluetooth fetal monitor (a device, not served; test class path only), driven through
 * Robolectric's Bluetooth shadows on the main looper. While switched on it advertises once a second: the
 * adapter's LE scan callbacks get the device with a scan record holding A8 11 10 21 (manufacturer data),
 * and while the adapter discovers, ACTION_FOUND is broadcast. A GATT connection gets the service fff0
 * (notify fff1 with its 2902 descriptor, write fff2); once the app has enabled notifications it sends,
 * every 250 ms, one 0x01 sample (heart rate, toco, movement, battery) and ten 0x08 sound packets (a pulsed
 * tone, IMA ADPCM), framed 0x55 0xAA with a checksum, as LMTPDecoder's comment lays them out. Each 250 ms
 * it also reads the app's latest write to fff2: a command (0x30 movement mark, 0x31 toco reset) is kept in
 * {@link #commands} and flagged in the next sample.
 */
package stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.taltavel.lmtpdecorder.LMTPDecoder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class FetalMonitor {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Mean heart rate (bpm; beat-to-beat variation of +-2 is added), toco (0..100), battery (0..4). */
    public volatile int heartRate = 140, toco = 20, battery = 3;
    /** A detected fetal movement every this many samples (0: none). */
    public volatile int movementEvery = 20;
    /** Types of the commands received from the app (0x30, 0x31), in order. */
    public final List<Integer> commands = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean on;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private byte[] lastWritten;
    private int tick, tocoZero, predictor, index;
    private long samples;
    private boolean fmMark, tocoReset;

    public FetalMonitor(String mac, String name) {
        Context app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void switchOn() {
        if (on) return;
        on = true;
        main.post(advertise);
        main.post(stream);
    }

    /** Stops advertising and streaming and drops the link. */
    public void switchOff() {
        on = false;
        main.removeCallbacks(advertise);
        main.removeCallbacks(stream);
        if (gatt != null) shadowOf(gatt).notifyDisconnection(device.getAddress());
        gatt = null;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            byte[] name = device.getName().getBytes();
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(new byte[]{2, 0x01, 0x06, 5, (byte) 0xFF, (byte) 0xA8, 0x11, 0x10, 0x21, (byte) (name.length + 1), 0x09}, 0, 11);
            record.write(name, 0, name.length);
            byte[] scanRecord = Arrays.copyOf(record.toByteArray(), 62);
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                cb.onLeScan(device, -60, scanRecord);
            }
            if (adapter.isDiscovering()) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
            main.postDelayed(this, 1000);
        }
    };

    /** A new connection from the app: offer the service and report "connected". */
    private void accept(BluetoothGatt g) {
        if (!on) return;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(n);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(n);
        gatt = g;
        notify = n;
        lastWritten = null;
        main.post(() -> {
            if (gatt == g) sg.notifyConnection(device.getAddress());
        });
    }

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            main.postDelayed(this, 250);
            BluetoothGatt g = gatt;
            if (g == null || shadowOf(g).isClosed() || !shadowOf(g).isConnected()) return;
            readCommand(shadowOf(g).getLatestWrittenBytes());
            if (!Arrays.equals(notify.getDescriptor(CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] s = sample();
            out.write(s, 0, s.length);
            for (int i = 0; i < 10; i++) {
                byte[] p = sound();
                out.write(p, 0, p.length);
            }
            BluetoothGattCallback cb = shadowOf(g).getGattCallback();
            byte[] value = out.toByteArray();
            if (Build.VERSION.SDK_INT >= 33) {
                cb.onCharacteristicChanged(g, notify, value);
            } else {
                notify.setValue(value);
                cb.onCharacteristicChanged(g, notify);
            }
        }
    };

    private void readCommand(byte[] w) {
        if (w == null || w == lastWritten) return;
        lastWritten = w;
        if (w.length != 8 || w[0] != 0x55 || w[1] != (byte) 0xAA || w[7] != sum(w, 7)) return;
        commands.add(w[2] & 0xFF);
        if (w[2] == 0x30) fmMark = true;
        if (w[2] == 0x31 && w[3] == 1) {
            tocoZero = toco;
            tocoReset = true;
        }
    }

    private byte[] sample() {
        tick++;
        boolean moved = movementEvery > 0 && tick % movementEvery == 0;
        int fhr = heartRate + new int[]{0, 1, 2, 1, 0, -1, -2, -1}[tick % 8];
        int status1 = 3 | (moved ? 0x04 : 0) | (fmMark ? 0x08 : 0) | (tocoReset ? 0x10 : 0);
        int status2 = (battery & 0x07) | 0x10 | 0x40 | 0x80;
        byte[] p = {0x55, (byte) 0xAA, 0x01, (byte) fhr, 0, (byte) Math.max(0, toco - tocoZero),
                (byte) (moved ? 120 : 0), (byte) status1, (byte) status2, 0};
        p[9] = sum(p, 9);
        fmMark = false;
        tocoReset = false;
        return p;
    }

    /** 25 ms of sound: a 400 Hz tone pulsed at the heart rate, IMA ADPCM coded. */
    private byte[] sound() {
        byte[] p = new byte[107];
        p[0] = 0x55;
        p[1] = (byte) 0xAA;
        p[2] = 0x08;
        p[3] = (byte) predictor;
        p[4] = (byte) (predictor >> 8);
        p[5] = (byte) index;
        for (int i = 0; i < 200; i++) {
            double t = samples++ / 8000.0;
            double beat = (t * heartRate / 60.0) % 1.0;
            int pcm = (int) (Math.sin(2 * Math.PI * 400 * t) * (beat < 0.15 ? 8000 : 800));
            p[6 + i / 2] |= (byte) (encode(pcm) << (i % 2 * 4));
        }
        p[106] = sum(p, 106);
        return p;
    }

    private int encode(int pcm) {
        int step = LMTPDecoder.STEP[index];
        int diff = pcm - predictor, code = 0, delta = step >> 3;
        if (diff < 0) {
            code = 8;
            diff = -diff;
        }
        for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
            if (diff >= step) {
                code |= bit;
                diff -= step;
                delta += step;
            }
        }
        predictor = Math.max(-32768, Math.min(32767, predictor + ((code & 8) != 0 ? -delta : delta)));
        index = Math.max(0, Math.min(88, index + LMTPDecoder.INDEX[code & 7]));
        return code;
    }

    private static byte sum(byte[] v, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += v[i];
        return (byte) s;
    }
}
