/*
 * Hosts the Flutter UI, registers the app's platform plugins on its view, and handles runtime
 * permission requests for them. checkFilePermission and getImei return at once with the current
 * state. When the permission is missing they also ask for it, through a rationale dialog first if
 * the system says one is due. A storage grant comes back later in onRequestPermissionsResult,
 * which uses the request code to tell ApplyWallpaperProviderPlugin or AppPlugin to proceed and
 * reports agree or cancel to AnalysisPlugin.
 */
package com.xiaomi.wallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.AgreementProviderPlugin;
import io.flutter.plugins.AnalysisPlugin;
import io.flutter.plugins.AppPlugin;
import io.flutter.plugins.ApplyWallpaperProviderPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    /**
     * Request codes that callers pass to checkFilePermission; onRequestPermissionsResult routes a
     * storage grant by them.
     */
    public static final int REQUEST_DOWNLOAD = 1;
    public static final int REQUEST_CHECK_UPGRADE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app's own plugins are registered against this activity's view before the generated
        // registrant runs.
        ApplyWallpaperProviderPlugin.register(this, getFlutterView());
        AgreementProviderPlugin.register(this, getFlutterView());
        AppPlugin.register(this, getFlutterView());
        AnalysisPlugin.register(getFlutterView());

        GeneratedPluginRegistrant.registerWith(this);
    }

    /**
     * Returns true only when write access is already granted. Otherwise it returns false at once
     * and the outcome arrives in onRequestPermissionsResult under requestCode. If the rationale
     * dialog is dismissed without its button, no request is made.
     */
    public boolean checkFilePermission(final int requestCode) {
        final Activity activity = this;
        boolean hasPermission = false;

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE); // 检查是否拥有存储读写权限。
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 没有存储读写权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//检查是否需要回调权限提示界面
                new AlertDialog.Builder(this)
                        .setTitle("请开通相关权限，否则无法使用此功能")
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks for write and read together with write first, which
                                // onRequestPermissionsResult relies on when it checks
                                // permissions[0].
                                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
                            }
                        })
                        .show();
            } else {
                // 直接请求权限
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Returns the device id only when READ_PHONE_STATE is already held, and otherwise returns null
     * after starting a request. Nothing resumes on a grant, so the caller must call again.
     */
    public String getImei() {
        final Activity activity = this;
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        String imei = null;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 没有READ_PHONE_STATE权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {//检查是否需要回调权限提示界面
                new AlertDialog.Builder(this)
                        .setTitle("建议相关权限，否则无法个性化推荐资源")
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses request code 0 with READ_PHONE_STATE as the first
                                // permission, so onRequestPermissionsResult ignores this result.
                                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.READ_PHONE_STATE }, 0);
                            }
                        })
                        .show();
            } else {
                // 直接请求权限
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_PHONE_STATE }, 0);
            }
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }

        return imei;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only storage requests are handled; both arrays are length-checked because a cancelled
        // request can deliver them empty.
        if (permissions.length > 0
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            // Only the first result, the write permission, decides. A request code other than
            // REQUEST_DOWNLOAD or REQUEST_CHECK_UPGRADE still logs the agree event.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case REQUEST_DOWNLOAD:
                        ApplyWallpaperProviderPlugin.getInstance().notifyGetFilePermission();
                        break;
                    case REQUEST_CHECK_UPGRADE:
                        AppPlugin.getInstance().notifyGetFilePermission();
                        break;
                }
                AnalysisPlugin.analysis(ConstantHelper.EVENT_CLICK_GET_FILE_AUTHORITY_AGREE, null);
            } else {
                AnalysisPlugin.analysis(ConstantHelper.EVENT_CLICK_GET_FILE_AUTHORITY_CANCEL, null);
            }
        }
    }
}
