/*
 * Runs MainActivity under Robolectric and replays a text file of steps against it, printing what
 * each line caused. Each non-blank line not starting with # is split on " ; " into steps; a step
 * is a host action (grant, deny, choose, brand, imei, installed) or else a channel call, and a
 * failing step only prints its exception. After each line the downloaded upgrade archive is
 * registered with the package manager, the main looper is idled, and report prints the toasts,
 * dialogs, started activities, broadcasts, wallpapers and files that are new since the last
 * report. The stored analytics events are printed last.
 */
package com.xiaomi.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app with Robolectric as its Android host and plays the Flutter side from a steps file:
 * {@code mvn -B test -Dtest=WallpaperExample -Dsteps=FILE}. The README lists the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperExample {

    private AppHost host;
    private Application app;
    /**
     * toasts, dialogs and broadcasts count how many of each report has printed, so each report
     * prints only the new ones.
     */
    private int toasts;
    private int dialogs;
    private int broadcasts;
    /**
     * Stamp of the Wallpaper.apk last registered; a different stamp means a new download.
     */
    private long apkStamp;
    /**
     * Last stamp seen for each file path.
     */
    private final Map<String, Long> files = new HashMap<>();
    /**
     * Last bitmap seen for each wallpaper flag, compared by identity.
     */
    private final Map<Integer, Bitmap> wallpapers = new HashMap<>();

    @Test
    public void run() throws IOException {
        String steps = System.getProperty("steps");
        if (steps == null) {
            throw new IllegalArgumentException("name the steps file: -Dsteps=FILE");
        }
        host = new AppHost();
        app = host.activity.getApplication();
        System.out.println("started " + host.activity.getClass().getName());
        for (String line : Files.readAllLines(Paths.get(steps))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The steps of a line all run before its report, so a call and its answer can share
            // one report.
            for (String step : line.split(" ; ")) {
                // Words are split on runs of whitespace, so no value can contain a space.
                attempt(() -> step(step.trim().split("\\s+")));
            }
            // Runs after the line's steps, so an archive they wrote is registered before the
            // looper is idled.
            attempt(this::registerDownloadedApk);
            attempt(AppHost::idle);
            report();
        }
        System.out.println("analytics events:");
        for (String event : AppHost.analyticsEvents()) {
            print(event);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * A step's exception is printed and swallowed, so the rest of the file still runs.
     */
    private static void attempt(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            print("exception: " + e);
        }
    }

    private static void print(String line) {
        System.out.println("  " + line);
    }

    private void step(String[] words) throws IOException {
        switch (words[0]) {
            case "grant":
            case "deny":
                // Checked first, since answerPermissions takes the next activity started for a
                // result.
                if (host.pendingPermissionRequest() == null) {
                    print("no permission request is pending");
                } else {
                    host.answerPermissions(words[0].equals("grant"));
                }
                break;
            case "choose":
                if (AppHost.chooser() == null) {
                    print("no chooser is showing");
                } else {
                    // words[1] is the item index: 0, 1 or 2 on the chooser.
                    AppHost.choose(Integer.parseInt(words[1]));
                }
                break;
            case "brand":
                ShadowBuild.setBrand(words[1]);
                break;
            case "imei":
                shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(words[1]);
                break;
            case "installed":
                // installed FILE gives the installed app the signers of that APK, the value the
                // upgrade's archive check compares with.
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                        signers(new File(words[1]));
                break;
            default:
                // Any other first word names a channel, and the second word its method.
                call(words);
        }
    }

    /** CHANNEL METHOD [KEY=VALUE ...]: true and false are Booleans, map.NAME=VALUE goes into "map". */
    private void call(String[] words) {
        Map<String, Object> arguments = new HashMap<>();
        HashMap<String, String> map = null;
        for (String pair : Arrays.asList(words).subList(2, words.length)) {
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(key.length() + 1);
            if (key.startsWith("map.")) {
                // All map.NAME pairs share one HashMap; map.tab=hot puts tab=hot into the map sent
                // under "map".
                map = map == null ? new HashMap<>() : map;
                map.put(key.substring(4), value);
            } else {
                // Only the exact words true and false become Booleans; numbers stay strings.
                arguments.put(key, value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
            }
        }
        if (map != null) {
            arguments.put("map", map);
        }
        Object reply = host.call(words[0], words[1], arguments);
        // A call the plugin did not answer prints nothing, while a null reply prints as reply:
        // null.
        if (reply != AppHost.NO_REPLY) {
            print("reply: " + reply);
        }
    }

    /**
     * Plays the device's package parser for the upgrade's download: its package name as Robolectric
     * parses it, from a copy at a path never registered, and its JAR signers.
     */
    private void registerDownloadedApk() throws IOException {
        File apk = new File(app.getExternalFilesDir(null), "Wallpaper.apk");
        long stamp = stamp(apk);
        // An archive that is missing, or unchanged since it was last registered, is skipped.
        if (apk.exists() && stamp != apkStamp) {
            apkStamp = stamp;
            // Parsing a temporary copy keeps the info registered for the real path on an earlier
            // pass from being returned instead.
            File copy = File.createTempFile("parsed", ".apk");
            Files.copy(apk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            PackageInfo info = app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
            copy.delete();
            // When the parse fails, null is registered for the path and no signers are added.
            if (info != null) {
                // Signers come from verifying the archive as a JAR, not from the parse.
                info.signatures = signers(apk);
            }
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        }
    }

    /** Changes when the file is written again. */
    private static long stamp(File file) {
        // lastModified 1000 and length 5 give 31005; a new time or size changes it, though two
        // different pairs can give the same value.
        return file.lastModified() * 31 + file.length();
    }

    /** The certificates that signed the JAR entries of apk, or null when it is not signed. */
    private static Signature[] signers(File apk) throws IOException {
        Set<Signature> signers = new LinkedHashSet<>();
        // Opened with verification on, so each entry's signers are checked against the archive's
        // signature files.
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes(); // an entry's signers are known once it is read
                }
                // Entries without signers add nothing.
                for (CodeSigner signer : entry.getCodeSigners() == null ? new CodeSigner[0] : entry.getCodeSigners()) {
                    // Only the first certificate of each chain, the signer's own, is kept;
                    // Signature compares its bytes, so the set drops repeats across entries and
                    // keeps first-seen order.
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            }
        } catch (CertificateEncodingException e) {
            throw new IOException(e);
        }
        // null rather than an empty array when no entry was signed.
        return signers.isEmpty() ? null : signers.toArray(new Signature[0]);
    }

    /** Prints what the last line brought. */
    private void report() {
        ShadowApplication shadowApp = shadowOf(app);
        List<Toast> shownToasts = shadowApp.getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            // The toast's text is read from its shadow's field through reflection.
            print("toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++) {
            Dialog dialog = shownDialogs.get(dialogs);
            String text = dialog.getClass().getSimpleName();
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = Shadow.extract(dialog);
                // Alert dialogs add their title and message and, for a list dialog such as the
                // chooser, its items.
                text += " " + Objects.toString(shadow.getTitle(), "") + " " + Objects.toString(shadow.getMessage(), "")
                        + (((AlertDialog) dialog).getListView() != null ? " " + Arrays.toString(shadow.getItems()) : "");
            }
            print("dialog: " + text + (dialog.isShowing() ? " (showing)" : " (closed)"));
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so this drains the queue and the
        // next report sees only new starts.
        while ((started = shadowApp.getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                // The request code is that of the activity's last permission request.
                print("permission request, code " + shadowOf(host.activity).getLastRequestedPermission().requestCode
                        + ": " + Arrays.toString(started.getStringArrayExtra(AppHost.EXTRA_NAMES)));
            } else {
                print("activity: " + started.getAction() + " " + started.getDataString() + " " + started.getType());
            }
        }
        List<Intent> sent = shadowApp.getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            Bundle extras = sent.get(broadcasts).getExtras();
            Map<String, Object> values = new HashMap<>();
            // A broadcast without extras prints an empty map.
            for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
                values.put(key, extras.get(key));
            }
            print("broadcast: " + sent.get(broadcasts).getAction() + " " + values);
        }
        WallpaperManager manager = app.getSystemService(WallpaperManager.class);
        for (int flag : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            Bitmap bitmap = shadowOf(manager).getBitmap(flag);
            // put returns the previous bitmap, so a wallpaper prints only when a different bitmap
            // object was set for that flag.
            if (bitmap != null && bitmap != wallpapers.put(flag, bitmap)) {
                print("wallpaper " + (flag == WallpaperManager.FLAG_SYSTEM ? "home" : "lock") + ": "
                        + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }
        // Watches the download folder on external storage and the app's external files folder,
        // where the upgrade archive goes.
        for (File dir : new File[]{new File(Environment.getExternalStorageDirectory(), "wallpaper"), app.getExternalFilesDir(null)}) {
            // listFiles gives null for a missing folder, which counts as empty.
            for (File file : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
                long stamp = stamp(file);
                // put returns the previous stamp; a path never seen (null) or one whose stamp
                // changed prints as saved.
                if (!Objects.equals(files.put(file.getPath(), stamp), stamp)) {
                    print("file saved: " + file + " (" + file.length() + " bytes)");
                }
            }
        }
    }
}
