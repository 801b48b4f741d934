/*
 * Java-side handle to a native proxy loaded from the "fgma" library. getInstance creates one
 * shared instance and passes it to native code. launchProxyThread runs the blocking NativeStart on
 * its own thread, and stopProxy asks native code to stop and then waits briefly. getStatus
 * combines the Java-side Stopped state with the native status string.
 */
package com.zalvitia.fgma.service;

import android.util.Log;

public class Proxy {
    public static final String TAG = "MaryProject.Mary";
    private static Proxy m_instance;
    /**
     * A non-null thread means the proxy has been launched; launchProxyThread returns early while
     * it is set.
     */
    static Thread m_thread;
    public eServiceStatus m_status;
    public enum eServiceStatus
    {
        Ready,
        Searching,
        Stopped,
        Error
    }

    public Proxy()
    {
        m_status = eServiceStatus.Stopped;
    }

    public native void NativeSetClientInfo(String clientId, String appVersion);
    private native void NativeStart();
    private native void NativeStop();
    private native String NativeGetProxyStatus();
    private static native void NativeSetContext(Proxy obj);
    /*
     * Get native library listening port
     */
    public native String NativeGetLocalPort();

    public static native void NativeSetCfIpCache(String cfcache);
    public static native String NativeGetCfIpCache();

    public static synchronized Proxy getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new Proxy();
            // Native code receives the instance once, at creation.
            NativeSetContext(m_instance);
        }
        return m_instance;
    }

    public void launchProxyThread()
    {
        if (m_thread != null)
            return;

        m_status = eServiceStatus.Searching;

        m_thread = new Thread(()-> NativeStart());
        m_thread.start();
    }

    public synchronized void stopProxy() {
        if (m_thread != null) {

            if (m_thread.isAlive()) {
                try {
                    NativeStop();
                    // Waits at most two seconds; the thread reference is cleared afterwards even
                    // if the thread is still running.
                    m_thread.join(2000);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            m_status = eServiceStatus.Stopped;
            m_thread = null;
        }
    }

    public eServiceStatus getStatus()
    {
        // Stopped is answered from Java state alone, without asking native code.
        if (m_status == eServiceStatus.Stopped)
        {
            Log.v(TAG, "status is stopped");
            return eServiceStatus.Stopped;
        }

        String proxy_status = NativeGetProxyStatus();
        // Only "ready" and "searching" are recognised; any other native string is reported as
        // Error.
        if (proxy_status.equals("ready"))
            return eServiceStatus.Ready;
        else if (proxy_status.equals("searching"))
            return eServiceStatus.Searching;
        Log.e(TAG, "status return error");
        return eServiceStatus.Error;
    }



    static {
        // Loaded when the class initialises, before any native method can be called.
        System.loadLibrary("fgma");
    }
}
