/*
 * Checks upgrade_provider's upgrade call, which downloads the served bytes to Wallpaper.apk in the
 * app's external files folder and starts the installer only when the archive's package name and
 * signer match the installed app. setUp serves the bytes, starts MainActivity and gives the
 * installed package the single signer OURS. archiveIs decides what the package manager reports for
 * the downloaded archive's path, so each test picks the package name and signer the check will
 * see.
 */
package com.xiaomi.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private static final Signature OURS = new Signature("a1b2c3");
    private static final byte[] APK = "not really an apk".getBytes();

    private HttpServer server;
    private AppHost host;
    private ShadowPackageManager packages;
    private File apk;

    @Before
    public void setUp() throws IOException {
        server = AppHost.serve("/app.apk", APK);
        host = new AppHost();
        packages = shadowOf(host.activity.getPackageManager());
        // The installed package gets OURS as its only signer, the value a downloaded archive must
        // match.
        packages.getInternalMutablePackageInfo("com.xiaomi.wallpaper").signatures = new Signature[]{OURS};
        apk = new File(host.activity.getExternalFilesDir(null), "Wallpaper.apk");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Stands in for the device's parser of the downloaded archive. */
    private void archiveIs(String packageName, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signer};
        // Registered by path, so this is what getPackageArchiveInfo returns for the downloaded
        // file.
        packages.setPackageArchiveInfo(apk.getPath(), info);
    }

    private void upgrade() {
        host.call("upgrade_provider", "upgrade", Collections.singletonMap("apkUrl", AppHost.url(server, "/app.apk")));
        AppHost.idle();
    }

    private Intent startedActivity() {
        return shadowOf(host.activity.getApplication()).getNextStartedActivity();
    }

    /** FileProvider keeps its roots for the process and each test has other folders: one test installs. */
    @Test
    public void grantedDownloadOfMatchingArchiveStartsInstaller() throws IOException {
        archiveIs("com.xiaomi.wallpaper", OURS);
        upgrade();
        // Without storage permission the download waits on a request with code
        // REQUEST_CHECK_UPGRADE, and no file is written yet.
        assertEquals(MainActivity.REQUEST_CHECK_UPGRADE, host.pendingPermissionRequest().requestCode);
        assertFalse(apk.exists());

        host.answerPermissions(true);
        // Granting resumes the download; the file holds exactly the served bytes.
        assertEquals(new String(APK), new String(Files.readAllBytes(apk.toPath())));
        Intent install = startedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the file provider under its apk root, not a file
        // path.
        assertEquals("content://com.xiaomi.wallpaper.fileProvider/apk/Wallpaper.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void otherSignerOrPackageInstallsNothing() {
        // Storage is granted up front, so each upgrade downloads at once without a request.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        archiveIs("com.xiaomi.wallpaper", new Signature("d4e5f6"));
        upgrade();
        // The archive is downloaded, but a signer that differs from OURS starts no activity.
        assertTrue(apk.exists());
        assertNull(startedActivity());

        // The right signer with another package name is refused as well.
        archiveIs("com.other.app", OURS);
        upgrade();
        assertNull(startedActivity());
    }
}
