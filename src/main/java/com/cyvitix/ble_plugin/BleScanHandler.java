/*
 * Turns Bluetooth LE scan results into TagRecord broadcasts. onScanResult passes the hex of the
 * whole record to the PluginRegistry listener when a fixed-offset UUID slice matches. It then uses
 * hasTargetServiceData to find a matching service data structure and parseTagData to decode it.
 * The decoded record is stamped with address, time and RSSI and sent through LocalBroadcastManager
 * with the constructor's Context. Parsing failures are caught and logged, never thrown to the
 * scanner.
 */
package com.cyvitix.ble_plugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import app.ble.TagRecord;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

public class BleScanHandler {

    private Context context;

    private long lastScanTime = 0;

    // Constructor
    public BleScanHandler(Context context) {
        this.context = context;
        // Read once here, so PluginRegistry.scanListener must be set before construction; later
        // changes to it are not seen by this instance.
        this.listener = PluginRegistry.scanListener;
    }

    private PluginRegistry.ScanListener listener;


    /**
     * Each byte becomes two lowercase hex digits of its unsigned value, so {0x03, (byte) 0xA8}
     * gives "03a8" and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Reads the clock twice, once for the validity check and once through new Date() for the UTC
     * text.
     */
    public static String nowUtcString() {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Long epochSecondsLong = System.currentTimeMillis() / 1000L;
        // Return an empty string when the device clock is clearly not set
        Long lowestTimestamp = 1506322751L;
        boolean isTimeEpochValid = (epochSecondsLong >= lowestTimestamp);
        if (isTimeEpochValid==false) {
            return "";
        }
        Date date = new Date();
        String formatted = utcFormat.format(date);
        return formatted;
    }

    /**
     * Walks length-type-data structures, where the length byte counts the type byte plus the data.
     * The walk stops at a zero or negative length byte, at a structure with no byte after it, or
     * on an index past the end, which is caught and logged. For 03 16 a8 00 the UUID text is
     * "a800", so the result is true.
     */
    private boolean hasTargetServiceData(@NonNull byte[] scanRecord) {
        boolean validSensor = false;
        try {
            int index = 0;
            while (scanRecord[index] > 0) {
                byte[] serviceData;
                int len = scanRecord[index];
                byte type = scanRecord[index + 1];
                if((index + len + 1) < scanRecord.length) {
                    serviceData = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + len);
                }
                else {
                    break;
                }
                // 0x16: service data with a 16-bit UUID
                if (type == 0x16) {
                    String serviceUuid = BleUtils.bytesToHex(Arrays.copyOfRange(serviceData, 0, 2));
                    // Matching is by substring on the bytes in transmitted order, so any UUID
                    // whose hex holds "a8" or "ac" anywhere passes.
                    if (serviceUuid.toLowerCase().contains("a8") || serviceUuid.toLowerCase().contains("ac")) {
                        validSensor = true;
                    }
                }
                if (index >= scanRecord.length) { return validSensor; }
                index += len + 1;
            }
        }
        catch (Exception e) {
            Log.d("exceptionM", e.toString());
        }

        return validSensor;
    }

    /**
     * Uses the same walk as hasTargetServiceData, and each matching structure builds a new
     * TagRecord, so the last match wins; null is returned when none is built. The data needs at
     * least 12 bytes, and missing bytes 12 and 13 are zero-filled by copyOfRange.
     */
    private TagRecord parseTagData(@NonNull byte[] scanRecord, String mac) {
        // Length:Type:Data
        TagRecord msg = null;
        try {
            int index = 0;
            while (scanRecord[index] > 0) {
                int len = scanRecord[index];
                byte type = scanRecord[index + 1];
                byte[] serviceData;
                if((index + len + 1) < scanRecord.length) {
                    serviceData = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + len);
                }
                else {
                    break;
                }
                // 0x16: service data with a 16-bit UUID
                if (type == 0x16) {
                    String serviceUuid = BleUtils.bytesToHex(Arrays.copyOfRange(serviceData, 0, 2));
                    if (serviceUuid.toLowerCase().contains("a8") || serviceUuid.toLowerCase().contains("ac")) {
                        // Multi-byte fields are little-endian; reversing the list view reverses the array in place
                        byte[] startTime1 = Arrays.copyOfRange(serviceData, 4, 6);
                        Collections.reverse(Bytes.asList(startTime1));
                        String startTime = BleUtils.bytesToHex(startTime1);
                        // Little-endian 10 27 is reversed to 27 10, giving "2710" = 10000; the
                        // four end-time bytes parse as an unsigned value into the long.
                        long startTimeEpcoh = Long.parseLong(startTime, 16);
                        byte[] endTime1 = Arrays.copyOfRange(serviceData, 6, 10);
                        Collections.reverse(Bytes.asList(endTime1));
                        String endTime = BleUtils.bytesToHex(endTime1);
                        long endTimeEpcoh = Long.parseLong(endTime, 16);
                        byte[] getsyncKey = Arrays.copyOfRange(serviceData, 12, 14);
                        Collections.reverse(Bytes.asList(getsyncKey));
                        // Shorts.fromByteArray reads big-endian and signed: 39 30 becomes 0x3039 =
                        // 12345, giving key 123.45, while FF FF gives -0.01.
                        float key = Shorts.fromByteArray(getsyncKey) / 100f;
                        byte[] getbatteryLevel = new byte[]{serviceData[11]};
                        String battery = BleUtils.bytesToHex(getbatteryLevel);
                        int batteryLevel = Integer.parseInt(battery, 16);
                        byte[] getbatteryThreshold = new byte[]{serviceData[10]};
                        String vendor = BleUtils.bytesToHex(getbatteryThreshold);
                        long vendorByte = Long.parseLong(vendor, 16);
                        // The low two bits of the first UUID byte pick the optional fields: 1 sets
                        // the model name, 2 the sync key, 3 both, 0 neither; for example 0xA9 & 3
                        // = 1.
                        int adv = serviceData[0];
                        int bitMaskADV = 3;
                        int advFlagcalc = adv & bitMaskADV;

                        msg = new TagRecord();
                        msg.setEndTime(endTimeEpcoh);
                        msg.setStartTime(startTimeEpcoh);
                        // A raw battery byte of 3 maps to level 5; any other value maps to 4.
                        if (batteryLevel == 3){
                            msg.setBatteryLevel(5);
                        } else {
                            msg.setBatteryLevel(4);
                        }

                        switch (advFlagcalc) {
                            case (0):
                                break;
                            case (1):
                                msg.setModelName("" + vendorByte);
                                break;
                            case (2):
                                msg.setSyncKey("" + key);
                                break;
                            case (3):
                                msg.setSyncKey("" + key);
                                msg.setModelName("" + vendorByte);
                                break;
                        }
                    }
                }
                if (index >= scanRecord.length) { return msg; }
                index += len + 1;
            }
        }
        catch (Exception e) {
            Log.d("exception", e.toString());
        }
        return msg;
    }



    void broadcastData(TagRecord msg) {
        final Intent intent = new Intent("MtagAdv");
        intent.putExtra("MtagSensorExtra", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onScanResult(@NonNull ScanResult result) {
        try {
            final BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();
            String mac = device.getAddress();
            String macid= result.getScanRecord().getDeviceName();
            final byte[] scanRecord = result.getScanRecord().getBytes();
            String scanrawstring=bytesToHex(result.getScanRecord().getBytes());
            // Characters 10 to 13 are record bytes 5 and 6, which hold the UUID only when a
            // three-byte flags structure comes first, as in 02 01 06 03 16 A8 00 giving "A800".
            String serviceUuid = scanrawstring.substring(10, 14).toUpperCase();
            String serviceData = scanrawstring.substring(14);
            if (serviceUuid.contains("A8") || serviceUuid.contains("B1") || serviceUuid.contains("AC")) {
                if (listener != null)
                    listener.onScanData(serviceUuid, mac, serviceData, System.currentTimeMillis(), rssi);
            }
            // This check walks the structures while the one above uses fixed offsets, so the two
            // can disagree; a null result from parseTagData makes the setters throw into the
            // catch.
            if (hasTargetServiceData(scanRecord)) {
                TagRecord msg  = parseTagData(scanRecord, mac);
                msg.setMacAddress(device.getAddress());
                msg.setTagId(nowUtcString());
                // Seen time is in epoch seconds, unlike the listener's milliseconds, and the RSSI
                // goes as decimal text into the firmware version field.
                msg.setLastSeenTime(System.currentTimeMillis() / 1000L);
                msg.setFirmwareVersion(Integer.toString(rssi));
                // "A8" or "B1" is tested before "AC", so a slice holding both A8 and AC is sent as
                // "00a8"; a slice with none of them is not broadcast.
                if (serviceUuid.contains("A8") || serviceUuid.contains("B1")){
                    msg.setServiceUuid("00a8");
                    if (macid == null){
                        msg.setMacId("");
                    }else {
                        msg.setMacId(macid);
                    }
                    broadcastData(msg);
                }
                else if(serviceUuid.contains("AC")){
                    msg.setServiceUuid("00ac");
                    if (macid == null){
                        msg.setMacId("");
                    }else {
                        msg.setMacId(macid);
                    }
                    broadcastData(msg);
                }

            }
        }
        catch(Exception e) {
            Log.d("exceptionBleUtils", e.toString());
        }
    }

}
