/*
 * Passes Flutter requests to download and apply a wallpaper, and to cancel the apply dialog, on to
 * DownloadAndApplyManager. Unlike the other plugins, register builds a fresh instance bound to the
 * given activity each time and stores it as the static instance that getInstance returns. A
 * download request saves its id, URL and local path, then asks the activity for file permission.
 * If permission is already granted the download proceeds at once; otherwise
 * notifyGetFilePermission repeats the request later from the saved values.
 */
package io.flutter.plugins;

import android.util.Log;

import com.xiaomi.wallpaper.DownloadAndApplyManager;
import com.xiaomi.wallpaper.MainActivity;
import com.xiaomi.wallpaper.PluginHelpers;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ApplyWallpaperProviderPlugin implements MethodChannel.MethodCallHandler {

    private final String TAG = "ApplyPlugins";
    private static final String CHANNEL = "plugins.flutter.io/apply_provider";

    private static ApplyWallpaperProviderPlugin instance;
    public static ApplyWallpaperProviderPlugin getInstance()  {
        // Null until register has run at least once.
        return instance;
    }

    private DownloadAndApplyManager mDownloadAndApplyManager;
    private MainActivity mActivity;

    /**
     * mId, mUrl and mLocalPath hold the most recent download request so it can be replayed after
     * permission is granted.
     */
    private String mId;
    private String mUrl;
    private String mLocalPath;

    public ApplyWallpaperProviderPlugin(MainActivity activity) {
        mActivity = activity;
        mDownloadAndApplyManager = new DownloadAndApplyManager(activity);
    }

    public static void register(MainActivity activity, BinaryMessenger messenger) {
        instance = new ApplyWallpaperProviderPlugin(activity);
        final MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method.equals("downloadAndApplyWallpaper")) {
                String id = PluginHelpers.getArgument(call.argument("id"));
                String url = PluginHelpers.getArgument(call.argument("url"));
                String localPath = PluginHelpers.getArgument(call.argument("localPath"));
                downloadAndApplyWallpaper(id, url, localPath);
                result.success(null);
            }

            // A separate if rather than else-if, but the two method names differ, so at most one
            // branch runs per call.
            if (call.method.equals("cancelApplyDialog")) {
                cancelApplyDialog();
                result.success(null);
            }
        } catch (ClassCastException e) {
            Log.d(TAG, e.toString());
        }
    }

    public void notifyGetFilePermission() {
        // Replays the saved request; all three values are null if no download was requested yet.
        downloadAndApplyWallpaper(mId, mUrl, mLocalPath);
    }

    private void downloadAndApplyWallpaper(String id, String url, String localPath) {
        mId = id;
        mUrl = url;
        mLocalPath = localPath;
        // REQUEST_DOWNLOAD tags this request; the upgrade flow passes REQUEST_CHECK_UPGRADE, so the
        // two permission callbacks can be told apart.
        boolean hasPermission = mActivity.checkFilePermission(MainActivity.REQUEST_DOWNLOAD);
        if (hasPermission)
            mDownloadAndApplyManager.downloadAndApply(url, id, localPath);
    }

    private void cancelApplyDialog() {
        mDownloadAndApplyManager.cancelApplyDialog();
    }

}
