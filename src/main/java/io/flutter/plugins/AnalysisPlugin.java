/*
 * Forwards analytics events from Flutter to the Umeng MobclickAgent SDK. The single instance is
 * built when the class loads, and its constructor initializes the SDK with the application
 * context, so that context must exist before the class is first used. register binds the instance
 * to the channel. An "analysis" call passes an event id and an optional attribute map to the
 * static analysis method, which other Java code can also call directly.
 */
package io.flutter.plugins;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.xiaomi.wallpaper.PluginHelpers;
import com.xiaomi.wallpaper.WallpaperApplication;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AnalysisPlugin implements MethodChannel.MethodCallHandler {

    private static final String TAG = "AnalysisPlugin";
    private static final String CHANNEL = "plugins.flutter.io/analysis_provider";

    private static AnalysisPlugin instance = new AnalysisPlugin();

    /**
     * Runs once, during static initialization of the class, not at register time.
     */
    private AnalysisPlugin() {
        Context context = WallpaperApplication.getApplication();
        UMConfigure.init(context,
                UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_DUM_NORMAL);
        UMConfigure.setLogEnabled(true);
    }

    public static void register(BinaryMessenger messenger) {
        final MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method.equals("analysis")) {
                String eventId = PluginHelpers.getArgument(call.argument("eventId"));
                // The raw HashMap is passed on as Map<String, String> without checking the types
                // of its entries.
                HashMap map = call.argument("map");
                analysis(eventId, map);
                result.success(null);
            }
        } catch (ClassCastException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static void analysis(String eventId, Map<String, String> map) {
        // A null or empty map records the event by id alone; otherwise the map's entries are sent
        // as event attributes.
        if (null == map || map.isEmpty()) {
            MobclickAgent.onEvent(WallpaperApplication.getApplication(),
                    eventId);
        } else {
            MobclickAgent.onEvent(WallpaperApplication.getApplication(),
                    eventId, map);
        }
    }

}
