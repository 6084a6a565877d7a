/*
 * Tests that location fixes from LocationService reach the scan_data an advert produces, and that
 * location updates start and stop. Before each test GPS is turned off, the network provider on,
 * and a scan is started. The DartSide is closed after each test.
 */
package com.cyvitix.ble_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import app.ble.LocationFix;

import com.cyvitix.single_pager.DartSide;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  private final LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
  private final SimulatedTag tag = new SimulatedTag("AA:BB:CC:DD:EE:01");
  private DartSide dart;

  @Before
  public void startScanningWithNetworkProviderOn() {
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    dart = new DartSide();
    dart.startScan(null);
  }

  @After
  public void stop() {
    dart.close();
  }

  private ServiceController<LocationService> startLocation() {
    // The call must answer "started Location". The service it asked to start is then returned, so
    // a test can destroy it.
    assertEquals("started Location", dart.call("startLocation", null));
    return dart.startRequested(LocationService.class);
  }

  /** A network fix taken at time, then an advert: the scan_data that it gives. */
  private Map<?, ?> fixThenScanData(double latitude, long time) {
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(77.25);
    fix.setAccuracy(8);
    fix.setTime(time);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager).simulateLocation(fix);
    // The fix is delivered before the advert, so the scan_data built from the advert carries it.
    // The last scan_data is taken because earlier ones may exist.
    DartSide.idle();
    tag.advertise(SimulatedTag.advert(0xa8, 1, 1));
    List<Object> scanData = dart.argumentsOf("ble_channel", "scan_data");
    return (Map<?, ?>) scanData.get(scanData.size() - 1);
  }

  @Test
  public void fixReachesScanDataAndOneWithinAMinuteIsNotKept() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    startLocation();
    List<LocationFix> fixes = dart.extrasOfLocalBroadcasts("LocationData", "Data");
    long time = System.currentTimeMillis();
    Map<?, ?> data = fixThenScanData(12.5, time);
    assertEquals(0, fixes.get(0).describeContents());   // so its intent claims no file descriptors
    assertEquals(12.5, data.get("lat"));
    assertEquals(77.25, data.get("long"));
    assertEquals(8.0, data.get("accu"));
    // After 30 s, a fix stamped 30000 ms later with latitude 13.5 is not taken: scan_data still
    // reports 12.5.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    assertEquals(12.5, fixThenScanData(13.5, time + 30000).get("lat"));
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    // A fix 60000 ms after the first one replaces it, so the new latitude 14.5 appears.
    assertEquals(14.5, fixThenScanData(14.5, time + 60000).get("lat"));
  }

  @Test
  public void withoutPermissionNoUpdatesAreRequested() {
    startLocation();
    // Without a location permission granted, the tracker registers no listener with the
    // LocationManager.
    assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void stopLocationRemovesTheUpdates() {
    // Coarse permission alone is enough for one listener to be registered.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    ServiceController<LocationService> location = startLocation();
    assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
    // Drains the stops recorded so far, so the next take shows only what stopLocation caused.
    dart.takeStoppedServices();
    dart.call("stopLocation", null);
    assertEquals(Collections.singletonList("LocationService"), dart.takeStoppedServices());
    // Destroying the service calls stopUpdates, which removes the listener.
    location.destroy();
    assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
  }
}
