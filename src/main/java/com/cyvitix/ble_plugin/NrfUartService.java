package com.cyvitix.ble_plugin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.ble.UartGatt;

import java.util.UUID;

/**
 * Bound service that drives the Nordic UART links to tags, one UartGatt per device address.
 */
public class NrfUartService extends Service {
    private static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID rxUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private String lastDeviceId;

    public class LocalBinder extends Binder {
        public NrfUartService getService() {
            return NrfUartService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** False when the device has no Bluetooth adapter. */
    public boolean initialize() {
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        return bluetoothAdapter != null;
    }

    private BluetoothGatt gattOf(String deviceId) {
        UartGatt link = UartGatt.instances.get(deviceId);
        return link == null ? null : link.getBluetoothGatt();
    }

    /** Connects the device's UartGatt: again on its BluetoothGatt when it has one, else anew. */
    public void connect(String deviceId) {
        UartGatt link = UartGatt.instances.get(deviceId);
        link.setContext(this);
        lastDeviceId = deviceId;
        if (link.getBluetoothGatt() != null) {
            link.getBluetoothGatt().connect();
        } else {
            link.setBluetoothGatt(bluetoothAdapter.getRemoteDevice(deviceId).connectGatt(this, false, link.getGattCallback()));
        }
    }

    /** Turns on notifications from the UART TX characteristic of the link last connected. */
    public void enableNotifications() {
        BluetoothGatt gatt = gattOf(lastDeviceId);
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(UartGatt.nusTxUuid);
        if (tx == null) {
            return;
        }
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor clientConfig = tx.getDescriptor(clientConfigUuid);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(clientConfig);
    }

    /** Writes value to the device's UART RX characteristic. */
    public void write(byte[] value, String deviceId) {
        BluetoothGatt gatt = gattOf(deviceId);
        BluetoothGattCharacteristic rx = gatt.getService(serviceUuid).getCharacteristic(rxUuid);
        rx.setValue(value);
        gatt.writeCharacteristic(rx);
    }

    public void disconnect(String deviceId) {
        BluetoothGatt gatt = gattOf(deviceId);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Closes the device's BluetoothGatt and forgets it, so the next connect makes a new one. */
    public void close(String deviceId) {
        BluetoothGatt gatt = gattOf(deviceId);
        if (gatt != null) {
            gatt.close();
            UartGatt.instances.get(deviceId).setBluetoothGatt(null);
        }
    }

    public void shutdown() {
        for (String deviceId : UartGatt.instances.keySet()) {
            close(deviceId);
        }
    }
}
