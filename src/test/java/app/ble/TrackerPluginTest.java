/*
 * Tests the plugin's answers to method calls made from the Dart side. It covers the platform
 * version, the Bluetooth, location, Android version and BLE permission checks, the permission
 * request, status events on the event and BLE channels, and the result of the in-app update flow.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Build;

import com.cyvitix.single_pager.DartSide;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackerPluginTest {
  /**
   * Names of the Bluetooth runtime permissions that are checked and requested below.
   */
  private static final String SCAN = "android.permission.BLUETOOTH_SCAN";
  private static final String ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";
  private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";

  private final DartSide dart = new DartSide();

  @Test
  public void appStartsAndAnswersPlatformVersion() {
    // The version answer is "Android " followed by the release string of the running build.
    assertEquals("Android " + Build.VERSION.RELEASE, dart.call("getPlatformVersion", null));
  }

  @Test
  public void checksAnswerTheAdapterProvidersVersionAndPermissions() {
    // checkBluetooth follows the enabled state of the default adapter.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    assertEquals(true, dart.call("checkBluetooth", null));
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertEquals(false, dart.call("checkBluetooth", null));

    LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals(false, dart.call("checkLocation", null));
    // Either provider being on is enough: the network provider alone gives true.
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    assertEquals(true, dart.call("checkLocation", null));

    // Under this test's default Robolectric SDK the version check answers false.
    assertEquals(false, dart.call("checkAndroidVersion", null));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN, ADVERTISE);
    // Scan and advertise granted give true even without connect, and denying advertise then gives
    // false.
    assertEquals(true, dart.call("checkBlePermission", null));
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ADVERTISE);
    assertEquals(false, dart.call("checkBlePermission", null));
  }

  @Test
  public void requestBlePermissionAsksForTheMissingOnesWithCode90() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN, ADVERTISE, CONNECT);
    dart.call("requestBlePermission", null);
    // With all three permissions granted, no request is made.
    assertNull(shadowOf(dart.activity).getLastRequestedPermission());

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(SCAN, ADVERTISE, CONNECT);
    dart.call("requestBlePermission", null);
    ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
    assertEquals(90, request.requestCode);
    // When all three are denied, all three are requested in this order with request code 90.
    assertArrayEquals(new String[] {SCAN, ADVERTISE, CONNECT}, request.requestedPermissions);
  }

  @Test
  public void loginAndScanStateGoToTheEventAndBleChannels() {
    dart.call("logged_in_native", null);
    dart.call("test_scan_state", null);
    for (String channel : Arrays.asList("event_channel", "ble_channel")) {
      // Both calls send "success" on each of the two channels, once under each method name.
      assertEquals(Arrays.asList("success"), dart.argumentsOf(channel, "logged_in"));
      assertEquals(Arrays.asList("success"), dart.argumentsOf(channel, "test_scan_state"));
    }
  }

  @Test
  public void everyCallIsAnsweredAndAnUnknownOneAsNotImplemented() {
    for (String method : Arrays.asList("stopScan", "stopLocation", "checkAppVersion", "requestBlePermission",
        "logged_in_native", "CONNECT_TO_THIS_TAG", "test_scan_state")) {
      // dart.call returns null for each of these, and the method name labels a failing assert.
      assertNull(method, dart.call(method, null));
    }
    // A method the plugin does not know is answered with notImplemented.
    assertEquals("notImplemented", dart.call("noSuchMethod", null));
  }

  @Test
  public void onlyAnUpdateFlowThatIsNotOkReportsCancelled() {
    // Starts the update flow before activity results are fed in.
    dart.call("checkAppVersion", null);
    shadowOf(dart.activity).callOnActivityResult(1001, Activity.RESULT_OK, null);
    // An OK result for request 1001, or a cancel under another code such as 1000, reports nothing.
    shadowOf(dart.activity).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
    assertEquals(Collections.emptyList(), dart.argumentsOf("ble_channel", "updateCancelled"));
    shadowOf(dart.activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
    // Only a result for 1001 that is not OK sends "true" to updateCancelled.
    assertEquals(Arrays.asList("true"), dart.argumentsOf("ble_channel", "updateCancelled"));
  }
}
