// Stand-in for the Flutter engine, which this code runs inside and no registry serves: only what the app calls.
package io.flutter.plugin.common;

/**
 * What GeneratedPluginRegistrant registers the declared Flutter plugins with.
 */
public interface PluginRegistry {
}
