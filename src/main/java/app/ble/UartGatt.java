/*
 * Wraps one BLE GATT link per device id and turns its callbacks into local broadcasts tagged with
 * "deviceId". The constructor registers the instance in the static instances map under its id, so
 * a later instance with the same id replaces the earlier one. setContext must run before any
 * callback fires, because every broadcast goes through context. setBluetoothGatt must run before
 * the link connects, because the connect callback starts service discovery on the stored gatt. The
 * flow is: connected → ACTION_GATT_CONNECTED plus discoverServices → onServicesDiscovered →
 * SERVICES_DISCOVERED or DEVICE_DOES_NOT_SUPPORT_UART. Reads and notifications of the TX
 * characteristic then broadcast ACTION_DATA_AVAILABLE with the raw bytes.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UartGatt{

  /**
   * Static and shared across all links, keyed by device id.
   */
  public static HashMap<String, UartGatt> instances = new HashMap<>();
  private String deviceId;
  private BluetoothGatt bluetoothGatt;
  /**
   * Updated only on connect and disconnect callbacks.
   */
  private int connectionState = BluetoothGatt.STATE_DISCONNECTED;
  /**
   * Set by the service that connects this link; the broadcast helpers send through it.
   */
  private Context context;
  private final String nameKey = "NAME";
  private final String uuidKey = "UUID";
  private ArrayList<ArrayList<BluetoothGattCharacteristic>> serviceCharacteristics = new ArrayList<>();
  public static final UUID nusTxUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

  public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {


      // discoverServices is called on the stored bluetoothGatt field, not on the gatt parameter,
      // so setBluetoothGatt must already have been called.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        UartGatt.this.connectionState = BluetoothProfile.STATE_CONNECTED;
        broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        Log.d("BluetoothNrf", "Connected to GATT server.");
        Log.d("BluetoothNrf", "Attempting to start service discovery: " + bluetoothGatt.discoverServices());
        Log.d("BluetoothNrf","Connected "+status+" "+newState);
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        Log.d("BluetoothNrf", "Disconnected from GATT server."+status+" "+newState);
        // Passes the real GATT status through, unlike broadcastAction, which always sends
        // GATT_SUCCESS.
        broadcastStatus("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED", status);
      } else if(status == BluetoothGatt.GATT_CONNECTION_CONGESTED){
        Log.d("gattStatus","ConnectionCongested.");
        Log.e("BluetoothNrf","ConnectionCongested.");
      } else if(status == BluetoothGatt.GATT_FAILURE){
        Log.e("BluetoothNrf", "ConnectionFailure.");
        Log.d("gattStatus","ConnectionFailure.");
      }
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

      if (status == BluetoothGatt.GATT_SUCCESS) {
        Log.d("BluetoothNrf","action discovered "+status);

        Log.w("BluetoothNrf", "mBluetoothGatt = " + bluetoothGatt);

        broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
      } else if(status == BluetoothGatt.GATT_FAILURE){
        Log.e("BluetoothNrf", "gatt failure");
        broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
      } else {
        broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        Log.e("BluetoothNrf", "onServicesDiscovered received: " +"unsuccessful" + status);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

      // Failed reads are dropped with no broadcast.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
      }
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      // Notifications are forwarded without a status check; the value is whatever the
      // characteristic holds when it is broadcast.
      broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
    }



  };

  public UartGatt(String deviceId) {
    this.deviceId = deviceId;
    instances.put(deviceId, this);
  }

  private void broadcastAction(String action) {
    final Intent intent = new Intent(action);
    intent.putExtra("deviceId", deviceId);
    // Always GATT_SUCCESS, so receivers can read "status" the same way on every action.
    intent.putExtra("status", BluetoothGatt.GATT_SUCCESS);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    Log.d("Broadcast", deviceId);
  }

  private void broadcastStatus(String action, int status) {
    final Intent intent = new Intent(action);
    intent.putExtra("deviceId", deviceId);
    intent.putExtra("status", status);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    Log.d("Broadcast", deviceId);
  }

  // Only the UART TX characteristic is forwarded.
  private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
    final Intent intent = new Intent(action);
    // An intent is built for every characteristic, but only a TX match is sent; all others are
    // discarded.
    if (nusTxUuid.equals(characteristic.getUuid())) {
      intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
      intent.putExtra("deviceId", deviceId);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

  }

  public BluetoothGatt getBluetoothGatt(){
    return bluetoothGatt;
  }

  public BluetoothGattCallback getGattCallback(){
    return gattCallback;
  }

  public void setContext(Context context){
    this.context = context;
  }

  public void setBluetoothGatt(BluetoothGatt bluetoothGatt){
    this.bluetoothGatt = bluetoothGatt;
  }



}
