/*
 * Listens to the network and GPS location providers and passes both their last known locations and
 * every later update through handleLocation. handleLocation throttles on fix time to one report
 * per minInterval (60 s) and sends each kept fix as a LocationFix in a local broadcast. Nothing is
 * received until requestUpdates runs, and stopUpdates unregisters the listener. lastFixTime is
 * shared by both providers, so a fix from one provider within a minute of a fix from the other is
 * dropped.
 */
package app.ble;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cyvitix.ble_plugin.BleUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocationTracker implements LocationListener {

    private Context context;
    private LocationManager locationManager;
    /**
     * Null until the first reported fix, so the first fix always passes the throttle. It holds the
     * fix's own time from Location.getTime in milliseconds, not the wall-clock time.
     */
    private Long lastFixTime = null;
    private long minInterval;
    /**
     * 5000 ms minimum interval asked of each provider; most of these updates are still discarded
     * by the 60 s throttle in handleLocation.
     */
    long minTime = 1 * 5 * 1000;


    public LocationTracker(Context context) {
        this.context = context;
        Log.d("LocationService", "Initialising");
        this.locationManager = (LocationManager) this.context.getSystemService(context.LOCATION_SERVICE);
        // Example: fixes timed 0 s, 30 s and 61 s give reports at 0 s and 61 s. 30 − 0 < 60 s is
        // dropped, and 61 − 0 ≥ 60 s passes.
        minInterval = 60 * 1000;
    }

    // Reports a fix at most once per minInterval.
    private void handleLocation(Location lastLocation) {
        long currentTime = lastLocation.getTime();
        // Compares fix times, so a last-known location older than the previous report gives a
        // negative difference and is dropped.
        if(lastFixTime==null || lastLocation.getTime()-lastFixTime >= minInterval) {
            lastFixTime = currentTime;
            String timestamp = BleUtils.nowUtcString();
            // An empty timestamp skips the broadcast, but lastFixTime has already advanced. Fixes
            // in the following minute are therefore still suppressed.
            if (!timestamp.equals("")) {
                String lat = String.valueOf(lastLocation.getLatitude());
                String lng = String.valueOf(lastLocation.getLongitude());
                // Converts m/s to km/h; for example, 10 m/s × 3.6 = 36 km/h.
                float speedInKmPH = 3.6f * lastLocation.getSpeed();
                // The UTC timestamp goes into LocationFix's tagId slot. Accuracy becomes a string
                // by concatenation, e.g. 12.5f → "12.5".
                LocationFix locationFix = new LocationFix(lat, lng, timestamp, lastLocation.getAccuracy()+"", lastLocation.getProvider(), speedInKmPH);
                Intent intent = new Intent("LocationData");
                intent.putExtra("Data", locationFix);
                // LocalBroadcastManager delivers only to receivers in this process that are
                // registered for action "LocationData"; the fix is under extra "Data".
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }


    public void requestUpdates() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Nothing can be requested without fine or coarse location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat
                .checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Returns silently with no listener registered. Below API 23 the permission check is
            // skipped entirely.
            return;

        } else {

            if (isNetworkEnabled) {
                // The network provider is registered and its last known location handled first. A
                // GPS last-known fix less than 60 s newer than that is then thrown away by the
                // shared throttle.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minTime,
                        0.0f,
                        this);
                if (locationManager != null) {
                    Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastLocation != null) {
                        handleLocation(lastLocation);
                    }
                }
            }

            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minTime,
                        0.0f,
                        this);
                if (locationManager != null) {
                    Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastLocation != null) {
                        this.handleLocation(lastLocation);
                    }
                }
            }
        }
    }


    /**
     * Removes this listener from every provider it was registered with; a later requestUpdates
     * registers again.
     */
    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location lastLocation) {
        this.handleLocation(lastLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

}
