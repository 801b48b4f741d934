/*
 * Covers app start-up: launch shows a dialog while a local proxy comes up, then opens the first
 * tab and routes traffic through that proxy. A local server stands in for update-server.example.
 * It answers every path with one fixed line and records each requested path, so the test can see
 * what the app and the proxy fetched. The second test stops the proxy before it is ready and
 * checks that the start stays on the failure dialog with no tab.
 */
package com.zalvitia.fgma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ProxyInfo;

import com.sun.net.httpserver.HttpServer;
import com.zalvitia.fgma.service.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Copy-on-write because the server thread appends while the test thread reads.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.httpsServer("update-server.example");
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            // Same body for every path, including the page fetched through the proxy.
            byte[] b = "5.0,10,x,http://update-server.example/fgma-5.0.apk".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Set before launch, so requests the app makes to update-server.example during start reach
        // this server.
        System.setProperty("fgma.hosts", "update-server.example=127.0.0.1:" + server.getAddress().getPort());
        runner = new AppRunner();
        runner.launch();
    }

    @After
    public void tearDown() {
        runner.stop();
        server.stop(0);
        System.clearProperty("fgma.hosts");
    }

    @Test
    public void startsBrowserThroughLocalProxy() throws Exception {
        // Dialog shown during start-up; its message later changes to the connected text and it is
        // dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        runner.waitFor(() -> LaunchPad.webviews.size() > 0, 20000);
        LaunchPad lp = runner.activity(LaunchPad.class);
        assertEquals(lp.getString(R.string.connected), shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.isShowing());

        int port = ProxyUtils.LOCAL_PROXY_PORT;
        // Waits for the app's start-up request to this path before using the proxy.
        runner.waitFor(() -> paths.contains("/loc/admin/up/fgma.php"), 10000);
        // An HTTPS request sent through the local proxy must reach this server and return 200,
        // which shows the proxy follows the fgma.hosts mapping.
        HttpURLConnection c = (HttpURLConnection) new URL("https://update-server.example/page").openConnection(
                new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        assertEquals(200, c.getResponseCode());
        assertTrue(paths.contains("/page"));

        MyWebView tab = LaunchPad.webviews.get(LaunchPad.curWebView);
        assertSame(lp.findViewById(R.id.webview), tab);
        assertEquals("http://m.homepage.example", shadowOf(tab).getLastLoadedUrl());
        // The app publishes the proxy both as JVM properties and as a PROXY_CHANGE_ACTION
        // broadcast carrying the same port; that broadcast must be the latest one sent.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals(String.valueOf(port), System.getProperty("http.proxyPort"));
        List<Intent> sent = shadowOf(runner.app).getBroadcastIntents();
        Intent change = sent.get(sent.size() - 1);
        assertEquals(android.net.Proxy.PROXY_CHANGE_ACTION, change.getAction());
        assertEquals(port, ((ProxyInfo) change.getParcelableExtra(android.net.Proxy.EXTRA_PROXY_INFO)).getPort());
    }

    @Test
    public void coreStoppingBeforeReadyLeavesFailureDialog() {
        // Stops the proxy right after launch, before it reports ready.
        Proxy.getInstance().stopProxy();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LaunchPad lp = runner.activity(LaunchPad.class);
        String failed = lp.getString(R.string.conn_failed);
        runner.waitFor(() -> failed.equals(String.valueOf(shadowOf(dialog).getMessage())), 10000);
        assertTrue(dialog.isShowing());
        assertTrue(LaunchPad.webviews.isEmpty());
        // No tab was created, so the layout holds no webview.
        assertNull(lp.findViewById(R.id.webview));
    }
}
