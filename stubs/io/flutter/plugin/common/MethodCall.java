// Stand-in for the Flutter host's method call (the Flutter engine can't be had here).
package io.flutter.plugin.common;

/** A method name and its arguments, sent across a MethodChannel. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }
}
