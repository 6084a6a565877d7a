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

import plugin.ActivityResultListener;
import plugin.Messenger;
import plugin.Registrar;
import plugin.RequestPermissionsResultListener;

public class d_2 extends Activity implements Registrar {
  private final Messenger messenger = new Messenger();
  private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
  private final List<RequestPermissionsResultListener> permissionResultListeners = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);
  }

  @Override
  public Messenger messenger() {
    return messenger;
  }

  @Override
  public Context h() {
    return getApplicationContext();
  }

  @Override
  public Context c() {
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
