// Stand-in for the Flutter engine, which this code runs inside and no registry serves: only what the app calls.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

/**
 * Shows one FlutterView, whose channels the plugins are registered on.
 */
public class FlutterActivity extends Activity implements PluginRegistry {

    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's own, this onCreate starts no engine and runs no Dart code; it only
        // shows an empty FlutterView.
        flutterView = new FlutterView(this);
        setContentView(flutterView);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
