/*
 * Runs as a foreground service: each start asks a LocationTracker for location updates, and
 * destroying the service stops them. onCreate must build the tracker before onStartCommand uses
 * it.
 */
package com.cyvitix.ble_plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.ble.LocationTracker;

/**
 * Foreground service that runs a LocationTracker, so that its fixes reach BleService as
 * "LocationData".
 */
public class LocationService extends Service {
    private LocationTracker locationTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        String channelId = "com.taglink.location";
        // From API 26 a foreground notification needs an existing channel, so the channel is
        // created before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, "Location Service", NotificationManager.IMPORTANCE_NONE));
        }
        startForeground(102, new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setContentTitle("Location Service")
                .setContentText("Running")
                .build());
        locationTracker = new LocationTracker(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationTracker.requestUpdates();
        // Not sticky: if the process is killed, the system does not restart the service until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LocationTest.stopLocationRemovesTheUpdates relies on this call removing the location
        // listener.
        locationTracker.stopUpdates();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
