// Stand-in for the Flutter host's plugin registry types (the Flutter engine can't be had here):
// the registrar that a plugin is handed and the result listeners that it adds.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {
  /** What a plugin is handed when it registers with the host. */
  interface Registrar {
    BinaryMessenger messenger();

    /** The application context. */
    Context context();

    /** The active context: the activity while there is one, else the application context. */
    Context activeContext();

    Activity activity();

    void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

    void addActivityResultListener(ActivityResultListener listener);
  }

  interface ActivityResultListener {
    /** Returns true when the listener handled the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }

  interface RequestPermissionsResultListener {
    /** Returns true when the listener handled the result. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
