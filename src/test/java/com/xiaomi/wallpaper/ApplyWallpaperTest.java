/*
 * Drives the downloadAndApplyWallpaper and cancelApplyDialog calls on the apply_provider channel
 * through AppHost, with a local HTTP server serving a small PNG. Each test checks what the app did
 * in response: toasts, the file saved under external storage, the three-item chooser, the bitmaps
 * held by the Robolectric WallpaperManager shadow, broadcasts, permission requests and stored
 * analytics events. setUp gives each test a fresh server and MainActivity, and tearDown stops the
 * server. Most tests send a call, run the queued main-looper work with AppHost.idle, then assert.
 */
package com.xiaomi.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class ApplyWallpaperTest {

    private HttpServer server;
    private AppHost host;
    private ShadowWallpaperManager wallpapers;

    @Before
    public void setUp() throws IOException {
        server = AppHost.serve("/w.png", png());
        host = new AppHost();
        // getBitmap(flag) on this shadow returns what was last set for the lock or home screen, or
        // null when nothing was.
        wallpapers = shadowOf(host.activity.getSystemService(WallpaperManager.class));
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x6 RGB image left all zero (black) and encoded as PNG; the width 8 is what
        // localFileShowsChooserWithoutDownload reads back.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private void grantStorage() {
        // With WRITE_EXTERNAL_STORAGE granted up front, no permission request stands between the
        // call and the download.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void apply(String id, String url, String localPath) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put("url", url);
        args.put("localPath", localPath);
        // NO_REPLY is a non-null object, so assertNull proves the plugin did reply, and that it
        // replied null.
        assertNull(host.call("apply_provider", "downloadAndApplyWallpaper", args));
    }

    private static File saved(String id) {
        // Where a download is expected, named by id with a .jpg suffix whatever the bytes are; id
        // 42 gives wallpaper/42.jpg.
        return new File(Environment.getExternalStorageDirectory(), "wallpaper/" + id + ".jpg");
    }

    private String localImage() throws IOException {
        // The image is written to the app's private files folder, and its path is what the call
        // gets as localPath.
        File file = new File(host.activity.getFilesDir(), "7.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return file.getPath();
    }

    @Test
    public void downloadSavesImageAndEachChoiceAppliesIt() {
        grantStorage();
        // localPath is the string "null", not a Java null, and this call downloads from the URL.
        apply("42", AppHost.url(server, "/w.png"), "null");
        AppHost.idle();

        assertTrue(ShadowToast.showedToast("图片正在保存中，请稍等..."));
        assertTrue(saved("42").length() > 0);
        // Index 0 picks the lock screen, 1 the home screen and 2 both, as the flags and toasts
        // checked below show.
        assertArrayEquals(new CharSequence[]{"应用锁屏", "应用桌面", "全部应用"},
                shadowOf(AppHost.chooser()).getItems());

        AppHost.choose(0);
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        // Choosing the lock screen alone leaves the home screen unset.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("锁屏配置成功", ShadowToast.getTextOfLatestToast());

        apply("42", AppHost.url(server, "/w.png"), "null");
        AppHost.choose(1);
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("桌面配置成功", ShadowToast.getTextOfLatestToast());

        // Holding the current bitmaps lets assertNotSame show that choice 2 replaced both, not
        // merely that both are set.
        Object lock = wallpapers.getBitmap(WallpaperManager.FLAG_LOCK);
        Object home = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        apply("42", AppHost.url(server, "/w.png"), "null");
        AppHost.choose(2);
        assertNotSame(lock, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        assertNotSame(home, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("全部配置成功", ShadowToast.getTextOfLatestToast());

        // Each event is its id followed by its JSON, so the checks match substrings of the JSON.
        List<String> events = AppHost.analyticsEvents();
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("\"id\":\"event_click_download\"")
                && e.contains("\"wallpaper_id\":\"42\"") && e.contains("\"online\":\"true\"")));
        // One event per chooser item, each tagged with the wallpaper id.
        for (String event : new String[]{"event_click_apply_screen", "event_click_apply_home", "event_click_apply_all"}) {
            assertTrue(event, events.stream().anyMatch(e -> e.contains(event) && e.contains("\"wallpaper_id\":\"42\"")));
        }
    }

    @Test
    public void localFileShowsChooserWithoutDownload() throws IOException {
        grantStorage();
        String path = localImage();
        // A reachable URL is given, yet with an existing localPath the image comes from disk.
        apply("7", AppHost.url(server, "/w.png"), path);
        AppHost.idle();

        // No saving toast and no file under wallpaper/ mean nothing was downloaded.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(saved("7").exists());
        AppHost.choose(1);
        assertEquals(8, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void xiaomiSetsLockScreenByBroadcast() throws IOException {
        // With this brand, the lock-screen choice goes out as a broadcast carrying the path, not
        // through WallpaperManager.
        ShadowBuild.setBrand("XIAOMI");
        grantStorage();
        String path = localImage();
        apply("7", "null", path);
        AppHost.choose(0);

        List<Intent> broadcasts = shadowOf(host.activity.getApplication()).getBroadcastIntents();
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.SET_LOCK_WALLPAPER", intent.getAction());
        assertEquals(path, intent.getStringExtra("lockWallpaperPath"));
        // The lock bitmap stays null, yet the success toast still shows.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals("锁屏配置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadToastsAndShowsNoChooser() throws IOException {
        grantStorage();
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Two failures: a path the server has no context for, answered with an HTTP error, and a
        // closed port.
        for (String url : new String[]{AppHost.url(server, "/missing.png"), "http://127.0.0.1:" + closedPort + "/w.png"}) {
            apply("9", url, "null");
            AppHost.idle();
            // The URL is the assertion message, naming the case that failed.
            assertEquals(url, "下载图片失败", ShadowToast.getTextOfLatestToast());
            assertNull(url, AppHost.chooser());
        }
    }

    @Test
    public void cancelDuringDownloadShowsNoChooser() {
        grantStorage();
        apply("43", AppHost.url(server, "/w.png"), "null");
        // The cancel comes before idling; the file is still written, but no chooser appears
        // afterwards.
        assertNull(host.call("apply_provider", "cancelApplyDialog", null));
        AppHost.idle();

        assertTrue(saved("43").exists());
        assertNull(AppHost.chooser());
    }

    @Test
    public void storagePermissionDeniedDownloadsNothingAndGrantedResumes() {
        // Storage was never granted, so the call raises a permission request instead of
        // downloading.
        apply("5", AppHost.url(server, "/w.png"), "null");
        ShadowActivity.IntentForResult request = host.pendingPermissionRequest();
        assertEquals(MainActivity.REQUEST_DOWNLOAD, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.intent.getStringArrayExtra(AppHost.EXTRA_NAMES));

        host.answerPermissions(false);
        assertFalse(saved("5").exists());
        assertNull(AppHost.chooser());
        assertTrue(AppHost.analyticsEvents().stream().anyMatch(e -> e.contains("event_click_get_file_authority_cancel")));

        // A second call raises the request again; granting it resumes the download, shows the
        // chooser and logs the agree event.
        apply("5", AppHost.url(server, "/w.png"), "null");
        host.answerPermissions(true);
        assertTrue(saved("5").exists());
        assertNotNull(AppHost.chooser());
        assertTrue(AppHost.analyticsEvents().stream().anyMatch(e -> e.contains("event_click_get_file_authority_agree")));
    }
}
