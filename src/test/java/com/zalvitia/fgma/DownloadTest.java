/*
 * Drives the browser's download paths end to end under Robolectric. A local server answers by file
 * name, a fake media provider turns each inserted item into a file in a temporary folder, and the
 * notifications the app posts are the visible outcome. Each test starts a download from the
 * current tab's download listener or its long-press menu and confirms the dialog. It then polls
 * with runner.waitFor until a "Downloaded" or "Download Failed" notification appears or a file
 * changes. setUp must run before any helper, since the server, the fgma.hosts mapping, the
 * provider and the app all start there; tearDown stops them again.
 */
package com.zalvitia.fgma;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zalvitia.fgma.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String URL = "https://dl.example/";
    /**
     * Payload for every full response; setUp fills it with (byte) i, so bytes run 0..255 and wrap,
     * and a truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] BODY = new byte[5000];

    /** The system's media provider: keeps each item's bytes in a file named as the item. */
    public static class Media extends ContentProvider {
        /**
         * Item Uri to its backing file, held in a concurrent map so it may be read and written
         * from different threads; it is static and shared across tests, so setUp clears it.
         */
        static final Map<Uri, File> files = new ConcurrentHashMap<>();
        static File dir;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Ids count up from the map size, e.g. the first insert returns the collection Uri
            // with "/1" appended.
            Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
            File file = new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            files.put(item, file);
            // Registers a supplier on Robolectric's content resolver, so openOutputStream on the
            // new item writes straight into the named file and tests can read the saved bytes from
            // disk.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return item;
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
        /**
         * Deleting an item removes its file, which is how a failed or cancelled download is
         * expected to leave nothing behind.
         */
        @Override public int delete(Uri u, String s, String[] a) { return files.get(u).delete() ? 1 : 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Last Cookie header the server saw; volatile because the handler runs on the server's thread
     * while the test reads it.
     */
    private volatile String cookie;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.httpsServer("dl.example");
        server.createContext("/", ex -> {
            // Strips the leading slash, so "/cut.bin" selects the "cut.bin" case.
            String name = ex.getRequestURI().getPath().substring(1);
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            OutputStream out = ex.getResponseBody();
            try {
                if (name.equals("missing.bin")) {
                    // Status 404 with length -1 sends no body at all.
                    ex.sendResponseHeaders(404, -1);
                } else if (name.equals("cut.bin")) {
                    // Length 0 makes the server stream the body chunked. After 5000 bytes the
                    // handler throws, and the catch below takes only IOException and
                    // InterruptedException, so the exchange is never closed normally and the
                    // client sees the body break off.
                    ex.sendResponseHeaders(200, 0);
                    out.write(BODY);
                    out.flush();
                    throw new IllegalStateException("connection dropped");
                } else if (name.equals("slow.bin")) {
                    // Announces 5,000,000 bytes but sends 5000 every 20 ms, about 20 seconds in
                    // all, which leaves time for the cancel test to act while the file is only
                    // partly written.
                    ex.sendResponseHeaders(200, 1000 * BODY.length);
                    for (int i = 0; i < 1000; i++) {
                        out.write(BODY);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    // Any other name gets the full 5000-byte body with an image content type and
                    // an exact length.
                    ex.getResponseHeaders().add("Content-Type", "image/png");
                    ex.sendResponseHeaders(200, BODY.length);
                    out.write(BODY);
                }
                ex.close();
            } catch (IOException | InterruptedException e) {
                ex.close();
            }
        });
        server.start();
        System.setProperty("fgma.hosts", "dl.example=127.0.0.1:" + server.getAddress().getPort());
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        Media.files.clear();
        Media.dir = tmp.getRoot();
        // Registers Media under the MediaStore authority, so the app's MediaStore inserts land in
        // the temporary folder.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        runner = AppRunner.startBrowser();
    }

    @After
    public void tearDown() {
        runner.stop();
        server.stop(0);
        System.clearProperty("fgma.hosts");
    }

    /**
     * Collects every posted notification whose title equals title; an empty list means none yet,
     * which the waitFor conditions poll for.
     */
    private List<Notification> posted(String title) {
        List<Notification> found = new ArrayList<>();
        NotificationManager nm = runner.app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) found.add(n);
        }
        return found;
    }

    /**
     * Calls the listener as WebView would, with a Content-Disposition naming the file and BODY's
     * length as size. It then pumps so the app's resulting dialog or permission request is shown.
     */
    private void startDownload(String name) {
        MyWebView tab = LaunchPad.webviews.get(LaunchPad.curWebView);
        shadowOf(tab).getDownloadListener().onDownloadStart(URL + name, "UA",
                "attachment; filename=\"" + name + "\"", "application/octet-stream", BODY.length);
        runner.pump();
    }

    /**
     * Fails if the latest dialog is not the download confirmation, then accepts it and pumps the
     * main looper.
     */
    private void yes() {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download file?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.pump();
    }

    @Test
    public void pageDownloadAsksPermissionThenSavesIntoDownloads() throws Exception {
        LaunchPad lp = runner.activity(LaunchPad.class);
        // The Secure attribute is not sent back to the server, so it should see only "session=42".
        CookieManager.getInstance().setCookie(URL, "session=42; Secure");
        startDownload("report.bin");
        // The first download without permission must request exactly WRITE_EXTERNAL_STORAGE. The
        // grant is then delivered by hand through onRequestPermissionsResult, after which the
        // confirmation dialog appears.
        ShadowActivity.PermissionsRequest req = shadowOf(lp).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, req.requestedPermissions);
        shadowOf(runner.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        lp.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        yes();
        runner.waitFor(() -> !posted("Downloaded").isEmpty(), 10000);
        assertEquals("report.bin", posted("Downloaded").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The provider names files after the display name, so the saved copy sits at
        // tmp/report.bin.
        assertArrayEquals(BODY, Files.readAllBytes(new File(tmp.getRoot(), "report.bin").toPath()));
        assertEquals("session=42", cookie);
    }

    @Test
    public void failedDownloadsPostFailureAndKeepNoFile() {
        shadowOf(runner.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        startDownload("missing.bin");
        yes();
        // Each failure adds one notification, so the count goes 1 and then 2 across the 404 and
        // the cut-off response.
        runner.waitFor(() -> posted("Download Failed").size() == 1, 10000);
        startDownload("cut.bin");
        yes();
        runner.waitFor(() -> posted("Download Failed").size() == 2, 10000);
        // The 5000 bytes written before the drop must not survive.
        assertFalse(new File(tmp.getRoot(), "cut.bin").exists());
        assertTrue(posted("Downloaded").isEmpty());
        // The system restarts a service that it killed with no intent: there is nothing to fetch.
        runner.services.get(DownloadService.class).get().onStartCommand(null, 0, 3);
        runner.pump();
        // A start with a null intent must post no new failure, so the count stays at 2.
        assertEquals(2, posted("Download Failed").size());
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() throws Exception {
        shadowOf(runner.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        startDownload("slow.bin");
        yes();
        File part = new File(tmp.getRoot(), "slow.bin");
        // Waits until bytes have reached the file, so the cancel hits a download in progress.
        runner.waitFor(() -> part.length() > 0, 10000);
        NotificationManager nm = runner.app.getSystemService(NotificationManager.class);
        // Sends the first action of the notification with id 800; the download should then stop
        // and delete its partial file.
        shadowOf(nm).getNotification(800).actions[0].actionIntent.send();
        runner.waitFor(() -> !part.exists(), 10000);
        assertTrue(posted("Downloaded").isEmpty());
    }

    @Test
    public void longPressedImageIsSaved() throws Exception {
        shadowOf(runner.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MyWebView tab = LaunchPad.webviews.get(LaunchPad.curWebView);
        // Makes the tab report an image hit at .../pic.png, as a long press on an image would.
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, URL + "pic.png"));
        assertTrue(shadowOf(tab).getOnLongClickListener().onLongClick(tab));
        runner.pump();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the long-press menu saves the image; with no Content-Disposition, the file is
        // expected under the name pic.png from the address.
        shadowOf(menu).clickOnItem(0);
        runner.waitFor(() -> !posted("Downloaded").isEmpty(), 10000);
        assertArrayEquals(BODY, Files.readAllBytes(new File(tmp.getRoot(), "pic.png").toPath()));
    }
}
