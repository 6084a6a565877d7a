// Stand-in for the Flutter host's activity result listener (the Flutter engine can't be had here).
package plugin;

import android.content.Intent;

public interface ActivityResultListener {
  /** Returns true when the listener handled the result. */
  boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
