package com.zalvitia.fgma;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.util.Log;
import android.webkit.WebView;

public class ProxyUtils {
    /** The local proxy's port, set by LaunchPad once the core is ready. */
    public static int LOCAL_PROXY_PORT = 0;

    /**
     * WebView takes its proxy from the proxy system properties, and reads them again when the
     * proxy-change broadcast arrives.
     */
    public static void setProxy(Context context, String host, int port, WebView webview) {
        Log.d("proxy", "setProxy " + host + ":" + port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
        intent.putExtra(Proxy.EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy(host, port));
        try {
            context.sendBroadcast(intent);
        } catch (SecurityException e) {
            Log.e("proxy", "proxy change not announced: " + e.getMessage());
        }
    }
}
