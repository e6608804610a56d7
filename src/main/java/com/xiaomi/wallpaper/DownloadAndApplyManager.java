/*
 * Gets a wallpaper image onto the device and applies it as lock screen, home screen or both. If
 * the file is missing, downloadAndApply starts DownloadTask, which fetches the URL through
 * WallpaperFileUtils and saves it off the UI thread; if it exists, the file is used at once.
 * Either way, when supportSetLock() holds, the bottom dialog built in the constructor is shown,
 * and a tap in it starts DoApplyTask with the chosen target. Without lock-screen support the home
 * wallpaper is set directly. applyWallpaper does the actual setting for every path, and
 * mAnalysisMap, filled in downloadAndApply, is reused for the click events the dialog reports.
 */
package com.xiaomi.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import io.flutter.plugins.AnalysisPlugin;
import io.flutter.plugins.AppPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DownloadAndApplyManager {

    private static final String TAG = "DownloadAndApply";
    /**
     * Selects the branch taken in applyWallpaper; on API 24+ applyWallpaper passes
     * WallpaperManager's own flags separately.
     */
    private static final int FLAG_SYSTEM = 1; // 只设置桌面
    private static final int FLAG_LOCK = 2; // 只设置锁屏
    /**
     * These values are also the item indexes of the dialog built in the constructor and the first
     * index of the toast table in showWallpaperApplyToast. The item order and the table must
     * change with them.
     */
    private static final int APPLY_LOCKSCREEN_WALLPAPER = 0; // 应用锁屏
    private static final int APPLY_HOMESCREEN_WALLPAPER = 1; // 应用桌面
    private static final int APPLY_BOTH_ALL = 2; // 全部应用
    /**
     * Static so the static DownloadTask can read it. It is cleared at each downloadAndApply and
     * set by cancelApplyDialog, and it stops a finished download from showing the dialog after the
     * caller has given up.
     */
    private static boolean sCancelApplyDialog = false;

    private Activity mActivity;
    private AlertDialog mApplyDialog;
    /**
     * The path the dialog listener applies. Every downloadAndApply call sets it, so a later call
     * replaces what an open dialog will apply.
     */
    private String mLocalPath; // 配置的图片路径

    // 小米额外的广播配置方式
    private static final String ACTION_SET_LOCK_WALLPAPER = "android.intent.action.SET_LOCK_WALLPAPER";
    /**
     * Extra key that carries the file path in the broadcast applyWallpaper sends for lock screens
     * on devices matched by isXiaomiDevice.
     */
    private static final String LOCK_WALLPAPER_PATH = "lockWallpaperPath";

    private static final String WALLPAPER_SET_AS_LOCKSCREEN = "应用锁屏";
    private static final String WALLPAPER_SET_AS_DESKTOP = "应用桌面";
    private static final String WALLPAPER_SET_AS_BOTH = "全部应用";

    /**
     * Shared by every event this manager reports. downloadAndApply overwrites its id and online
     * entries, and the dialog listener sends the map unchanged.
     */
    private Map<String, String> mAnalysisMap = new HashMap<>();

    private DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            int applyType;

            // which is the tapped item's index. The item order (lock, desktop, both) matches the
            // APPLY_ constants, so index 2, or any other value, falls through to applying both.
            if (which == APPLY_LOCKSCREEN_WALLPAPER) {
                applyType = APPLY_LOCKSCREEN_WALLPAPER;
                AnalysisPlugin.analysis(ConstantHelper.EVENT_CLICK_APPLY_SCREEN, mAnalysisMap);

            } else if (which == APPLY_HOMESCREEN_WALLPAPER) {
                applyType = APPLY_HOMESCREEN_WALLPAPER;
                AnalysisPlugin.analysis(ConstantHelper.EVENT_CLICK_APPLY_HOME, mAnalysisMap);
            } else {
                applyType = APPLY_BOTH_ALL;
                AnalysisPlugin.analysis(ConstantHelper.EVENT_CLICK_APPLY_ALL, mAnalysisMap);
            }

            // Applying reads the file and calls WallpaperManager, so it runs in a background task
            // with the path as it stands at the tap.
            new DoApplyTask(applyType, mLocalPath).execute();
        }
    };


    public DownloadAndApplyManager(Activity activity) {
        this.mActivity = activity;

        // Built once and reused for every downloadAndApply call; its three items must stay in the
        // order of the APPLY_ constants.
        mApplyDialog = new AlertDialog.Builder(mActivity)
                .setItems(new String[]{WALLPAPER_SET_AS_LOCKSCREEN, WALLPAPER_SET_AS_DESKTOP, WALLPAPER_SET_AS_BOTH}
                        , mDialogListener).create();

        // Anchors the list to the bottom of the screen when a window is available.
        Window window = mApplyDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
    }

    public void downloadAndApply(String url, String id, String localPath) {
        // Reset here so a cancel from an earlier request does not suppress the dialog for this
        // one.
        sCancelApplyDialog = false;

        // Example: a null localPath with id "42" resolves to <external storage>/wallpaper/42.jpg,
        // the same path DownloadTask saves to.
        mLocalPath = localPath != null ? localPath : WallpaperFileUtils.getFilePath(id);

        File file = new File(mLocalPath);
        // A missing file means the image must be downloaded first; the dialog or the direct apply
        // then happens in DownloadTask.onPostExecute.
        if (!file.exists()) {

            mAnalysisMap.put(ConstantHelper.PARAM_ID, id);
            mAnalysisMap.put(ConstantHelper.PARAM_ONLINE, "true");
            AnalysisPlugin.analysis(ConstantHelper.EVENT_CLICK_DOWNLOAD, mAnalysisMap);

            Toast.makeText(WallpaperApplication.getApplication(), "图片正在保存中，请稍等...", Toast.LENGTH_SHORT).show();

            new DownloadTask(mApplyDialog, url, id).execute();
        } else {
            // For a local file the id reported is the file name without its extension, e.g. "42"
            // for .../42.jpg.
            mAnalysisMap.put(ConstantHelper.PARAM_ID, WallpaperFileUtils.getFileName(mLocalPath));
            mAnalysisMap.put(ConstantHelper.PARAM_ONLINE, "false");
            if (supportSetLock()) {
                mApplyDialog.show();
            } else { // android 7.0以下的非小米系统，只支持设置桌面
                // Runs on the calling thread, unlike the dialog path; a failure shows no toast.
                boolean success = applyWallpaper(mLocalPath, FLAG_SYSTEM);
                if (success) {
                    Toast.makeText(WallpaperApplication.getApplication(), "配置成功", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void cancelApplyDialog() {
        // Only affects a DownloadTask still running; a dialog already shown stays open.
        sCancelApplyDialog = true;
    }

    /**
     * Static, and holds the dialog through a WeakReference, so a running download keeps neither
     * the manager nor the dialog alive. If the dialog has been collected, nothing is shown.
     */
    private static class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<AlertDialog> mApplyDialogRef;
        private String mUrl;
        private String mId;

        public DownloadTask(AlertDialog dialog, String url, String id) {
            mApplyDialogRef = new WeakReference<>(dialog);
            mUrl = url;
            mId = id;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // An IOException or any other exception leaves the result false, and so does a null
            // body from getImage.
            boolean saveSuccess = false;
            try {
                byte[] data = WallpaperFileUtils.getImage(mUrl);
                if (data != null) {
                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Saves under the id, at WallpaperFileUtils.getFilePath(mId).
                    WallpaperFileUtils.saveFile(b, mId);
                    saveSuccess = true;
                } else {
                    saveSuccess = false;
                }
            } catch (IOException e) {
                saveSuccess = false;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return saveSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            Context app = WallpaperApplication.getApplication();
            if (success) {
                // Checked again on the UI thread after the download. In the lock-capable case the
                // target is left to the user's choice in the dialog.
                if (supportSetLock()) {
                    if (!sCancelApplyDialog) {
                        AlertDialog dialog = mApplyDialogRef.get();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                } else {
                    // Rebuilds the saved path from the id, because this static task cannot see the
                    // manager's mLocalPath.
                    String path = WallpaperFileUtils.getFilePath(mId);
                    boolean applySuccess = applyWallpaper(path, FLAG_SYSTEM);
                    if (applySuccess) {
                        Toast.makeText(app, "配置成功", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(app, "下载图片失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the image at localPath as the home wallpaper (FLAG_SYSTEM) or the lock wallpaper (any
     * other which). It returns false on an IOException or when no WallpaperManager is available.
     * The stream is closed in finally even when the FileInputStream constructor throws, since
     * closeQuietly accepts null.
     */
    private static boolean applyWallpaper(String localPath, int which) {
        WallpaperManager wallpaperManager;
        boolean success = false;

        Context context = WallpaperApplication.getApplication().getApplicationContext();
        wallpaperManager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
        FileInputStream in = null;
        try {
            if (wallpaperManager != null) {
                in = new FileInputStream(localPath);
                if (in != null) {
                    if (which == FLAG_SYSTEM) {
                        // API 24+ can target only the home screen; older versions use
                        // setStream(in), which sets the system wallpaper.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wallpaperManager.setStream(in, null, true, WallpaperManager.FLAG_SYSTEM);
                        } else {
                            wallpaperManager.setStream(in);
                        }
                    } else {
                        // On these devices the lock wallpaper is set by broadcasting the file
                        // path, so the opened stream is only closed, never read.
                        if (isXiaomiDevice()) {
                            Intent intent = new Intent(ACTION_SET_LOCK_WALLPAPER);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(LOCK_WALLPAPER_PATH, localPath);
                            context.sendBroadcast(intent);
                        } else { // 非小米，只能通过android 7.0设置锁屏
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wallpaperManager.setStream(in, null, true, WallpaperManager.FLAG_LOCK);
                            }
                        }
                    }

                    success = true;
                } else {
                    Log.i(TAG, "apply wallpaper failure : bitmap == null");
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "apply wallpaper failure : " + e);
            success = false;
        } finally {
            PluginHelpers.closeQuietly(in);
        }
        return success;
    }

    /**
     * Runs the chosen applies off the UI thread and returns the pair (lock result, home result); a
     * target that was not chosen stays false.
     */
    private static class DoApplyTask extends AsyncTask<Void, Void, Pair<Boolean, Boolean>> {

        private int mApplyType;
        private String mLocalPath;

        public DoApplyTask(int applyType, String localPath) {
            this.mApplyType = applyType;
            this.mLocalPath = localPath;
        }

        @Override
        protected Pair<Boolean, Boolean> doInBackground(Void... voids) {
            boolean lockSuccess = false;
            // For APPLY_BOTH_ALL the lock screen is set before the home screen, and each call
            // opens the file again.
            if (mApplyType == APPLY_LOCKSCREEN_WALLPAPER || mApplyType == APPLY_BOTH_ALL) {
                lockSuccess = applyWallpaper(mLocalPath, FLAG_LOCK);
            }

            boolean homeSuccess = false;
            if (mApplyType == APPLY_HOMESCREEN_WALLPAPER || mApplyType == APPLY_BOTH_ALL) {
                homeSuccess = applyWallpaper(mLocalPath, FLAG_SYSTEM);
            }

            return new Pair<>(lockSuccess, homeSuccess);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, Boolean> success) {
            super.onPostExecute(success);
            showWallpaperApplyToast(mApplyType, success.first, success.second);
        }

        /**
         * Picks texts[which][lock][home], with each flag mapped to 1 for success. Example:
         * APPLY_BOTH_ALL with lock true and home false reads texts[2][1][0]. For single-target
         * types the unused flag is always false, but both entries are filled so any index pair has
         * a message.
         */
        private void showWallpaperApplyToast(int which, boolean lockSuccess, boolean homeScreenSuccess) {
            String[][][] texts = new String[3][2][2];
            // 应用锁屏
            texts[APPLY_LOCKSCREEN_WALLPAPER][0][0] = "锁屏配置失败";
            texts[APPLY_LOCKSCREEN_WALLPAPER][0][1] = "锁屏配置失败";
            texts[APPLY_LOCKSCREEN_WALLPAPER][1][0] = "锁屏配置成功";
            texts[APPLY_LOCKSCREEN_WALLPAPER][1][1] = "锁屏配置成功";
            // 应用桌面
            texts[APPLY_HOMESCREEN_WALLPAPER][0][0] = "桌面配置失败";
            texts[APPLY_HOMESCREEN_WALLPAPER][0][1] = "桌面配置成功";
            texts[APPLY_HOMESCREEN_WALLPAPER][1][0] = "桌面配置失败";
            texts[APPLY_HOMESCREEN_WALLPAPER][1][1] = "桌面配置成功";
            // 全部应用
            texts[APPLY_BOTH_ALL][0][0] = "全部配置失败";
            texts[APPLY_BOTH_ALL][0][1] = "锁屏配置失败 , 桌面配置成功";
            texts[APPLY_BOTH_ALL][1][0] = "锁屏配置成功 , 桌面配置失败";
            texts[APPLY_BOTH_ALL][1][1] = "全部配置成功";

            String message = texts[which][lockSuccess ? 1 : 0][homeScreenSuccess ? 1 : 0];
            Toast.makeText(WallpaperApplication.getApplication().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isXiaomiDevice() {
        // Compares the brand string from AppPlugin exactly, so case matters.
        return "xiaomi".equals(AppPlugin.getDeviceBrand());
    }

    private static boolean supportSetLock() {
        // VERSION_CODES.N is API 24. When this is true the three-choice dialog is shown instead of
        // the home screen being set directly.
        return isXiaomiDevice() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ; // android 7.0+都可以设置锁屏
    }
}
