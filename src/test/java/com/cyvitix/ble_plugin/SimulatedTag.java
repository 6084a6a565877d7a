package com.cyvitix.ble_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.cyvitix.single_pager.DartSide;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A BLE temperature tag, simulated through Robolectric's Bluetooth shadows. */
class SimulatedTag {
  static final int RSSI = -61;
  final String address;
  final BluetoothDevice device;
  private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
      UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

  SimulatedTag(String address) {
    this.address = address;
    this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
  }

  /**
   * A 31-byte advert: flags, then service data of the 16-bit UUID 00 {@code uuid} holding the
   * newest record key (little-endian, at service data 4..5), the tick counter (4..9) and the raw
   * battery level 3 (11).
   */
  static byte[] advert(int uuid, int newestKey, long ticks) {
    byte[] record = {2, 1, 6, 15, 0x16, (byte) uuid, 0, 0, 0, (byte) newestKey, (byte) (newestKey >> 8),
        (byte) ticks, (byte) (ticks >> 8), (byte) (ticks >> 16), (byte) (ticks >> 24), 0, 3, 0, 0};
    return Arrays.copyOf(record, 31);
  }

  /** Hands one scan result to each callback that the app's scanner registered. */
  void advertise(byte[] record) {
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI, 0);
    for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
    DartSide.idle();
  }

  /** The link the app opened to this tag last. */
  BluetoothGatt gatt() {
    List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
    return gatts.get(gatts.size() - 1);
  }

  /** Takes the app's connection, offering the Nordic UART service. */
  void acceptConnection() {
    BluetoothGattService uart = new BluetoothGattService(
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
    uart.addCharacteristic(tx);
    uart.addCharacteristic(new BluetoothGattCharacteristic(
        UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    shadowOf(gatt()).addDiscoverableService(uart);
    shadowOf(gatt()).allowCharacteristicNotification(tx);
    shadowOf(gatt()).notifyConnection(address);
    DartSide.idle();
  }

  /** Sends one notification on the UART TX characteristic. */
  void notify(byte[] packet) {
    tx.setValue(packet);
    shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), tx);
    DartSide.idle();
  }

  void dropConnection() {
    shadowOf(gatt()).notifyDisconnection(address);
    DartSide.idle();
  }

  byte[] lastWritten() {
    return shadowOf(gatt()).getLatestWrittenBytes();
  }
}
