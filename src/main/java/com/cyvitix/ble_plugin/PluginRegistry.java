package com.cyvitix.ble_plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.ble.ScanResultSaveTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The BLE scanner that BleService owns. Each result from a whitelisted address (every address
 * while the whitelist is empty) is handed to a ScanResultSaveTask.
 */
public class PluginRegistry {

    public interface ScanListener {
        void onScanData(String uuid, String deviceId, String decrypted, long expectedTimeStamp, int rssi);
    }

    /** Read by each BleScanHandler when it is made. */
    public static ScanListener scanListener;

    private final Context context;
    private List<String> whitelist = new ArrayList<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (isWhitelisted(result.getDevice().getAddress())) {
                new ScanResultSaveTask(result, context).execute();
            }
        }
    };

    public PluginRegistry(BleService service) {
        this.context = service;
        scanListener = service;
    }

    private boolean isWhitelisted(String address) {
        if (whitelist.isEmpty()) {
            return true;
        }
        for (String tag : whitelist) {
            if (tag.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    /** Takes the whitelist and starts scanning, unless a scan already runs. */
    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
        if (scanner != null) {
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // No scanner while the adapter is off.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stop() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }
}
