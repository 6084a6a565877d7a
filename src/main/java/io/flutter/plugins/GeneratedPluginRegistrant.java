package io.flutter.plugins;

import app.ble.TrackerPlugin;

import io.flutter.plugin.common.PluginRegistry.Registrar;

/**
 * Registers the app's plugins with the Flutter host.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(Registrar registrar) {
    TrackerPlugin.registerWith(registrar);
  }
}
