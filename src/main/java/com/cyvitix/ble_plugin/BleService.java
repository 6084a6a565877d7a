/*
 * Runs a foreground service that links BLE tag adverts and UART-style GATT links to a Flutter
 * method channel named "ble_channel". Local broadcasts with adverts, location fixes and connect
 * requests reach advReceiver. It records per-tag timing in tagStates and, when the advertising tag
 * matches the target set by "toConnectTag", connects through the bound NrfUartService. Link events
 * return as broadcasts to uartReceiver, which writes a starting record key once services are
 * found, decodes each data packet into a timestamped reading for "sync_data", and keeps
 * pendingRecordKey so a retry resumes where it stopped. syncInProgress, two timeout tasks and a
 * packet watchdog decide when a link is given up, and onCreate must run first because it builds
 * every map, handler, channel and receiver the other paths use.
 */
package com.cyvitix.ble_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.ble.TrackerPlugin;
import app.ble.ExtendedSensorReading;
import app.ble.LocationFix;
import app.ble.ParsedValues;
import app.ble.SensorReading;
import app.ble.SensorDataParser;
import app.ble.TagRecord;
import app.ble.UartGatt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.common.primitives.Bytes;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleService extends Service implements PluginRegistry.ScanListener {
    /**
     * Its looper backs syncHandler and packetTimeoutHandler, so the packet watchdog and the
     * close-after-end posts run off the main thread.
     */
    HandlerThread serviceStartThread;
    private MethodChannel channel;
    private HashMap <String, Date> tagLastSeen;
    private Handler syncHandler;
    /**
     * Bound to the main looper and carries connectTimeoutTask and syncTimeoutTask, so
     * removeCallbacks on this handler is how either timeout is cancelled.
     */
    private Handler timeoutHandler;
    private Handler packetTimeoutHandler;
    private Handler postStartHandler;
    private Handler mainHandler;
    /**
     * Overwritten by every advert and every UART broadcast, so it holds the device most recently
     * heard from, which need not be the one being synced.
     */
    private String currentDeviceId;
    /**
     * Set by each data packet and cleared by each watchdog tick; a tick that finds it still false
     * treats the link as stalled.
     */
    private boolean packetReceived = false;
    /**
     * True from the first data packet until the next disconnect; it decides whether a disconnect
     * or a stall reports progress for upload and tells Flutter to store synced data.
     */
    private boolean syncing = false;
    /**
     * Per-MAC state: count holds the tag kind (4 or 8), value the advert's sync key, startTime and
     * duration the advert's reference time and tick pair, minValue the key to resume from and
     * endTime the last decoded timestamp.
     */
    private HashMap<String, ParsedValues> tagStates;
    /**
     * Replaced by the "whitelist" extra in onStartCommand and handed to the PluginRegistry on
     * every start request.
     */
    private ArrayList<String> whitelist = new ArrayList<>();
    private boolean  connectedToTag = false;
    /**
     * lastAdvTime is set when an advert starts a connect, lastConnectTime on GATT connect and
     * lastServicesTime on service discovery; advReceiver compares the three to find a connect or
     * discovery that has stalled.
     */
    private long lastAdvTime = System.currentTimeMillis();
    private long lastConnectTime = System.currentTimeMillis();
    private long lastServicesTime = System.currentTimeMillis();
    private long lastPacketTime = System.currentTimeMillis();
    private boolean scanActive = false;
    private PluginRegistry whitelistManager;
    /**
     * Set to 20 on GATT connect and 21 on disconnect, so it starts at 21 for the initial
     * disconnected state.
     */
    private int connectionState = 21;
    private NrfUartService uartService = null;
    private String logTag = "GatewayService";
    /**
     * Maps each MAC to the advert's getStartTime() value cast to int, written on every advert.
     */
    private HashMap<String, Integer> tagRecordCounts;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Claimed with compareAndSet when an advert starts a connect so only one connect runs at a
     * time; cleared by disconnect, end of data, the watchdog, both timeouts and the stale-sync
     * checks.
     */
    private AtomicBoolean syncInProgress;
    /**
     * Delay between a "toConnectTag" request and connectTimeoutTask firing if the tag has not been
     * heard or connected by then.
     */
    private long connectTimeoutMs = 60000L;  // timeout ms
    /**
     * A zero latitude or longitude means no fix yet and keeps location off scan results;
     * locationTimeSec starts at creation time so the freshness check has a value before the first
     * fix.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private long locationTimeSec = (System.currentTimeMillis()) / 1000;
    private double locationAccuracy = 50000;
    /**
     * Hex of the last handled packet plus its device, logged by the watchdog when no packet
     * arrives in an interval.
     */
    private String lastPacketInfo;
    /**
     * MAC requested by "toConnectTag"; an empty value matches no advert, which is why end of data
     * clears it to stop further reconnects.
     */
    private String targetTagId = "";
    /**
     * Before the first data packet of a request it is an offset back from the newest key; after a
     * disconnect it holds the absolute key to resume from.
     */
    private int startRecordKey = 0;
    /**
     * Computed on service discovery, sent plus one as the first write, and reported to Flutter as
     * recordKeyStartedFrom for 00a8 tags.
     */
    private int syncStartKey = 0;
    /**
     * One below the key of the last received record; on disconnect it moves into startRecordKey,
     * and 0 means nothing to resume.
     */
    private int pendingRecordKey = 0;
    /**
     * Newest record count from the advert that started the connect; service discovery subtracts
     * the start offset from it, and disconnect resets it to 0.
     */
    private int tagRecordTotal = 0;
    private String pendingTagId = "";
    /**
     * End-time string of the request, compared with each record's timestamp through
     * BleUtils.minutesBetween to set rangeDataSynced.
     */
    private String endTimeFilter = "";
    /**
     * Counts connects since the last request; at 4 or more a disconnect with no data flowing
     * reports "Tag Disconnected" instead of a retry.
     */
    private int connectAttempts = 0;

    /**
     * rangeDataSynced picks the status syncTimeoutTask reports, syncStarted switches how
     * startRecordKey is read, and dataEndReached keeps a disconnect from announcing a retry.
     */
    private boolean rangeDataSynced = false, syncStarted = false, dataEndReached = false,connectFailed = false;
    /**
     * Written only by the 00a8 decoder: baseDelta keeps the first advert-minus-packet tick
     * difference once baseKeySet is set, recordGap the latest absolute difference.
     */
    private float baseDelta = 0, recordGap = 0;
    private boolean baseKeySet = false;
    private HandlerThread postStartThread;

    /**
     * Replaces any existing entry, so each advert resets that tag's resume key (minValue) to 0 and
     * drops the timing from the previous advert.
     */
    private void createTagState(String tagId){
        ParsedValues state = new ParsedValues();
        state.startTime = null;
        state.duration = null;
        state.minValue = state.maxValue = 0;
        tagStates.put(tagId,state);
    }
    /**
     * Posting with no delay to the main looper lets the watchdog, which runs on
     * serviceStartThread, reach the channel from the main thread; it only reports status, and the
     * next matching advert makes the actual reconnect.
     */
    private void retryConnection(){
        Handler connectHandler = new Handler(Looper.getMainLooper());
        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(syncing)
                    channel.invokeMethod("tagDisconnected","insertSyncDataDb");
                channel.invokeMethod("tagStatus","Retrying Connection");
            }
        },0);
    }
    /**
     * Lists the five UART actions that uartReceiver branches on; an action left out here never
     * reaches it.
     */
    private static IntentFilter createUartFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * Registered through LocalBroadcastManager, so adverts, location fixes and connect requests
     * must be sent locally within this process.
     */
    private void registerAdvReceiver() {
        IntentFilter intentFilter = new IntentFilter("MtagAdv");
        intentFilter.addAction("MtagAdv");
        intentFilter.addAction("MXLtagAdv");
        intentFilter.addAction("LocationData");
        intentFilter.addAction("toConnectTag");
        LocalBroadcastManager.getInstance(this).registerReceiver(advReceiver,intentFilter);
    }

    /**
     * BIND_AUTO_CREATE creates NrfUartService if needed, but uartService stays null until
     * onServiceConnected, so an advert that arrives earlier does not start a connect.
     */
    private void bindUartService(){
        // bind the ble uart service here
        final Intent gattServiceIntent = new Intent(this, NrfUartService.class);
        bindService(gattServiceIntent, uartConnection, BIND_AUTO_CREATE);
        // register the ble uart service receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(uartReceiver, createUartFilter());
    }

    /**
     * Packet watchdog, run every 5 s on serviceStartThread. If a packet arrived in the last
     * interval, the flag is cleared, the check is re-armed and the sync timeout is cancelled. If
     * none arrived, the tag is disconnected and the chain is not re-armed; instead the 120 s
     * syncTimeoutTask is armed. A new link's chain replaces any earlier one, so only one runs.
     */
    private void schedulePacketTimeout(final String deviceId){
        try {
            this.packetTimeoutHandler.removeCallbacksAndMessages(null);
            this.packetTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(uartService !=null){
                        if (packetReceived) {
                            packetReceived = false;
                            packetTimeoutHandler.postDelayed(this, 5000);
                            timeoutHandler.removeCallbacks(syncTimeoutTask);
                        } else {
                            Log.d("BluetoothPacket","packet not received: "+lastPacketInfo);
                            if (uartService !=null){
                                uartService.disconnect(deviceId);
                            }
                            // The sync flag is cleared only when the stalled device is still the
                            // latest one heard, because any other broadcast has already
                            // overwritten currentDeviceId.
                            if (currentDeviceId != null && currentDeviceId.equals(deviceId)) {
                                Log.d("BluetoothPacket","setting flag false for"+ deviceId);
                                syncInProgress.set(false);
                            }
                            if (syncing) {
                                retryConnection();
                                // Progress is reported only once a resume key (minValue) and last
                                // record time (endTime) exist, so the Flutter side can record how
                                // far the upload got, with tagUploadFlag 1.
                                if(tagStates.get(deviceId).type != null && tagStates.get(deviceId).minValue!= null &&tagStates.get(deviceId).endTime != null){
                                    Log.d("BluetoothDbGS",tagStates.get(deviceId).type+" "+tagStates.get(deviceId).minValue);
                                    final HashMap<String, Object> result = new HashMap<>();
                                    result.put("deviceId", tagStates.get(deviceId).type);
                                    result.put("recordKey", tagStates.get(deviceId).minValue);
                                    result.put("unixTimestamp", tagStates.get(deviceId).endTime);
                                    result.put("tagUploadFlag",1);
                                    Log.d("taglog9","start");
                                    // This tick runs on serviceStartThread, so the channel call is
                                    // handed to the main looper.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Send the upload data to the channel
                                            channel.invokeMethod("updateTaglogData", result);
                                        }
                                    });

                                }

                            }
                            // After a stall the sync gets 120 s more: a later tick that sees
                            // packets, or a new GATT connect, cancels syncTimeoutTask before it
                            // reports and closes the target.
                            timeoutHandler.postDelayed(syncTimeoutTask, 120000);
                        }
                    }
                }
            }, 5000);
        }catch (Exception ex){
            Log.d(logTag, ex.toString());
        }
    }

    /**
     * Called by the PluginRegistry built with this as its listener, and posted to the main looper
     * before the channel call. Location is added only when both coordinates are non-zero and the
     * fix is under 300 s old: a fix stored at 1000 s is sent with a scan at 1250 s (250 s old) but
     * not with one at 1300 s.
     */
    @Override
    public void onScanData(String uuid, String deviceId, String decrypted,long expectedTimeStamp,int rssi) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Object> result = new HashMap<>();
                result.put("device_Id", deviceId);
                result.put("uuid", uuid);
                result.put("data", decrypted);
                result.put("timestamp", expectedTimeStamp);
                result.put("rssi", rssi);
                if(longitude != 0 && latitude !=0)
                    if((System.currentTimeMillis() / 1000) - locationTimeSec < 300){
                        result.put("lat", latitude);
                        result.put("long", longitude);
                        result.put("accu", locationAccuracy);
                    }
                // Send the data to the channel
                channel.invokeMethod("scan_data", result);
            }
        });
    }

    /**
     * Empty binder returned by onBind, so a bound client gets a connection but no handle on the
     * service.
     */
    public class LocalBinder extends Binder {

    }
    private final IBinder binder = new LocalBinder();

    /**
     * The binder is cast to NrfUartService.LocalBinder, so this connection must be bound only to
     * that service; if initialize() fails the whole service stops itself.
     */
    private ServiceConnection uartConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The Service is connected with UART Service

            uartService = ((NrfUartService.LocalBinder) rawBinder).getService();
            if (!uartService.initialize()) {
                Log.e(logTag, "Unable to initialize Bluetooth");
                stopSelf();
            }

        }

        public void onServiceDisconnected(ComponentName classname) {
            // The Service is disconnected
            if (uartService !=null){
                Log.d("timeoutservicesDisc","onServiceDisconnected");
            }
            uartService.shutdown();
            uartService = null;
        }
    };

    /**
     * Reads the adapter's current state rather than the intent's extra; only ON and OFF reach
     * Flutter, and the turning states are only logged.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (bluetoothAdapter.getState() == bluetoothAdapter.STATE_OFF)
                {
                    Log.d("BluetoothAdapterState", "OFF");
                    channel.invokeMethod("bluetoothStatus",false);
                }
                if (bluetoothAdapter.getState() == bluetoothAdapter.STATE_ON)
                {
                    Log.d("BluetoothAdapter", "ON");
                    channel.invokeMethod("bluetoothStatus",true);
                }

                if (bluetoothAdapter.getState() == bluetoothAdapter.STATE_TURNING_OFF)
                    Log.d("BluetoothAdapter", "TURNING OFF");
                if (bluetoothAdapter.getState() == bluetoothAdapter.STATE_TURNING_ON)
                    Log.d("BluetoothAdapter", "TURNING ON");
            }
        }
    };

    /**
     * Only the GPS provider's enabled state is reported to Flutter; other providers changing do
     * not alter the value sent.
     */
    private BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    channel.invokeMethod("locationStatus",false);
                }else {
                    channel.invokeMethod("locationStatus",true);
                }
            }
        }
    };
    /**
     * Two switches run on the same action: the first handles adverts and location fixes, the
     * second connect requests. Any exception, such as a missing extra, is logged and dropped, so
     * one bad broadcast does not stop the service.
     */
    private BroadcastReceiver advReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "MtagAdv":
                        TagRecord tagSensor = intent.getParcelableExtra("MtagSensorExtra");
                        String deviceId = tagSensor.getMacAddress();
                        // The same advert value later becomes tagRecordTotal when this advert
                        // starts a connect.
                        tagRecordCounts.put(deviceId, (int) tagSensor.getStartTime());
                        // Three stale-sync checks, each disconnecting currentDeviceId (still the
                        // previous broadcast's device here) and freeing the flag. The first fires
                        // over 360 s after a connect was started. The second fires over 20 s after
                        // a connect start with no GATT connect or discovery since. The third fires
                        // over 20 s after a connect without service discovery. Example: connect
                        // started at 0 s, connected at 5 s, no discovery, advert at 26 s: the
                        // third check sees 21 s and disconnects.
                        if(syncInProgress.get() && (System.currentTimeMillis() - lastAdvTime) >360000){
                            if (uartService != null){
                                Log.d("timeoutMTAG","timeout_1");
                            }
                            uartService.disconnect(currentDeviceId);
                            syncInProgress.set(false);
                        }else   if(syncInProgress.get() && (System.currentTimeMillis() - lastAdvTime) >20000 && lastAdvTime > lastServicesTime && lastAdvTime >lastConnectTime){
                            if (uartService != null){
                                Log.d("timeoutMTAG","timeout_2");
                            }
                            uartService.disconnect(currentDeviceId);
                            syncInProgress.set(false);
                        }
                        else   if(syncInProgress.get() && lastServicesTime < lastConnectTime && lastAdvTime < lastConnectTime && (System.currentTimeMillis() - lastConnectTime) >20000 ){
                            if (uartService != null){
                                Log.d("timeoutMTAG","timeout_3");

                            }
                            uartService.disconnect(currentDeviceId);
                            syncInProgress.set(false);
                        }

                        currentDeviceId = deviceId;
                        createTagState(deviceId);

                        // uartReceiver picks a decoder by this count, 4 for "00a8" and 8 for
                        // "00ac"; any other UUID sets no count here.
                        if (tagSensor.getServiceUuid().equals("00a8")){
                            tagStates.get(deviceId).count= 4;
                        }else if (tagSensor.getServiceUuid().equals("00ac")){
                            tagStates.get(deviceId).count= 8;
                        }
                        tagStates.get(deviceId).type = deviceId;
                        // startTime and duration form the reference pair that turns packet ticks
                        // into record timestamps.
                        tagStates.get(deviceId).value = tagSensor.getSyncKey();
                        tagStates.get(deviceId).startTime = tagSensor.getLastSeenTime();
                        tagStates.get(deviceId).duration = tagSensor.getEndTime();
                        // compareAndSet makes the check and the claim one step, so a second advert
                        // cannot start a parallel connect; hearing the target also cancels the
                        // connect timeout.
                        if (targetTagId.equalsIgnoreCase(deviceId) && syncInProgress.compareAndSet(false,true) ){
                            timeoutHandler.removeCallbacks(connectTimeoutTask);
                            connectFailed = false;
                            // When no UartGatt exists for this MAC, or it has no GATT object, one
                            // is created first; both branches then take the same connect steps.
                            if(UartGatt.instances.get(deviceId) == null || UartGatt.instances.get(deviceId).getBluetoothGatt() == null){
                                new UartGatt(deviceId);
                                connectedToTag = true;
                                if (uartService != null){
                                    lastAdvTime = System .currentTimeMillis();
                                    channel.invokeMethod("tagStatus","Close By");
                                    // The battery level as the advert gives it.
                                    channel.invokeMethod("batteryLevel", tagSensor.getBatteryLevel());
                                    Log.d("initiatingCon_2","mTagConnect"+deviceId);
                                    // Newest record count that service discovery will subtract the
                                    // start offset from.
                                    tagRecordTotal = (int)tagSensor.getStartTime();
                                    // Counted before connecting so the disconnect handler can tell
                                    // when to stop announcing retries.
                                    connectAttempts++;
                                    uartService.connect(deviceId);
                                }
                            }else{
                                connectedToTag = true;
                                if (uartService != null){
                                    lastAdvTime = System .currentTimeMillis();
                                    channel.invokeMethod("tagStatus","Close By");
                                    channel.invokeMethod("batteryLevel", tagSensor.getBatteryLevel());
                                    Log.d("initiatingCon_1","mTagConnect"+deviceId);
                                    tagRecordTotal = (int)tagSensor.getStartTime();
                                    connectAttempts++;
                                    uartService.connect(deviceId);
                                }
                            }
                        }
                        break;
                    case "LocationData":
                        // Coordinates arrive as strings; a value that does not parse throws into
                        // the catch, leaving the fields parsed before it updated.
                        LocationFix locationFix = intent.getParcelableExtra("Data");
                        latitude = Double.parseDouble(locationFix.getLatitude());
                        longitude = Double.parseDouble(locationFix.getLongitude());
                        locationAccuracy = Double.parseDouble(locationFix.getAccuracy());
                        // Recorded in seconds for the 300 s freshness check in onScanData.
                        locationTimeSec = (System.currentTimeMillis()) / 1000;
                        break;
                    default:
                        break;
                }
                switch (intent.getAction()){
                    case "toConnectTag":

                            // A connect request sets the target, the start offset (default 0,
                            // meaning the newest record) and the end-time filter, and clears what
                            // an earlier sync left. It then arms the 60 s connect timeout and
                            // resets the target's state.
                            targetTagId = intent.getStringExtra("macId_to_connect");
                            startRecordKey = intent.getIntExtra("recKeyToStartSyncFrom",0);
                            endTimeFilter = intent.getStringExtra("endTime");
                            syncStarted = false;
                            rangeDataSynced = false;
                        connectAttempts = 0;
                        // The timer is cancelled by an advert from the target or by GATT connect;
                        // if neither comes in time, connectTimeoutTask closes the link and reports
                        // failure.
                        timeoutHandler.postDelayed(connectTimeoutTask,connectTimeoutMs);
                        // Makes an entry for the target before any advert arrives, so the
                        // disconnect path finds one.
                        createTagState(targetTagId);
                        Log.d("connectionInitiated",targetTagId);

                        break;
                    default:
                        break;
                }
            }catch (Exception ex){
                Log.d("message_exception",ex.toString());
                ex.printStackTrace();
            }
        }
    };

    /**
     * Each UART broadcast overwrites currentDeviceId with its "deviceId" extra first; the action
     * checks are separate ifs, and each broadcast matches only one.
     */
    private final BroadcastReceiver uartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String deviceId = intent.getStringExtra("deviceId");
            currentDeviceId = deviceId;
            // Both timeouts are cancelled because the link is up; the packet watchdog starts only
            // after service discovery.
            if ("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED".equals(action)) {
                connectionState = 20;
                lastConnectTime = System .currentTimeMillis();
                channel.invokeMethod("tagStatus","Tag Connected");
                timeoutHandler.removeCallbacks(connectTimeoutTask);
                timeoutHandler.removeCallbacks(syncTimeoutTask);
                connectFailed = false;
            }

            // Clears link state, reports the last resume point if data was flowing, then picks the
            // status; syncing is reset only at the end so the checks below still see it.
            if ("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED".equals(action)) {
                connectionState = 21;
                connectedToTag = false;
                syncInProgress.set(false);
                tagRecordTotal = 0;
                Integer status = intent.getIntExtra("status", 0);
                Log.d("BluetoothStatusDiscon", "" + status);
                if(uartService !=null){
                    uartService.disconnect(deviceId);
                }
                if(syncing) {
                    if (tagStates.get(deviceId)!= null && tagStates.get(deviceId).type != null && tagStates.get(deviceId).minValue!= null &&tagStates.get(deviceId).endTime != null){
                        Log.d("BluetoothDbGS",tagStates.get(deviceId).type+" "+tagStates.get(deviceId).minValue);
                        final HashMap<String, Object> result = new HashMap<>();
                        result.put("deviceId", tagStates.get(deviceId).type);
                        result.put("recordKey", tagStates.get(deviceId).minValue);
                        result.put("unixTimestamp", tagStates.get(deviceId).endTime);
                        result.put("tagUploadFlag",1);

                        // Send the upload data to the channel
                        channel.invokeMethod("updateTaglogData", result, new MethodChannel.Result() {
                            @Override
                            public void error(String errorCode, String errorMessage, Object errorDetails) {
                            }

                            @Override
                            public void success(Object result) {
                            }

                            @Override
                            public void notImplemented() {

                            }
                        });
                    }

                }

                // Tells Flutter to store what was synced over the link that just dropped.
                if(syncing){
                  channel.invokeMethod("tagDisconnected","insertSyncDataDb");
                }
                // With 4 or more attempts and no data flowing it gives up. Otherwise, unless the
                // end of data was reached, pendingRecordKey becomes the resume point: a last
                // record key of 300 leaves 299 pending, so the next discovery writes 300 as its
                // first key.
                if (connectAttempts >= 4  && !syncing) {
                    channel.invokeMethod("tagStatus","Tag Disconnected");
                }else  if(!dataEndReached) {

                    if (pendingRecordKey != 0) {
                        startRecordKey = pendingRecordKey;
                        pendingRecordKey = 0;
                    }
                    channel.invokeMethod("tagStatus","Retrying Connection");
                }
                syncing = false;

            }
            // Enables notifications, then writes the first key after BleUtils.runDelayed(1, ...);
            // sendReceiver is a one-element array so the inner class can assign to it.
            if ("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (uartService !=null){
                    uartService.enableNotifications();
                }
                lastServicesTime = System .currentTimeMillis();
                // Sending the initial message for sync
                Integer [] sendReceiver = {0};

                BleUtils.runDelayed(1, new BleUtils.DelayedAction() {
                    @Override
                    public void execute() {
                        try {
                            byte[] recordKeyFirst;

                            // Until this request's first data packet, startRecordKey is an offset
                            // back from the newest key the advert reported (500 - 20 = 480). Once
                            // syncStarted is set, startRecordKey already holds an absolute resume
                            // key, copied from pendingRecordKey on disconnect, and is used as it
                            // is.
                            if(syncStarted)
                                syncStartKey = startRecordKey;
                            else
                                syncStartKey = tagRecordTotal -startRecordKey;

                            sendReceiver[0] = syncStartKey;
                            Log.d("taglogRecDiscover",sendReceiver[0]+" " + tagRecordTotal + " ********************************");
                            // Only the low 16 bits are kept; 0 or 65535 sends 1, otherwise key
                            // plus one goes out as two bytes. With 500 records and offset 0 it
                            // sends 501; with 0 records and offset 20, -20 masks to 65516 and
                            // 65517 is sent.
                            Integer  finalrecordKey = (sendReceiver[0] & 0x0000FFFF);
                            if (finalrecordKey == null|| finalrecordKey == 0 || finalrecordKey == 65535) {
                                recordKeyFirst = BleUtils.shortToLeBytes(1);
                            }else {
                                recordKeyFirst = BleUtils.shortToLeBytes(finalrecordKey + 1);
                            }

                            uartService.write(recordKeyFirst, deviceId);
                            // The watchdog is armed only after the first write, so a link that
                            // never finds services is caught by the stale-sync checks in
                            // advReceiver instead.
                            schedulePacketTimeout(deviceId);
                            lastPacketInfo = "empty "+deviceId;
                        } catch (Exception ex) {
                            if (uartService != null) {
                                // Any failure while building or writing the first key closes the
                                // link for this device.
                                uartService.close(deviceId);
                            }
                        }
                    }
                });
            }
            // Incoming data messages from tags of type 00a8
            if ("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE".equals(action) && tagStates.get(deviceId)!= null && tagStates.get(deviceId).count == 4) {
                packetReceived = true;
                syncing = true;
                dataEndReached = false;
                try {
                    channel.invokeMethod("tagStatus","Syncing Data");
                    final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    System.out.println("txValue : ");
                    for (int i = 0; i < txValue.length; i++)
                        System.out.print(txValue[i] + " ");

                    String rawData = BleUtils.bytesToHex(txValue);
                    // Bytes.asList is a view backed by the array, so this reverses txValue in
                    // place; rawData keeps the original order while every index below reads the
                    // reversed array.
                    Collections.reverse(Bytes.asList(txValue));
                    Log.d("syncRawData", rawData);

                    // Twenty 0xFF bytes mark the end of the tag's data. The watchdog is cancelled,
                    // and the target and pending key are cleared so that neither an advert nor the
                    // disconnect path restarts the sync; syncInProgress is freed for the next
                    // request. The return skips recording progress.
                    if(rawData.contains("ffffffffffffffffffffffffffffffffffffffff")){
                        packetTimeoutHandler.removeCallbacksAndMessages(null);
                        syncInProgress.set(false);
                        dataEndReached = true;
                        Log.d("BluetoothPacket","data end reached");
                        targetTagId = "";
                        pendingRecordKey = 0;
                        channel.invokeMethod("tagStatus","All Data Synced");
                        syncHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(uartService !=null){
                                    uartService.close(deviceId);
                                }

                            }
                        });
                        return;
                    }
                    // An all-zero run is skipped without recording progress or resetting anything.
                    if(rawData.contains("0000000000000000000000000000000000000000"))
                        return;


                    lastPacketInfo = rawData+" "+deviceId;
                    // For a 20-byte packet, reversed indexes 16-19 are original bytes 3 to 0, so
                    // the tick count is the first four original bytes read little-endian, and the
                    // record key likewise comes from original bytes 4 and 5.
                    long newReceivedNDTs = Long.parseLong(BleUtils.bytesToHex(Arrays.copyOfRange(txValue, 16, 20)), 16);
                    int newReceivedNDTk = Integer.parseInt(BleUtils.bytesToHex(Arrays.copyOfRange(txValue, 14, 16)), 16);
                    long newNanTs;
                    int actualRecordLinkReceived = newReceivedNDTk;
                    // A record key of 0 is dropped without updating the resume point.
                    if(actualRecordLinkReceived == 0){
                        Log.d("recordKeyZero",""+actualRecordLinkReceived);
                        return;
                    }
                    String expectedTimeStamp = "";
                    String parsedTemp = "";
                    long receivedExpectedTS;
                    int j = 13;
                    int psCount =0 ;
                    // calculating expected time stamp
                    long packetTicks = newReceivedNDTs;
                    // Both branches give startTime plus (packet ticks minus advert ticks): an
                    // advert at 10000 ticks with startTime 50000 and a packet at 9400 ticks yields
                    // 49400, so ticks and startTime must share one unit.
                    long advertTicks = tagStates.get(deviceId).duration;
                    if(advertTicks - packetTicks > 0 ){
                        if(!baseKeySet){
                            baseDelta = advertTicks - packetTicks;
                            baseKeySet = true;
                        }
                        receivedExpectedTS  = tagStates.get(deviceId).startTime - (advertTicks-packetTicks);
                        recordGap = advertTicks-packetTicks;
                    }else if(advertTicks - packetTicks < 0 ){

                        if(!baseKeySet){
                            baseDelta = advertTicks - packetTicks;
                            baseKeySet = true;

                        }
                        recordGap = packetTicks-advertTicks;
                        receivedExpectedTS  = tagStates.get(deviceId).startTime + (packetTicks-advertTicks);
                    }
                    else{
                        receivedExpectedTS  = tagStates.get(deviceId).startTime;
                    }
                    newNanTs = receivedExpectedTS;
                    // Walks fields backwards from reversed index 13. Each header byte gives the
                    // kind in its high nibble and the length in its low one, so 0x16 is kind 1,
                    // length 6 (extended reading) and 0x75 is kind 7, length 5. A field is parsed
                    // only if it fits before index 0. At most four fields are read, and the last
                    // parsed one sets the temperature and timestamp sent.
                    do {
                        int header = Integer.parseInt(BleUtils.bytesToHex(new byte[]{txValue[j]}), 16);
                        int kind = header / 16;
                        int fieldLength = header-(kind*16);

                        SensorDataParser parser = new SensorDataParser(txValue,tagStates,deviceId);
                        switch (kind) {
                            case 1:
                                // extracting data from len Field
                                psCount = psCount + 1;
                                if (fieldLength == 6) {
                                    if(j-fieldLength+1>=0){
                                        ExtendedSensorReading result = parser.parseExtendedReading(j,newNanTs,newReceivedNDTk);
                                        parsedTemp = result.getTemperature();
                                        expectedTimeStamp = result.getTimestamp();
                                    }
                                }
                                break;
                            case 7:
                                // extracting data from len Field
                                psCount = psCount + 1;

                                if (fieldLength == 5) {
                                    if(j-fieldLength+1>=0){
                                        SensorReading result = parser.parseReading(j,newNanTs,newReceivedNDTk);
                                        parsedTemp = result.getTemperature();
                                        expectedTimeStamp = result.getTimestamp();
                                    }
                                }
                                break;
                            default:
                                psCount = psCount + 1;
                        }
                        j = j - fieldLength;



                    } while (j >= 0 && txValue[j] != 0 && psCount<=3);
                    // all fields validated
                    long timeLeft = BleUtils.minutesBetween(endTimeFilter,expectedTimeStamp);
                    if(timeLeft !=-1){
                        rangeDataSynced = true;
                    }
                    final HashMap<String, Object> result = new HashMap<>();
                    result.put("macID", deviceId);
                    result.put("NdTs", newNanTs);
                    result.put("NdTk", tagStates.get(deviceId).duration);
                    result.put("GwEp", tagStates.get(deviceId).startTime);
                    result.put("TgTp", "00a8");
                    result.put("NdRw",rawData);
                    result.put("temperature",parsedTemp);
                    result.put("recordKeySync", newReceivedNDTk);
                    result.put("recordKeyStartedFrom",syncStartKey);
                    result.put("timeStamp",expectedTimeStamp);
                    // From here a disconnect resumes from one below this key rather than from the
                    // request's offset.
                    pendingRecordKey = actualRecordLinkReceived - 1;
                    syncStarted = true;


                    // Send the data to the channel
                    channel.invokeMethod("sync_data", result, new MethodChannel.Result() {
                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                        }

                        @Override
                        public void success(Object result) {
                        }

                        @Override
                        public void notImplemented() {

                        }
                    });
                    // Stored after the send so the disconnect and watchdog paths can report this
                    // record as the upload point.
                    tagStates.get(deviceId).minValue = actualRecordLinkReceived-1;
                    tagStates.get(deviceId).endTime = newNanTs;
                } catch (Exception ex) {
                    Log.d(logTag, ex.toString());
                    ex.printStackTrace();
                }
            }
            // Incoming data messages from tags of type 00ac
            if ("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE".equals(action) && tagStates.get(deviceId)!= null && tagStates.get(deviceId).count == 8) {
                packetReceived = true;
                syncing = true;
                dataEndReached = false;
                try {
                    channel.invokeMethod("tagStatus", "Syncing Data");
                    final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

                    String rawData = BleUtils.bytesToHex(txValue);
                    Collections.reverse(Bytes.asList(txValue));

                    // Only packets longer than 20 hex characters are processed
                    if (rawData.length() > 20) {

                        int receivedNMarkerCount = (rawData.length()) / 2;
                        long newReceivedNDTs;
                        int newReceivedNDTk;
                        long newNanTs;
                        int finalRecordKey;


                        if(rawData.contains("ffffffffffffffffffffffffffffffffffffffff")){
                            packetTimeoutHandler.removeCallbacksAndMessages(null);
                            syncInProgress.set(false);
                            dataEndReached = true;
                            targetTagId = "";
                            pendingRecordKey = 0;
                            Log.d("BluetoothPacket","data end reached");
                            channel.invokeMethod("tagStatus","All Data Synced");
                            syncHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if(uartService !=null){
                                        uartService.close(deviceId);
                                    }
                                }
                            });
                            return;
                        }

                        lastPacketInfo = rawData+" "+deviceId;
                        // With n bytes, the last four reversed bytes are original bytes 3 to 0 and
                        // the two before them original bytes 5 and 4, giving the same
                        // little-endian tick and key layout as 00a8 for any packet length.
                        newReceivedNDTs = Long.parseLong(BleUtils.bytesToHex(Arrays.copyOfRange(txValue, receivedNMarkerCount - 4, receivedNMarkerCount)), 16);
                        newReceivedNDTk = Integer.parseInt(BleUtils.bytesToHex(Arrays.copyOfRange(txValue, receivedNMarkerCount - 6, receivedNMarkerCount - 4)), 16);

                        finalRecordKey = newReceivedNDTk;
                        if(finalRecordKey == 0){
                            Log.d("recordKeyZero",""+finalRecordKey);
                            return;
                        }
                        String expectedTimeStamp = "";
                        String parsedTemp = "";
                        long receivedExpectedTS;
                        // Parsing starts at reversed index n-7, which is original byte 6, the
                        // first byte after the key.
                        receivedNMarkerCount = receivedNMarkerCount - 7;
                        int j = receivedNMarkerCount;
                        int psCount = 0;

                        // calculating expected time stamp
                        if(tagStates.get(deviceId).duration - newReceivedNDTs> 0 ){
                            receivedExpectedTS  = tagStates.get(deviceId).startTime - (tagStates.get(deviceId).duration - newReceivedNDTs);
                        }else if(tagStates.get(deviceId).duration - newReceivedNDTs < 0 ){
                            receivedExpectedTS  = tagStates.get(deviceId).startTime + (newReceivedNDTs-tagStates.get(deviceId).duration);
                        }
                        else{
                            receivedExpectedTS  = tagStates.get(deviceId).startTime;
                        }
                        newNanTs = receivedExpectedTS;
                        // Unlike 00a8, the resume key and time are stored before decoding, so a
                        // record whose fields fail to parse still counts as progress.
                        tagStates.get(deviceId).minValue = finalRecordKey-1;
                        tagStates.get(deviceId).endTime = newNanTs;

                        // Each field has a separate length byte at j and kind byte at j-1, and
                        // both counts include the length byte: kind 1 needs length 7 and kind 7
                        // length 6. A zero length or unknown kind sets j to -1 and ends the walk;
                        // otherwise up to 101 fields are read while j stays at 1 or above.
                        do {
                            int len = Integer.parseInt(BleUtils.bytesToHex(new byte[]{txValue[j]}), 16);
                            int kind = Integer.parseInt(BleUtils.bytesToHex(new byte[]{txValue[j - 1]}), 16);
                            SensorDataParser parser = new SensorDataParser(txValue,tagStates,deviceId);
                            // extracting data from len Field

                            if (len == 0){

                                Log.d("zeroLength", len + " ");
                                j=-1;
                            }
                            switch (kind) {
                                case 1:
                                    psCount = psCount + 1;

                                    if (len == 7) {
                                        if(j-len+1 >=0){
                                            ExtendedSensorReading result = parser.parseExtendedReading(j-1,newNanTs,newReceivedNDTk);
                                            parsedTemp = result.getTemperature();
                                            expectedTimeStamp = result.getTimestamp();
                                        }
                                    }
                                    break;
                                case 7:
                                    // extracting data from len Field
                                    psCount = psCount + 1;
                                    if (len == 6) {

                                        if(j-len+1 >=0){
                                            SensorReading result = parser.parseReading(j-1, newNanTs, newReceivedNDTk);
                                            parsedTemp = result.getTemperature();
                                            expectedTimeStamp = result.getTimestamp();
                                        }
                                    }
                                    break;
                                default:
                                    // unknown field kind ends the parsing
                                    psCount = psCount + 1;
                                    j = -1;
                            }

                            j = j - len;

                        } while (j >= 1 && txValue[j] != 0 && psCount<=100);

                        // all fields validated

                        long timeLeft = BleUtils.minutesBetween(endTimeFilter,expectedTimeStamp);
                        if(timeLeft !=-1){
                            rangeDataSynced = true;
                        }
                        final HashMap<String, Object> result = new HashMap<>();
                        // The keys differ from the 00a8 map (NdId, parsedTemp, expectedTimeStamp,
                        // no recordKeyStartedFrom), so the Flutter side must read each tag kind by
                        // its own names.
                        result.put("NdId", deviceId);
                        result.put("NdTs", newNanTs);
                        result.put("NdTk", tagStates.get(deviceId).duration);
                        result.put("GwEp", tagStates.get(deviceId).startTime);
                        result.put("TgTp", "00ac");
                        result.put("NdRw",rawData);
                        result.put("parsedTemp",parsedTemp);
                        result.put("recordKeySync", finalRecordKey);
                        result.put("expectedTimeStamp",expectedTimeStamp);
                        pendingRecordKey = finalRecordKey-1;
                        syncStarted = true;

                        // Send the data to the channel
                        channel.invokeMethod("sync_data", result, new MethodChannel.Result() {
                            @Override
                            public void error(String errorCode, String errorMessage, Object errorDetails) {
                            }

                            @Override
                            public void success(Object result) {
                            }

                            @Override
                            public void notImplemented() {

                            }
                        });

                    }
                } catch (Exception ex) {
                    Log.d(logTag, ex.toString());
                    ex.printStackTrace();
                }
            }
                    // Only disconnects the link; the target and sync state are left for the
                    // disconnect broadcast to handle.
                    if ("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART".equals(action)) {
                        Log.d("BluetoothPacket", "Device doesn't support UART. Disconnecting");
                        if (uartService != null) {
                            uartService.disconnect(deviceId);
                        }
                    }


        }
    };

    /**
     * Fires connectTimeoutMs after a connect request unless cancelled; it reports failure and
     * closes the target only while the UART service is bound, but always frees the sync flag.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {

            try {
                Log.d("tagNotFound","disconnecting_Tag");
                if(uartService != null){
                    connectFailed = true;
                    Log.d("tagNotFound","callingDisconnect");
                    channel.invokeMethod("tagStatus","Failed to Connect to Tag");
                    uartService.close(targetTagId);
                }
                syncInProgress.set(false);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Armed by the watchdog after a stall, and reports "Selected Date Range Data Synced" instead
     * of failure when a record inside the requested end time was reached before the link was
     * closed.
     */
    private Runnable syncTimeoutTask = new Runnable() {
        @Override
        public void run() {

            try {
                Log.d("tagNotFound","disconnecting_Tag");
                if(uartService != null){
                    if(rangeDataSynced)
                        channel.invokeMethod("tagStatus","Selected Date Range Data Synced");
                    else
                        channel.invokeMethod("tagStatus","Failed to Connect to Tag");
                    connectFailed = true;
                    Log.d("tagNotFound","callingDisconnect");
                    uartService.close(targetTagId);
                }
                syncInProgress.set(false);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Goes to the foreground first, then builds threads, handlers, maps and receivers. The channel
     * exists only when the TrackerPlugin registrar is already set, so the plugin must register
     * before the service starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        postStartThread = new HandlerThread("PostStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        postStartThread.start();
        mainHandler = new Handler(Looper.getMainLooper());
        postStartHandler =
                new Handler(postStartThread.getLooper());
        Log.d("service", "Started");
        whitelistManager = new PluginRegistry(this);
        Log.d("whitelist", ""+whitelist.size());
        if (TrackerPlugin.getRegistrar() != null){
            channel = new MethodChannel(TrackerPlugin.getRegistrar().messenger(), "ble_channel");
        }else {
            Log.d("System", "exiting 2");
        }
        Log.d(logTag, "starting TaglinkService");
        syncInProgress = new AtomicBoolean(false);
        tagRecordCounts = new HashMap<>();
        serviceStartThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        serviceStartThread.start();
        postStartThread = new HandlerThread("PostStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        postStartThread.start();
        tagLastSeen = new HashMap<>();
        tagStates = new HashMap<>();
        syncHandler =
                new Handler(serviceStartThread.getLooper());
        packetTimeoutHandler =
                new Handler(serviceStartThread.getLooper());
        // On the main looper, so both timeout tasks run on the same thread as the broadcast
        // receivers whose state they change.
        timeoutHandler =  new Handler(Looper.getMainLooper());
        // Receivers are registered before the UART service binds; adverts in that window see a
        // null uartService and start no connect.
        registerAdvReceiver();
        bindUartService();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Bluetooth and location changes are system broadcasts, so these two use the context's
        // registerReceiver, not the local manager.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(locationStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Unbinds and shuts down the UART service, cancels both timeouts and quits the handler
     * threads; quitSafely lets messages already due run but drops delayed ones, so a pending
     * watchdog tick never fires.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        whitelistManager.stop();
        unbindService(uartConnection);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uartReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(advReceiver);
        } catch (Exception ex) {
            Log.e(logTag, ex.toString());
        }
        if(uartService != null){
            uartService.shutdown();
        }
        uartService = null;
        tagRecordTotal = 0;
        targetTagId = "";
        timeoutHandler.removeCallbacks(connectTimeoutTask);
        timeoutHandler.removeCallbacks(syncTimeoutTask);
        serviceStartThread.quitSafely();
        postStartHandler.getLooper().quitSafely();
        postStartThread.quitSafely();
        connectFailed = false;
        this.unregisterReceiver(bluetoothStateReceiver);
        this.unregisterReceiver(locationStateReceiver);
        Log.d("service", "destroyed");
    }

    /**
     * The whitelist is replaced only when the extra is present; otherwise the previous list is
     * sent again. START_NOT_STICKY means a killed service is not recreated without a new start
     * request.
     */
    @Override
    public int onStartCommand( final Intent intent, int flags, int startId) {
        if (intent.hasExtra("whitelist")) {
            whitelist = intent.getStringArrayListExtra("whitelist");
            Log.d("whitelistSt", ""+whitelist.size());
        }
        whitelistManager.setWhitelist(whitelist);
        return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    /**
     * The notification opens the app's launch activity. FLAG_IMMUTABLE is used from API 23, and
     * from API 26 a notification channel with no importance is created first. startForeground
     * needs a non-zero id, here 101.
     */
    public void startForegroundNotification() {
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            notificationIntent,
                            0);
        }


        Notification notification;
        // The id of the channel.
        String channelId = "com.taglink.notification";
        String channelName = "Taglink Service";
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            notification = new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setContentTitle(channelName + " ")
                    .setContentText("Running")
                    .setContentIntent(pendingIntent)
                    .build();
            Log.d("startingFore", "true");
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setAutoCancel(false);
            builder.setSmallIcon(0);
            builder.setContentTitle(channelName);
            builder.setContentText("Running");
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            notification = builder.build();
        }
        startForeground(101, notification);
    }
}
