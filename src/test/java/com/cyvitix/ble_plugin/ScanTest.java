/*
 * Tests the scanning path. Adverts from a whitelisted tag become scan_data on ble_channel, and
 * records without service data are dropped. Adapter and location provider changes are reported,
 * and stopScan stops BleService only while it runs. Each test starts a scan that whitelists one
 * lower-case address.
 */
package com.cyvitix.ble_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;

import app.ble.TagRecord;

import com.cyvitix.single_pager.DartSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  private DartSide dart;

  @Before
  public void startScanning() {
    dart = new DartSide();
    // The whitelist entry is lower case while the tag address is upper case; PluginRegistry
    // compares them ignoring case.
    dart.startScan(new ArrayList<>(Arrays.asList("aa:bb:cc:dd:ee:01")));
  }

  @After
  public void stop() {
    dart.close();
  }

  @Test
  public void whitelistedAdvertGivesOneScanData() {
    List<TagRecord> records = dart.extrasOfLocalBroadcasts("MtagAdv", "MtagSensorExtra");
    byte[] advert = SimulatedTag.advert(0xa8, 500, 7000);
    new SimulatedTag("AA:BB:CC:DD:EE:01").advertise(advert);
    // The same advert comes from an address not on the whitelist, and it must yield nothing.
    new SimulatedTag("AA:BB:CC:DD:EE:02").advertise(advert);

    assertEquals(1, dart.argumentsOf("ble_channel", "scan_data").size());
    Map<?, ?> data = (Map<?, ?>) dart.argumentsOf("ble_channel", "scan_data").get(0);
    assertEquals("AA:BB:CC:DD:EE:01", data.get("device_Id"));
    // The advert's 16-bit UUID bytes a8 00 are reported in hex, in record order.
    assertEquals("A800", data.get("uuid"));
    // The data is the advert from index 7, just after the UUID bytes, to its end.
    assertEquals(BleUtils.bytesToHex(Arrays.copyOfRange(advert, 7, 31)), data.get("data"));
    assertEquals(SimulatedTag.RSSI, data.get("rssi"));
    // The timestamp in milliseconds is within 5 s of now.
    assertEquals(System.currentTimeMillis(), (long) data.get("timestamp"), 5000);
    // No location fix has been delivered, so there is no lat key.
    assertTrue(!data.containsKey("lat"));
    assertEquals(0, records.get(0).describeContents());   // so its intent claims no file descriptors
  }

  @Test
  public void recordTooShortForServiceUuidGivesNothing() {
    SimulatedTag tag = new SimulatedTag("AA:BB:CC:DD:EE:01");
    // Flags only, then a zero length byte: no service data, so there is no UUID to report.
    tag.advertise(new byte[] {2, 1, 6, 0});
    assertEquals(Collections.emptyList(), dart.argumentsOf("ble_channel", "scan_data"));
    // A well-formed advert from the same tag afterwards still gives exactly one scan_data.
    tag.advertise(SimulatedTag.advert(0xac, 1, 1));
    assertEquals(1, dart.argumentsOf("ble_channel", "scan_data").size());
  }

  @Test
  public void adapterAndLocationProviderChangesAreReported() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    DartSide.idle();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    DartSide.idle();
    // Off then on is reported as false then true, in broadcast order.
    assertEquals(Arrays.asList(false, true), dart.argumentsOf("ble_channel", "bluetoothStatus"));

    LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    DartSide.idle();
    // With GPS off, the first locationStatus reported is false.
    assertEquals(false, dart.argumentsOf("ble_channel", "locationStatus").get(0));
  }

  @Test
  public void stopScanStopsTheServiceWhenItRuns() {
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(RuntimeEnvironment.getApplication(), BleService.class);
    ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
    // Clears earlier stops, so each take shows only what one stopScan caused.
    dart.takeStoppedServices();
    dart.call("stopScan", null);
    // While ActivityManager lists no running BleService, stopScan stops nothing.
    assertEquals(Collections.emptyList(), dart.takeStoppedServices());
    shadowOf(manager).setServices(Collections.singletonList(running));
    dart.call("stopScan", null);
    assertEquals(Collections.singletonList("BleService"), dart.takeStoppedServices());
  }
}
