/*
 * Connects to the monitor as a bound service and passes its notification bytes to the base class's
 * received. connect makes a new GattCallback the current one and opens the gatt. The callbacks
 * then run in order: connected, then discoverServices, then onServicesDiscovered, which finds the
 * notify characteristic and writes its config descriptor. onDescriptorWrite then sets reading and
 * reports "0". close clears current, so events from an old connection, checked in every callback,
 * are dropped.
 */
package com.elrivia.app.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.taltavel.lmtpdecorder.LMTPDecoder;

/**
 * The monitor over BLE GATT: connects, enables notifications of the monitor's characteristic and reads
 * its packets (layout and UUIDs in LMTPDecoder); commands go to the write characteristic.
 */
public class BLEBluetoothService extends BluetoothBaseService {

    /**
     * Hands out the service instance itself, so a client in the same process calls its methods
     * directly.
     */
    public class BluetoothBinder extends Binder {
        public BLEBluetoothService getService() {
            return BLEBluetoothService.this;
        }
    }

    private final IBinder binder = new BluetoothBinder();
    private BluetoothGatt gatt;
    /**
     * Found during service discovery and null until then, so commands sent earlier are dropped by
     * write.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /** Callback of the current connection; callbacks of a closed one are ignored. */
    private volatile GattCallback current;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void start() {
        connect();
    }

    @Override
    public void reconnectBluetoothBLE() {
        // Does nothing when no connection is current, for example after cancel.
        if (current != null) {
            // Closing first makes any late callback of the old connection fail the current check.
            close();
            connect();
        }
    }

    /** A BLE link never reports "-2". */
    @Override
    public void reconnectBluetoothSPP() {
    }

    @Override
    public void setFM() {
        write(LMTPDecoder.command(LMTPDecoder.TYPE_FM, 1));
    }

    @Override
    public void setTocoReset(int value) {
        write(LMTPDecoder.command(LMTPDecoder.TYPE_TOCO_RESET, value));
    }

    @Override
    public void cancel() {
        // The link closes before the base class releases sound and decoder, so no more bytes reach
        // received during teardown.
        close();
        super.cancel();
    }

    private void connect() {
        // Needs the device set with setBluetoothDevice before start.
        infor("正在连接 " + device.getAddress());
        current = new GattCallback();
        // autoConnect is false, so this is a direct connection attempt.
        gatt = device.connectGatt(this, false, current);
    }

    private void close() {
        // Cleared before the gatt closes, so events still queued for it are ignored.
        current = null;
        reading = false;
        writeCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void write(byte[] command) {
        // Reads the field once, so the null check and the write use the same object.
        BluetoothGattCharacteristic c = writeCharacteristic;
        if (gatt != null && c != null) {
            c.setValue(command);
            gatt.writeCharacteristic(c);
        }
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (this != current) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                infor("已连接，正在查找服务");
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                reading = false;
                infor("蓝牙连接断开");
                status("-1");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (this != current) return;
            BluetoothGattService service = g.getService(LMTPDecoder.SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(LMTPDecoder.NOTIFY_UUID);
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(LMTPDecoder.CONFIG_UUID);
            // A missing service, characteristic or descriptor all end here with "-3".
            if (config == null) {
                infor("未找到胎心监护服务");
                status("-3");
                return;
            }
            // The write characteristic may be absent; write then drops commands.
            writeCharacteristic = service.getCharacteristic(LMTPDecoder.WRITE_UUID);
            // Notification is enabled locally and also on the device through the descriptor; data
            // flows only after both.
            g.setCharacteristicNotification(notify, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (this != current) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                reading = true;
                infor("正在读取数据");
                status("0");
            } else {
                infor("打开数据通知失败");
                status("-3");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (this == current) received(c.getValue());
        }

        /**
         * Overload that gets the value as its own argument; both overloads forward the bytes only
         * for the current connection.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (this == current) received(value);
        }
    }
}
