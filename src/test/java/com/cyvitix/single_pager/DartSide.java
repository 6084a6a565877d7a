package com.cyvitix.single_pager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.ble_plugin.BleService;
import com.cyvitix.ble_plugin.NrfUartService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side: launches MainActivity as the host does, sends method calls over its
 * messenger and keeps each call that the Java side makes back. Robolectric plays Android: it
 * starts the services that the app asks for and binds NrfUartService.
 */
public class DartSide {
  /** A call from the Java side to the Dart side. */
  public static final class Call {
    public final String channel;
    public final String method;
    public final Object arguments;

    Call(String channel, String method, Object arguments) {
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }

    @Override
    public String toString() {
      return channel + ": " + method + " " + arguments;
    }
  }

  public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  public final List<Call> calls = new ArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ServiceController<?>> services = new ArrayList<>();

  public DartSide() {
    activity.messenger().setDartSide((channel, call, result) -> calls.add(new Call(channel, call.method, call.arguments)));
  }

  public static final String NO_REPLY = "(no reply)";

  /** Sends method on "tagbox_plugin" as Dart does; returns the reply, or NO_REPLY when none came. */
  public Object call(String method, Object arguments) {
    Object[] reply = {NO_REPLY};
    activity.messenger().send("tagbox_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) { reply[0] = result; }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) { reply[0] = "error " + errorCode; }

      @Override
      public void notImplemented() { reply[0] = "notImplemented"; }
    });
    idle();
    return reply[0];
  }

  /** The arguments of each call of method on channel, oldest first. */
  public List<Object> argumentsOf(String channel, String method) {
    List<Object> found = new ArrayList<>();
    for (Call call : calls) {
      if (call.channel.equals(channel) && call.method.equals(method)) {
        found.add(call.arguments);
      }
    }
    return found;
  }

  /** Keeps the extra of each local broadcast of action that the app sends from now on. */
  public <T extends Parcelable> List<T> extrasOfLocalBroadcasts(String action, String extra) {
    List<T> extras = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        extras.add(intent.getParcelableExtra(extra));
      }
    }, new IntentFilter(action));
    return extras;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Turns the adapter on and asks for a scan as Dart does; Android then starts BleService. */
  public BleService startScan(Object whitelist) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Object reply = call("startScan", whitelist);
    if (!"started_BLE_scan".equals(reply)) {
      throw new AssertionError("startScan answered " + reply);
    }
    return startRequested(BleService.class).get();
  }

  /** Creates and starts the service of that type that the app asked Android for next, as Android does. */
  public <T extends Service> ServiceController<T> startRequested(Class<T> type) {
    Intent intent = shadowOf(app).getNextStartedService();
    while (!intent.getComponent().getClassName().equals(type.getName())) {
      intent = shadowOf(app).getNextStartedService();
    }
    if (type == BleService.class) {
      NrfUartService uart = track(Robolectric.buildService(NrfUartService.class).create()).get();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NrfUartService.class), uart.onBind(null));
      // As on a device: unbinding calls no onServiceDisconnected.
      shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }
    ServiceController<T> service = track(Robolectric.buildService(type, intent).create().startCommand(0, 1));
    idle();
    return service;
  }

  /** The simple names of the services that the app asked Android to stop since the last look. */
  public List<String> takeStoppedServices() {
    List<String> stopped = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
      stopped.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }
    return stopped;
  }

  private <T extends Service> ServiceController<T> track(ServiceController<T> service) {
    services.add(0, service);
    return service;
  }

  /** Destroys the services still running, as Android does when the app ends. */
  public void close() {
    for (ServiceController<?> service : services) {
      service.destroy();
    }
    idle();
  }
}
