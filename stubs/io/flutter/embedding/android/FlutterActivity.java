// Stand-in for the Flutter host's activity (the Flutter engine can't be had here): it creates the
// messenger, registers the app's plugins and hands activity and permission results to them.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

/**
 * Unlike Flutter's embedding activity, which gets its messenger from a FlutterEngine and registers
 * plugins on that engine, this stub owns the messenger itself and hands itself to plugins as their
 * Registrar.
 */
public class FlutterActivity extends Activity implements Registrar {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
  private final List<RequestPermissionsResultListener> permissionResultListeners = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);
  }

  @Override
  public BinaryMessenger messenger() {
    return messenger;
  }

  @Override
  public Context context() {
    return getApplicationContext();
  }

  @Override
  public Context activeContext() {
    return this;
  }

  @Override
  public Activity activity() {
    return this;
  }

  @Override
  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    permissionResultListeners.add(listener);
  }

  @Override
  public void addActivityResultListener(ActivityResultListener listener) {
    activityResultListeners.add(listener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    for (ActivityResultListener listener : activityResultListeners) {
      if (listener.onActivityResult(requestCode, resultCode, data)) {
        return;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (RequestPermissionsResultListener listener : permissionResultListeners) {
      if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
        return;
      }
    }
  }
}
