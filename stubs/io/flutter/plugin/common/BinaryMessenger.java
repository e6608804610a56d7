// Stand-in for the Flutter engine, which this code runs inside and no registry serves: only what the app calls.
package io.flutter.plugin.common;

/**
 * What carries a channel's calls between the Flutter side and Android.
 */
public interface BinaryMessenger {
    /**
     * Flutter's interface lacks this.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
