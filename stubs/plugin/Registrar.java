// Stand-in for the Flutter host's plugin registrar (the Flutter engine can't be had here).
package plugin;

import android.app.Activity;
import android.content.Context;

/** What a plugin is handed when it registers with the host. */
public interface Registrar {
  Messenger messenger();

  /** The application context. */
  Context h();

  /** The active context: the activity while there is one, else the application context. */
  Context c();

  Activity activity();

  void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

  void addActivityResultListener(ActivityResultListener listener);
}
