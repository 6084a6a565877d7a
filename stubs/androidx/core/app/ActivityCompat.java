// Stand-in for androidx.core's ActivityCompat, served only as an AAR that Maven puts on no class
// path. Runtime permissions exist from Android 6 (API 23); below that every permission is granted
// at install.
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

public final class ActivityCompat {
  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      activity.requestPermissions(permissions, requestCode);
    }
  }

  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
  }
}
