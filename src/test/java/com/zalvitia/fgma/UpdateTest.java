/*
 * Tests the update flow against a local HTTPS server, which serves a version-info line and a
 * 100000-byte APK made of sevens. Each test sets info, starts the app through AppRunner, then
 * answers the download and install dialogs through dialogSaying and ok. The APK handler honours
 * Range headers and logs each one in ranges, so tests can check resumed downloads. The fields are
 * reset per test by setUp, and tearDown stops the app and server and clears the host mapping.
 */
package com.zalvitia.fgma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK_URL = "https://update-server.example/fgma-6.0.apk";
    private final byte[] apk = new byte[100000];
    /**
     * Handler threads append while the test thread reads, hence a concurrent list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private String md5;
    /**
     * Tests reassign this while the server thread reads it, so volatile keeps the new value
     * visible.
     */
    private volatile String info;
    private HttpServer server;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // Signum 1 makes the digest a positive number, and %032x keeps leading zeros, so the
        // result is always 32 hex characters.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // Comma-separated info line: version, byte size, MD5 hex, download URL.
        info = "6.0," + apk.length + "," + md5 + "," + APK_URL;
        server = AppRunner.httpsServer("update-server.example");
        server.createContext("/loc/admin/up/fgma.php", ex -> {
            byte[] b = info.getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/fgma-6.0.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Stripping non-digits turns "bytes=40000-" into 40000; with no header the whole file
            // is sent.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // String.valueOf turns a missing header into "null", which the resume test expects as
            // the first entry.
            ranges.add(String.valueOf(range));
            // Status 206 marks a partial response, and the length is only the remaining bytes, for
            // example 60000 when resuming at 40000.
            ex.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            ex.getResponseBody().write(apk, from, apk.length - from);
            ex.close();
        });
        server.start();
        // Maps the update host name to this server's local port.
        System.setProperty("fgma.hosts", "update-server.example=127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        runner.stop();
        server.stop(0);
        System.clearProperty("fgma.hosts");
    }

    private AlertDialog dialogSaying(String text) {
        runner.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the message prefix is compared, so the dialog text may go on after the
            // question.
            return d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(text);
        }, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.pump();
    }

    private File file(String name) {
        return new File(runner.app.getExternalFilesDir(null), name);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        runner = AppRunner.startBrowser();
        LaunchPad lp = runner.activity(LaunchPad.class);
        ok(dialogSaying("Download the new version 6.0?"));
        ok(dialogSaying("Install the new version 6.0?"));
        assertArrayEquals(apk, Files.readAllBytes(file("fgma-6.0.apk").toPath()));

        // The settings screen asking to allow unknown app sources must come first and be the only
        // system activity; the install intent appears only after the permission is granted and the
        // result returned.
        Intent settings = runner.systemActivities.remove(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.zalvitia.fgma", settings.getDataString());
        assertTrue(runner.systemActivities.isEmpty());
        shadowOf(runner.app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(lp).receiveResult(settings, Activity.RESULT_OK, new Intent());
        runner.pump();

        Intent install = runner.systemActivities.remove(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the content provider with read permission, not as a file
        // path.
        assertEquals("content://com.zalvitia.fgma.fileProvider/update/fgma-6.0.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void manualCheckWithOlderVersionSaysNothingNew() {
        // Version 4.0 is older than the installed app, so no download dialog should appear.
        info = "4.0,10," + md5 + ",http://update-server.example/fgma-4.0.apk";
        runner = AppRunner.startBrowser();
        LaunchPad lp = runner.activity(LaunchPad.class);
        // The automatic check must finish first; it gives no toast, unlike the manual check below.
        runner.waitFor(() -> !lp.m_us.isRun(), 10000);
        assertNull(ShadowToast.getTextOfLatestToast());
        lp.startManualUpdate(null);
        // The manual check reports that nothing is new through a toast and leaves its progress
        // dialog closed.
        runner.waitFor(() -> lp.getString(R.string.check_nonew).equals(ShadowToast.getTextOfLatestToast()), 10000);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
    }

    @Test
    public void wrongMd5IsRefusedAndPartialFileIsResumed() throws Exception {
        info = "6.0," + apk.length + ",0123456789abcdef0123456789abcdef," + APK_URL;
        runner = AppRunner.startBrowser();
        LaunchPad lp = runner.activity(LaunchPad.class);
        ok(dialogSaying("Download the new version 6.0?"));
        NotificationManager nm = runner.app.getSystemService(NotificationManager.class);
        String failed = lp.getString(R.string.download_failed) + "fgma-6.0.apk";
        runner.waitFor(() -> {
            // Notification 999 carries the download failure text followed by the file name.
            Notification n = shadowOf(nm).getNotification(999);
            return n != null && failed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }, 10000);
        // The file with the wrong MD5 is deleted, so the external files directory is empty.
        assertEquals(0, file("").list().length);

        info = "6.0," + apk.length + "," + md5 + "," + APK_URL;
        // A 40000-byte partial file named with the MD5 suffix makes the next download resume with
        // Range "bytes=40000-".
        Files.write(file("fgma-6.0.apk." + md5).toPath(), Arrays.copyOf(apk, 40000));
        lp.startManualUpdate(null);
        ok(dialogSaying("Download the new version 6.0?"));
        dialogSaying("Install the new version 6.0?");
        assertEquals(Arrays.asList("null", "bytes=40000-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(file("fgma-6.0.apk").toPath()));
    }
}
