/*
 * Flutter plugin using the v1 Registrar that links Dart calls to Android services and system
 * checks. registerWith builds the instance and stores the context, the activity and a Play
 * AppUpdateManager in static fields. It also sets this one handler on four method channels and
 * adds the permission-result and activity-result listeners. onMethodCall dispatches by method
 * name. It can restart or stop BleService and LocationService, report Bluetooth, location, Android
 * version and BLE permission state, and forward a tag-connect request as a local broadcast. It can
 * also echo events back to Dart. checkAppVersion starts a Play in-app immediate update. A non-OK
 * result for that request is pushed to Dart as "updateCancelled". Calls using the statics work
 * only after registerWith has run.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cyvitix.ble_plugin.BleService;
import com.cyvitix.ble_plugin.BleUtils;
import com.cyvitix.ble_plugin.LocationService;

import java.util.ArrayList;
import java.util.Map;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TrackerPlugin implements MethodChannel.MethodCallHandler, ActivityResultListener{

  private Registrar registrarRef;
  private Handler handler;
  /**
   * Each channel sends incoming calls to onMethodCall. eventChannel and bleChannel are also used
   * to push calls to Dart.
   */
  final MethodChannel eventChannel, bleChannel, beepChannel;
  /**
   * These statics are overwritten on every registerWith, so the last registration wins for all
   * instances.
   */
  public static Registrar registrar;
  public static TrackerPlugin instance;
  private static Context appContext;
  private static Activity activity;
  private static AppUpdateManager appUpdateManager;

  public TrackerPlugin(Registrar registrar) {
    this.registrarRef = registrar;
    this.handler = new Handler(Looper.getMainLooper());
    this.eventChannel = new MethodChannel(registrar.messenger(), "event_channel");
    this.eventChannel.setMethodCallHandler(this);
    this.bleChannel = new MethodChannel(registrar.messenger(), "ble_channel");
    this.bleChannel.setMethodCallHandler(this);
    this.beepChannel = new MethodChannel(registrar.messenger(), "beep_channel");
    this.beepChannel.setMethodCallHandler(this);
  }

  /**
   * Asynchronous: the method returns at once, and only the success listener acts once the update
   * info arrives.
   */
  private void checkForAppUpdate() {
    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
      @Override
      public void onSuccess(AppUpdateInfo appUpdateInfo) {
        Log.d("appVersionCheck", appUpdateInfo.packageName()+" "+appUpdateInfo.availableVersionCode()+
            " "+appUpdateInfo.updateAvailability());
        // An available update and one already in progress both start the same immediate flow;
        // an available one must also allow the immediate type.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
          try {
            // Request code 1001 must match the check in onActivityResult for a cancelled update to
            // reach Dart.
            appUpdateManager.startUpdateFlowForResult(
                // The info returned by getAppUpdateInfo().
                appUpdateInfo,
                // Immediate update type.
                AppUpdateType.IMMEDIATE,
                // The current activity making the update request.
                activity,
                // Request code checked later in onActivityResult.
                1001);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
          try {
            // Resumes the immediate flow for an update already under way without checking
            // isUpdateTypeAllowed.
            appUpdateManager.startUpdateFlowForResult(
                // The info returned by getAppUpdateInfo().
                appUpdateInfo,
                // Immediate update type.
                AppUpdateType.IMMEDIATE,
                // The current activity making the update request.
                activity,
                // Request code checked later in onActivityResult.
                1001);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else {
          // Do nothing. No update available or allowed.
        }
      }
    });
  }

  /**
   * Handles only request code 90. Returning false for other codes leaves them to other listeners.
   */
  private static RequestPermissionsResultListener permissionResultListener = new RequestPermissionsResultListener() {
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if(requestCode == 90){
        System.out.println("onRequestPermissionResult");
        boolean granted = true;
        for (int i = 0; i < grantResults.length; i++) {
          // granted becomes the AND of all results and stays false once any entry is denied. For
          // example, [GRANTED, DENIED, GRANTED] gives false, while an empty array leaves it true.
          if(granted  && grantResults[i] == PackageManager.PERMISSION_GRANTED){
            granted = true;
          }
          else {
            granted = false;
          }
          // The rationale flag is only printed and does not change the outcome; it uses the static
          // activity set in registerWith.
          boolean showReason = ActivityCompat.shouldShowRequestPermissionRationale(activity,permissions[i]);
          System.out.println("shouldShowRequestPermissionRationale "+showReason);
        }
        System.out.println(granted ? "PERMISSION_GRANTED" : "PERMISSION_NOT_GRANTED");
        // Returns true whether or not permission was granted, which marks code 90 as consumed.
        return true;
      }
      return false;
    }
  };


  public static Registrar getRegistrar(){ return registrar; }
  public static void registerWith(Registrar registrar) {
    // The constructor already registers event_channel, ble_channel and beep_channel; tagbox_plugin
    // is added next with the same handler.
    TrackerPlugin trackerPlugin = new TrackerPlugin(registrar);
    appContext = registrar.context();
    activity = registrar.activity();
    TrackerPlugin.instance = trackerPlugin;
    TrackerPlugin.registrar = registrar;
    MethodChannel channel = new MethodChannel(registrar.messenger(), "tagbox_plugin");
    channel.setMethodCallHandler(trackerPlugin);
    // Created after appContext is assigned; checkForAppUpdate dereferences it, so checkAppVersion
    // before registerWith would throw.
    appUpdateManager = AppUpdateManagerFactory.create(appContext);
    registrar.addRequestPermissionsResultListener(permissionResultListener);
    registrar.addActivityResultListener(trackerPlugin);
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result other than RESULT_OK for request 1001, including the user backing out, is
    // reported. Returning false leaves the result to other listeners too.
    if (requestCode == 1001 && resultCode != Activity.RESULT_OK) {
      bleChannel.invokeMethod("updateCancelled", "true");
    }
    return false;
  }

  /**
   * Each method gets one reply on result; an unknown method gets notImplemented.
   */
  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {


    // Replies, for example, "Android 13" from the device's release string.
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    }
    else if (call.method.equals("checkAppVersion")) {
      checkForAppUpdate();
      // Replies at once with null; the update check continues asynchronously and gives no answer
      // on this call.
      result.success(null);
    }
    else if(call.method.equals("startScan")){
      Intent intent = new Intent(registrarRef.activeContext(), BleService.class);
      // Stops a running BleService first, so the fresh start below receives the new whitelist
      // extra.
      registrarRef.activeContext().stopService(intent);
      Object whitelistArgs = call.arguments;
      if(whitelistArgs != null){
        // Unchecked cast: arguments must be a list of strings or a ClassCastException is thrown.
        // Null arguments start the scan with no whitelist extra.
        ArrayList<String> whitelistTags = (ArrayList<String>)whitelistArgs;
        intent.putStringArrayListExtra("whitelist", whitelistTags);
        Log.d("whitelistArgs", whitelistTags.size()+" ");
      }
      // From Android O, a background start must use startForegroundService, and the service must
      // then promote itself to the foreground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        registrarRef.activeContext().startForegroundService(intent);
      } else {
        registrarRef.activeContext().startService(intent);
      }
      result.success("started_BLE_scan");
    }
    else if(call.method.equals("startLocation")){
      Intent intent = new Intent(registrarRef.activeContext(), LocationService.class);
      registrarRef.activeContext().stopService(intent);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        registrarRef.activeContext().startForegroundService(intent);
      } else {
        registrarRef.activeContext().startService(intent);
      }
      result.success("started Location");
    }
    else if(call.method.equals("stopScan")){
      // stopService is attempted only when BleUtils reports the service running; the reply is null
      // either way.
      if (BleUtils.isServiceRunning(appContext, BleService.class)) {
        Intent intent = new Intent(appContext, BleService.class);
        appContext.stopService(intent);
        Log.d("initiatingStopScan", "forceStoppingService");
      }
      result.success(null);
    }
    else if(call.method.equals("stopLocation")){
      Intent intent = new Intent(registrarRef.activeContext(), LocationService.class);
      registrarRef.activeContext().stopService(intent);
      result.success(null);
    }
    else if(call.method.equals("checkBluetooth")){
      BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
      Boolean isBTEnabled = true;
      // A null adapter means the device has no Bluetooth, which is reported the same as Bluetooth
      // being off.
      if (mBTAdapter == null || !mBTAdapter.isEnabled()) {
        isBTEnabled = false;
      }
      result.success(isBTEnabled);
    }
    else if(call.method.equals("checkLocation")){
      LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
      boolean gps_enabled = false;
      boolean network_enabled = false;
      // A provider query that throws is treated as disabled. The reply is true if either GPS or
      // network is on.
      try {
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch(Exception ex) {}
      try {
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      } catch(Exception ex) {}
      if(!gps_enabled && !network_enabled) {
        result.success(false);
      }
      else {
        result.success(true);
      }
    }
    else if(call.method.equals("checkAndroidVersion")){
      int sdk = android.os.Build.VERSION.SDK_INT;
      Log.d("AndroidVersionPlugin", sdk+" ");
      // Replies false on Android 10 (API 29) and later and true below it.
      if(sdk >= android.os.Build.VERSION_CODES.Q){
        result.success(false);
      }else{
        result.success(true);
      }
    }
    else if(call.method.equals("requestBlePermission")){
      // Replies null straight away; the permission outcome arrives later in
      // permissionResultListener, not on this call.
      BleUtils.requestBlePermissions(appContext, activity);
      result.success(null);
    }
    else if(call.method.equals("checkBlePermission")){
      System.out.println("CheckBlePermission "+ BleUtils.hasBlePermissions(appContext));
      result.success(BleUtils.hasBlePermissions(appContext));
    }
    else if(call.method.equals("logged_in_native")){
      Log.d("event_channel", "logged_in");
      // Echoes "logged_in" to Dart on both eventChannel and bleChannel before replying to the
      // caller.
      eventChannel.invokeMethod("logged_in", "success");
      bleChannel.invokeMethod("logged_in", "success");
      result.success(null);
    }
    else if(call.method.equals("CONNECT_TO_THIS_TAG")){
      Object arguments  = call.arguments;
      if(arguments != null){
        // Unchecked cast to a map. recKeyToStartSyncFrom must be present and an Integer, since it
        // is unboxed to int, while macID and endTime may be null.
        Map<String, Object > mp = (Map<String, Object>) arguments;
        Intent bc = new Intent("toConnectTag");
        bc.putExtra("macId_to_connect", (String) mp.get("macID"));
        bc.putExtra("recKeyToStartSyncFrom", (int) mp.get("recKeyToStartSyncFrom"));
        bc.putExtra("endTime", (String) mp.get("endTime"));
        // In-process broadcast with action "toConnectTag"; only receivers registered with
        // LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(bc);
        Log.d("CONNECT_TO_THIS_TAG", mp.get("macID")+" "+mp.get("recKeyToStartSyncFrom"));
      }
      result.success(null);
    }
    else if(call.method.equals("test_scan_state")){
      Log.d("test_scan_state", "started");
      eventChannel.invokeMethod("test_scan_state", "success");
      bleChannel.invokeMethod("test_scan_state", "success");
      result.success(null);
    }
    else {
      // Any name not matched above is reported to Dart as not implemented.
      result.notImplemented();
    }
  }
}
