package com.xiaomi.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.umeng.analytics.MobclickAgent;

import io.flutter.plugin.common.MethodCall;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the app's host and the Flutter side for the tests and the example: starts MainActivity,
 * delivers channel calls, answers the system's permission dialog and taps the wallpaper chooser.
 */
class AppHost {

    /**
     * Extra keys of the system's permission request intent; answerPermissions reads the names and
     * replies with both keys.
     */
    static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** What call returns when the plugin did not reply. */
    static final Object NO_REPLY = new Object();

    /**
     * The analytics SDK is set up once a process, by the first MainActivity's AnalysisPlugin, and
     * keeps writing to that application's store; Robolectric starts a new application for each test
     * in the same process.
     */
    private static Application analyticsApplication;

    final MainActivity activity;

    AppHost() {
        // Background work of AsyncTasks runs inline on the calling thread, so tests never wait on
        // a worker pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first host in the process is kept, because the analytics store stays in that
        // application's folders.
        if (analyticsApplication == null) {
            analyticsApplication = activity.getApplication();
        }
    }

    /** Sends a call on plugins.flutter.io/CHANNEL and returns its reply, or NO_REPLY. */
    Object call(String channel, String method, Map<String, Object> arguments) {
        // An array so the lambda can write to it. It stays NO_REPLY when the plugin does not
        // answer within invokeMethod, so a later reply is not seen.
        Object[] reply = {NO_REPLY};
        activity.getFlutterView().invokeMethod("plugins.flutter.io/" + channel,
                new MethodCall(method, arguments), result -> reply[0] = result);
        return reply[0];
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The permission request waiting for the system's answer, or null. */
    ShadowActivity.IntentForResult pendingPermissionRequest() {
        // Peeks without consuming, so answerPermissions can still take the same request.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        return request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())
                ? request : null;
    }

    /** Answers the pending permission request as the system dialog does. */
    void answerPermissions(boolean grant) {
        // Consumes the request. This throws NullPointerException when none is pending.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(EXTRA_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The grant is made before the result is delivered, so permission checks in the result
            // handler see it.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // A denial is also RESULT_OK; only the per-name results differ.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results));
        idle();
    }

    /** The wallpaper chooser if it is showing, else null. */
    static AlertDialog chooser() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list view tells the chooser apart from other dialogs: a dialog without items has
        // none.
        return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
    }

    static void choose(int item) {
        // This throws when no chooser is showing.
        shadowOf(chooser()).clickOnItem(item);
        idle();
    }

    /**
     * Flushes the analytics SDK and returns the events it stored, each as its id and its JSON; the
     * SDK stores the JSON encrypted once it can read a device id.
     */
    static List<String> analyticsEvents() {
        // Makes the SDK write its pending events to the store before it is read.
        MobclickAgent.onKillProcess(analyticsApplication);
        // The SDK writes its store on threads of its own; Robolectric shuts those of earlier tests down.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException shutDown) {
                // nothing left to wait for there
            }
        }
        List<String> events = new ArrayList<>();
        String path = analyticsApplication.getDatabasePath("ua.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT __e, __s FROM __et", null)) {
            while (cursor.moveToNext()) {
                // Line breaks are dropped so each event is one string for contains checks.
                events.add(cursor.getString(0) + " " + cursor.getString(1).replace("\n", ""));
            }
        }
        return events;
    }

    /** Serves body at 127.0.0.1 under path; the server picks a free port. */
    static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // Every request under path gets 200 and the same body. Paths with no context get the
            // server's 404.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
