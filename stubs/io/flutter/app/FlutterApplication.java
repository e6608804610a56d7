// Stand-in for the Flutter engine, which this code runs inside and no registry serves: only what the app calls.
package io.flutter.app;

import android.app.Application;

/**
 * Skips Flutter's engine initialization.
 */
public class FlutterApplication extends Application {
}
