package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Generated file. Registers the Flutter plugins that the app declares; it declares none.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Does nothing: the app declares no Flutter plugins to register.
     */
    public static void registerWith(PluginRegistry registry) {
    }
}
