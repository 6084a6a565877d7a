// Stand-in for the Flutter host's permission result listener (the Flutter engine can't be had
// here).
package plugin;

public interface RequestPermissionsResultListener {
  /** Returns true when the listener handled the result. */
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
