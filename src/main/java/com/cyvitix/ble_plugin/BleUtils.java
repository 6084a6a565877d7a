/*
 * Static helpers for the BLE plugin: Bluetooth permission checks and requests on newer Android,
 * hex and little-endian byte encoding, and delayed callbacks through a Handler. They also convert
 * between epoch time, the current UTC time and "yyyy-MM-dd HH:mm:ss" text. The only shared state
 * is the static dateFormat, which minutesBetween parses with in the device's default zone. The
 * other formatters build their own UTC instance on each call.
 */
package com.cyvitix.ble_plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BleUtils {
    //Date format
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static boolean hasBlePermissions(Context context) {
        // Runtime Bluetooth permissions are checked only on Build.VERSION_CODES.S and newer; older
        // versions return true without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                System.out.println("BLUETOOTH_SCAN_denied");
                return false;
            }

            if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED) {
                System.out.println("BLUETOOTH_ADVERTISE_denied");
                return false;
            }

            // The connect permission is only reported; it does not affect the result
            if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") !=
                    PackageManager.PERMISSION_GRANTED) {
                System.out.println("BLUETOOTH_CONNECT_denied");
            } else {
                System.out.println("BLUETOOTH_CONNECT_GRANTED");
            }
            return true;
        }

        return true;
    }


    /**
     * Same encoding as BleScanHandler.bytesToHex; parseTagData calls this copy.
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }


    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one. seconds * 1000 is int arithmetic, so 5 gives 5000 ms and values above 2147483
     * overflow.
     */
    public static void runDelayed(int seconds, final DelayedAction action) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                action.execute();
            }
        }, seconds*1000);
    }

    /**
     * Callback run by runDelayed on the Handler's thread.
     */
    public interface DelayedAction {
        void execute();
    }

    /**
     * Parses both strings the same way with the shared dateFormat and returns whole minutes,
     * truncated: 90 seconds apart gives 1, and under a minute gives 0. A newTime not after oldTime
     * gives -1, and unparsable text prints the stack trace and returns 0.
     */
    public static long minutesBetween(String oldTime , String newTime){
        Date oldDate = null;
        Date newDate = null;
        long minutes = 0;

        try{
            oldDate = dateFormat.parse(oldTime);
            newDate = dateFormat.parse(newTime);
            if(newDate != null && oldDate != null){
                long milliSeconds = newDate.getTime() - oldDate.getTime();
                if(milliSeconds > 0){
                    minutes = TimeUnit.MILLISECONDS.toMinutes(milliSeconds);
                }else{
                    minutes = -1;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return minutes;
    }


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
     * Takes seconds, not milliseconds, and formats in UTC, matching the text shape of
     * nowUtcString.
     */
    public static String formatEpochSeconds(long epochSeconds) {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(epochSeconds * 1000L);
        String formatted = utcFormat.format(date);
        return formatted;
    }




    /**
     * Writes the low byte first and drops bits above 16: 0x1234 gives {0x34, 0x12}, and 0x12345
     * gives {0x45, 0x23}.
     */
    public static byte[] shortToLeBytes(int i) {
        byte[] res = new byte[2];
        res[1] = (byte) ((i >> 8) & 0xFF);
        res[0] = (byte) (i & 0xFF);
        return res;
    }


    /**
     * Compares the fully qualified class name with each running service; on newer Android releases
     * getRunningServices reports only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Being above R is the same as S and newer, as in hasBlePermissions, but this also asks for
     * BLUETOOTH_CONNECT. Only denied permissions are requested, under request code 90, and the
     * answer arrives in the activity's onRequestPermissionsResult.
     */
    public static void requestBlePermissions(Context context, Activity activity) {
        System.out.println("requestPermissionBlePlugin");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            int permisionScanDenied = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN");
            int permisionAdvertisingDenied = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_ADVERTISE");
            int permisionConnectDenied = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT");
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (permisionScanDenied != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.BLUETOOTH_SCAN");
            }
            if (permisionAdvertisingDenied != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add("android.permission.BLUETOOTH_ADVERTISE");

            if (permisionConnectDenied != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.BLUETOOTH_CONNECT");
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[0]), 90);
            }
        } else {
            System.out.println("Not requesting ble permission below android 12");
        }
    }

}
