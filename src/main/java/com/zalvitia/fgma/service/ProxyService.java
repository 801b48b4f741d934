/*
 * Bound service that owns the native proxy through the Proxy singleton. onCreate passes a
 * persisted client UUID and the app version to native code, then starts the proxy.
 * startProxyService also starts it and spawns a monitor thread that polls the status each second.
 * The monitor runs onSuccess once the status is Ready, or onFail on Error or Stopped. A native
 * cache string is restored from shared preferences before each launch and saved after each
 * successful connect. onDestroy stops the proxy and waits for the monitor thread.
 */
package com.zalvitia.fgma.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

public class ProxyService extends Service {
    private static final String TAG     = "ProxyService";
    private static final String ID_KEY  = "C_UUID";
    private static final String ID_CF_CACHE  = "CF_CACHE";

    private Thread  m_monitorThread;
    private Proxy   m_proxy;
    private boolean m_firstStart = true;
    private boolean destroyed = false;

    public class LocalBinder extends Binder {
        public ProxyService getService() {
            return ProxyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process cast this to LocalBinder and call getService to reach
        // startProxyService and getLocalPort.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        m_proxy = Proxy.getInstance();
        m_proxy.NativeSetClientInfo(getClientId(), getAppVersion());

        if (m_firstStart) {
            startProxy();
            m_firstStart = false;
        }
    }

    @Override
    public void onDestroy() {
        stopProxyService();
    }

    private void monitorConnectResult(final Runnable onSuccess, final Runnable onFail) {
        Log.v(TAG, "monitorConnectStatus() : start");
        Proxy.eServiceStatus cur;
        do
        {
            Log.v(TAG, "monitorConnectStatus() : loop");
            try {
                // Sleeps before each check, so native code gets a second before the first status
                // read; an interrupt is only logged.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            cur = m_proxy.getStatus();
            if (cur == Proxy.eServiceStatus.Ready)
            {
                Log.v(TAG, "monitorConnectStatus() : connected");
                // The cache is saved before onSuccess runs.
                saveCfIpCache();
                onSuccess.run();
                return;
            }
            else if (cur == Proxy.eServiceStatus.Error)
            {
                Log.v(TAG, "monitorConnectStatus() : error");
                // Stopping resets the status to Stopped, so a later startProxy launches again.
                m_proxy.stopProxy();
                onFail.run();
                return;
            }
        } while (cur != Proxy.eServiceStatus.Stopped && destroyed == false);

        Log.e(TAG, "service stop or destroyed");
        m_proxy.stopProxy();
        onFail.run();
    }

    public void startProxyService(final Runnable onSuccess, final Runnable onFail) {
        Log.v(TAG, "startProxyService(onSuccess, onFail)");
        // If the proxy is already running this launches nothing, but a new monitor still starts
        // and reports the current result.
        startProxy();
        m_monitorThread = new Thread(()->monitorConnectResult(onSuccess, onFail));
        m_monitorThread.start();
    }

    private void startProxy() {
        // Only a Java-side Stopped status allows a launch.
        if (m_proxy.getStatus() == Proxy.eServiceStatus.Stopped) {
            Log.v(TAG, "startProxy()");
            loadCfIpCache();
            m_proxy.launchProxyThread();
        }
    }

    public void stopProxyService() {
        m_proxy.stopProxy();
        if (m_monitorThread != null) {
            try {
                // stopProxy has already set Stopped, so the monitor exits after at most one more
                // sleep and runs onFail; then this join returns.
                m_monitorThread.join();
                m_monitorThread = null;
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private String getAppVersion() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0.0";
        }
        // The version gets a "p" suffix: "1.2" becomes "1.2p", and a failed lookup gives "0.0p".
        return versionName + "p";
    }

    private String getClientId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String clientId = preferences.getString(ID_KEY, "");

        // The first run generates and stores a UUID; later runs reuse the stored one.
        if (clientId.isEmpty()) {
            clientId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(ID_KEY, clientId);
            editor.apply();
            Log.i(TAG, "id is empty, generate a new id: " + clientId);
        } else {
            Log.i(TAG, "id is "+clientId);
        }
        return clientId;
    }

    public String getLocalPort() { return m_proxy.NativeGetLocalPort(); }

    private void loadCfIpCache() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String cfcache = preferences.getString(ID_CF_CACHE, "");

        // An empty cache is not sent, so native code keeps its own default.
        if (cfcache != null && !cfcache.isEmpty()) {
            /* if have value, send it to core */
            Proxy.NativeSetCfIpCache(cfcache);
            Log.i(TAG, "loadCfIpCache: "+cfcache);
        }
    }

    private void saveCfIpCache() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The native value overwrites any earlier saved cache.
        String cfcache = Proxy.NativeGetCfIpCache();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(ID_CF_CACHE, cfcache);
        editor.apply();
        Log.i(TAG, "saveCfIpCache: " + cfcache);
    }
}
