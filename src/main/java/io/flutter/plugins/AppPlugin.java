/*
 * Handles app-level requests from Flutter: downloading and installing an upgrade APK, quitting the
 * process, and reporting app and device details. register stores the MainActivity on the shared
 * instance, which the upgrade and IMEI paths need. An upgrade first asks the activity for file
 * permission. If permission is already granted, an UpgradeAppTask starts at once; otherwise the
 * URL waits in mApkUrl until notifyGetFilePermission starts the task. The task shows a progress
 * dialog, downloads into the app's external files directory in the background, and launches the
 * system installer only when the file's package name and signatures match the installed app.
 */
package io.flutter.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.wallpaper.MainActivity;
import com.xiaomi.wallpaper.PluginHelpers;
import com.xiaomi.wallpaper.WallpaperApplication;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AppPlugin implements MethodChannel.MethodCallHandler {

    private static final String TAG = "AppPlugin";
    private static final String CHANNEL = "plugins.flutter.io/upgrade_provider";
    /**
     * The file name is fixed, so each download overwrites the previous APK in place.
     */
    private static final String APK_NAME = "Wallpaper.apk";

    private static AppPlugin instance = new AppPlugin();

    public static AppPlugin getInstance()  {
        return instance;
    }

    private MainActivity mActivity;
    /**
     * Holds the last requested URL so notifyGetFilePermission can start the download once
     * permission arrives.
     */
    private String mApkUrl;

    public static void register(MainActivity activity, BinaryMessenger messenger) {
        instance.mActivity = activity;
        final MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method.equals("upgrade")) {
                String apkUrl = PluginHelpers.getArgument(call.argument("apkUrl"));
                upgrade(apkUrl);
                result.success(null);
            } else if (call.method.equals("exitProcess")) {
                // No result is sent, because the process ends inside exitProcess.
                exitProcess();
            } else if (call.method.equals("getAppInfo")) {
                result.success(getAppInfo());
            } else if (call.method.equals("getImei")) {
                result.success(getImei());
            }
        } catch (ClassCastException e) {
            Log.d(TAG, e.toString());
        }
    }

    private void exitProcess() {
        System.exit(0);
    }

    public void notifyGetFilePermission() {
        // Uses the URL stored by the last upgrade call; it is null if upgrade was never called.
        new UpgradeAppTask(mActivity, mApkUrl).execute();
    }

    private void upgrade(String apkUrl) {
        mApkUrl = apkUrl;
        // The request code passed here tells the activity which flow asked for permission.
        boolean hasPermission = mActivity.checkFilePermission(MainActivity.REQUEST_CHECK_UPGRADE);
        if (hasPermission)
            new UpgradeAppTask(mActivity, apkUrl).execute();
    }

    private Map<String, Object> getAppInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("channel", getChannel("UMENG_CHANNEL"));
        info.put("versionCode", getVersionCode());
        info.put("imei", getImei());
        info.put("brand", getDeviceBrand());
        return info;
    }

    private int getVersionCode() {
        // Stays -1 when the package lookup fails.
        int currentVersionCode = -1;
        try {
            Context context = WallpaperApplication.getApplication();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currentVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getVersionCode error : " + e);
        }
        return currentVersionCode;
    }

    private String getChannel(String key) {
        // A null or empty key returns null without touching the PackageManager.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String channel = null;
        try {
            Context context = WallpaperApplication.getApplication();
            PackageManager pm = context.getPackageManager();
            if (null != pm) {
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // Null when the meta-data has no such key or the value is not a String.
                    channel = appInfo.metaData.getString(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getChannel error : " + e);
        }
        return channel;
    }

    private String getImei() {
        return mActivity.getImei();
    }

    public static String getDeviceBrand() {
        String brand = Build.BRAND;
        if (!TextUtils.isEmpty(brand)) {
            // Lowercased with the default locale; a null or empty brand is returned as is.
            brand = brand.toLowerCase();
        }
        return brand;
    }

    /**
     * Downloads the APK off the UI thread and installs it on completion. It must be constructed on
     * the UI thread, because the constructor creates and shows the dialog.
     */
    private static class UpgradeAppTask extends AsyncTask<String, Integer, Boolean> {

        private String mDownloadUrl;
        private String mSavePath;
        /**
         * Held weakly so the task does not keep the activity alive; it is read only in the
         * constructor.
         */
        private WeakReference<Activity> mActivityWeakReference;
        private ProgressDialog mProgress;

        public UpgradeAppTask(Activity activity, String downloadUrl) {
            mActivityWeakReference= new WeakReference<>(activity);
            Activity ac = mActivityWeakReference.get();
            mDownloadUrl = downloadUrl;
            // The trailing slash lets APK_NAME be appended directly to form the file path.
            mSavePath = ac.getExternalFilesDir(null).toString() + "/";
            mProgress = new ProgressDialog(ac);
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setMessage("Downloading...");
            mProgress.setCancelable(false);
            // The dialog is shown before execute is called and cannot be dismissed by the user, so
            // it stays up until onPostExecute.
            mProgress.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the download percentage computed in doInBackground.
            mProgress.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean done = true;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(mDownloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                is = conn.getInputStream();
                File file = new File(mSavePath);
                if (!file.exists()) {
                    // mkdir creates only the last directory level.
                    file.mkdir();
                }
                File apkFile = new File(mSavePath + APK_NAME);
                // createNewFile does nothing if the file already exists; the FileOutputStream
                // below truncates it either way.
                apkFile.createNewFile();
                fos = new FileOutputStream(apkFile);
                byte[] buffer = new byte[8192];
                long read = 0; // 当前读取长度
                // getContentLength returns -1 when the server sends no length.
                int total = conn.getContentLength();
                int count = 0;
                while((count = is.read(buffer)) != -1) {
                    read += count;
                    // Percentage of bytes received so far, for example 4096 of 16384 bytes gives
                    // (4096 / 16384) * 100 = 25.
                    publishProgress((int) (((float)read / total) * 100));
                    fos.write(buffer, 0, count);
                }
                is.close();
                fos.flush();
                fos.close();
            } catch (IOException e) {
                // Any IOException, including an HTTP error status surfacing from getInputStream,
                // marks the download as failed, and no install follows.
                done = false;
                e.printStackTrace();
            } finally {
                // Closed again here so an error part way through leaves neither stream open.
                PluginHelpers.closeQuietly(is);
                PluginHelpers.closeQuietly(fos);
            }
            return done;
        }


        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            Context context = WallpaperApplication.getApplication();
            // The dialog is dismissed whether or not the download succeeded.
            mProgress.dismiss();
            // Installation starts only after a successful download whose APK passes the package
            // and signature check.
            if (done && hasMatchingSignature(context, new File(mSavePath + APK_NAME))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // AndroidN以上不能再使用file类型Uri,需要使用Content Provider 即FileProvider.getUriForFile
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority must match a FileProvider declared with that name, or
                    // getUriForFile throws.
                    Uri contentUri = FileProvider.getUriForFile(context,
                            "com.xiaomi.wallpaper.fileProvider",
                            new File(mSavePath + APK_NAME));
                    // NEW_TASK is needed because the intent is started from the application
                    // context, not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Lets the installer read the content URI, which it could not open otherwise.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Before Android N a plain file URI is still accepted by the installer.
                    intent.setDataAndType(Uri.fromFile(new File(mSavePath + APK_NAME)),
                            "application/vnd.android.package-archive");
                }
                context.startActivity(intent);
            }
        }

        /**
         * Returns true only when the archive parses, has the same package name as the running app,
         * and carries exactly the same set of signatures as the installed package.
         */
        private static boolean hasMatchingSignature(Context context, File apkFile) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(),
                    PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo yields null when the file is not a parseable APK, for example
            // after a truncated download.
            if (archiveInfo == null || archiveInfo.signatures == null
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                Log.d(TAG, "downloaded apk does not match the installed package");
                return false;
            }
            try {
                PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (installedInfo.signatures == null) {
                    return false;
                }
                // Comparing as sets ignores the order of the signatures and any repeats in either
                // array.
                boolean matches = new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
                if (!matches) {
                    Log.d(TAG, "downloaded apk signature does not match the installed package");
                }
                return matches;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "hasMatchingSignature error : " + e);
                return false;
            }
        }
    }

}
