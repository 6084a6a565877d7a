// Stand-in for the Flutter host's method channel (the Flutter engine can't be had here).
package io.flutter.plugin.common;

/** A named channel between the Java side and the Dart side, carried by a BinaryMessenger. */
public final class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The reply to one method call. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** Calls from the Dart side on this channel's name go to handler. */
  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  /** Calls method on the Dart side; result, when given, gets the Dart side's reply. */
  public void invokeMethod(String method, Object arguments, Result result) {
    messenger.toDart(name, new MethodCall(method, arguments), result);
  }
}
