package com.cyvitix.single_pager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric launches MainActivity as the Android host does, and this plays the Dart
 * side. It sends each method named in the system property "calls" (comma-separated) on
 * "tagbox_plugin" and prints each reply and each call that the plugin makes back to Dart.
 *
 * <p>mvn -B test -Dtest=StartExample -Dcalls=getPlatformVersion,checkAndroidVersion
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void start() {
    DartSide dart = new DartSide();
    for (String method : System.getProperty("calls", "getPlatformVersion").split(",")) {
      int seen = dart.calls.size();
      Object reply = dart.call(method.trim(), null);
      System.out.println("tagbox_plugin: " + method + " -> " + reply);
      for (DartSide.Call call : dart.calls.subList(seen, dart.calls.size())) {
        System.out.println("  to Dart on " + call);
      }
    }
  }
}
