/*
 * Runs PriDownloaderTask directly against a local server and checks where the file lands: in the
 * public Downloads directory, with a numbered name when the name is taken. download starts one
 * task and polls until AsyncTask reports FINISHED. It then returns the notification posted under
 * the task's id, whose title and text carry the outcome.
 */
package com.zalvitia.fgma;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PriDownloaderTaskTest {
    private static final byte[] BODY = "file body".getBytes();
    private HttpServer server;
    private AppRunner runner;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Every path gets the same nine-byte "file body" response.
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        System.setProperty("fgma.hosts", "dl.example=127.0.0.1:" + server.getAddress().getPort());
        runner = AppRunner.startBrowser();
        shadowOf(runner.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Files accumulate here across the loop's two downloads, which is what forces the numbered
        // copy.
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        runner.stop();
        server.stop(0);
        System.clearProperty("fgma.hosts");
    }

    private Notification download(String disposition) {
        PriDownloaderTask task = new PriDownloaderTask(runner.activity(LaunchPad.class), "127.0.0.1");
        // Arguments are address, user agent, Content-Disposition and MIME type, in that order.
        task.execute("http://dl.example/get", "UA", disposition, "text/plain");
        runner.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);
        return shadowOf(runner.app.getSystemService(NotificationManager.class)).getNotification(task.id);
    }

    @Test
    public void sameNameTwiceGivesNumberedCopy() throws Exception {
        LaunchPad lp = runner.activity(LaunchPad.class);
        // Both rounds request "notes.txt": the first saves under that name, and the second finds
        // it taken and saves "notes(1).txt".
        for (String name : new String[] {"notes.txt", "notes(1).txt"}) {
            Notification n = download("attachment; filename=\"notes.txt\"");
            assertEquals(lp.getString(R.string.download_done), n.extras.getString(Notification.EXTRA_TITLE));
            File saved = new File(dir, name);
            // Notification text is the saved file's absolute path, while the dialog below shows
            // the canonical path.
            assertEquals(saved.getAbsolutePath(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
            String shown = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertEquals("Saved as " + saved.getCanonicalPath(), shown);
        }
    }
}
