// Stand-in for the Flutter engine's binary messenger (the Flutter engine can't be had here). No
// bytes are encoded: calls pass as objects between the Java side and whoever plays the Dart side.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Routes method calls between the channels' handlers and the Dart side. */
public final class BinaryMessenger {
  /** The Dart side: whoever holds the messenger (the start example, the tests). */
  public interface DartSide {
    void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartSide dartSide;

  public void setDartSide(DartSide dartSide) {
    this.dartSide = dartSide;
  }

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** A call from the Dart side: the handler of the named channel answers on result. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }

  void toDart(String channel, MethodCall call, MethodChannel.Result result) {
    if (dartSide != null) {
      dartSide.onMethodCall(channel, call, result);
    } else if (result != null) {
      result.notImplemented();
    }
  }
}
