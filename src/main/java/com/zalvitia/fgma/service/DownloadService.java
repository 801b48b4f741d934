/*
 * Runs downloads requested by start intents on one background thread. Each HTTP response is
 * streamed into a DownloadOutputStream while a progress notification with a Cancel action is
 * updated. onStartCommand reads the URL, user agent, MIME type, expected length, file name and
 * optional HTTP proxy from the intent extras, then queues downloadFile on a single-thread
 * executor, so downloads run one after another. Cancel sends a broadcast; the receiver registered
 * in onCreate turns it into the volatile cancelDownload flag, which the copy loop checks. Success
 * shows a tap-to-open notification (Q and later) or registers the file with DownloadManager;
 * failure posts a failed notification.
 */
package com.zalvitia.fgma.service;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvitia.fgma.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
    private final String TAG = "DlService";
    private final String DOWNLOAD_CHANNEL_ID = "DOWNLOAD_CHANNEL_ID";
    private final String DOWNLOAD_FIN_CHANNEL_ID = "DOWNLOAD_FIN_CHANNEL_ID";
    NotificationManagerCompat notifyManager;
    NotificationCompat.Builder progressNotifyBuilder;

    /**
     * One fixed ID, so each progress update replaces the previous one.
     */
    private final int progressNotifyId = 800;
    /**
     * Incremented per finished or failed notice, starting at 1000, so each stays as its own
     * notification.
     */
    private int finishedNotifyId = 1000;
    private final String CANCEL_DOWNLOAD_ACTION = "CANCEL_DOWNLOAD_ACTION";
    NotificationCompat.Builder finishedNotifyBuilder;
    NotificationCompat.Builder failedNotifyBuilder;

    /**
     * Volatile because the receiver sets it on the main thread while the executor thread reads it.
     * One flag serves every queued download, so it is reset after a cancelled one.
     */
    private volatile boolean cancelDownload = false;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "GOT CANCEL_DOWNLOAD_ACTION broadcast");
            onCancel(context, intent);
        }
    };

    public DownloadService() { }

    private void initNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Progress uses a low-importance channel; finished and failed notices share a
            // high-importance one.
            NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, "Downloading", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Downloading progress");

            NotificationChannel channel2 = new NotificationChannel(DOWNLOAD_FIN_CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            manager.createNotificationChannel(channel2);
        }

        notifyManager = NotificationManagerCompat.from(this);

        progressNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID);
        progressNotifyBuilder.setContentTitle("Downloading").setContentText("File Name")
                .setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_LOW);

        // The intent carries only the action string; the receiver registered in onCreate with a
        // filter for that action receives it.
        PendingIntent cancelDownIntent = PendingIntent.getBroadcast(this, 0, new Intent(CANCEL_DOWNLOAD_ACTION), 0);
        progressNotifyBuilder.addAction(R.drawable.ic_baseline_close_24, "Cancel", cancelDownIntent);

        finishedNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_FIN_CHANNEL_ID);
        finishedNotifyBuilder.setContentTitle("Downloaded").setContentText("File Name")
                .setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_LOW);

        failedNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_FIN_CHANNEL_ID);
        failedNotifyBuilder.setContentTitle("Download Failed").setContentText("File Name")
                .setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_LOW);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any download can start and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(CANCEL_DOWNLOAD_ACTION);
        this.registerReceiver(broadcastReceiver, filter);
        initNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // A restart by the system after it killed the service brings no intent and no download.
        if (intent == null) { return START_NOT_STICKY; }
        String url                  = intent.getStringExtra("url");
        String userAgent            = intent.getStringExtra("userAgent");
        String contentDisposition   = intent.getStringExtra("contentDisposition");
        String mimeType             = intent.getStringExtra("mimeType");
        // A missing length defaults to 0, which showProgress treats as indeterminate.
        long   contentLength        = intent.getLongExtra("contentLength", 0);
        String fileName             = intent.getStringExtra("fileName");

        java.net.Proxy proxy = null;
        // A proxy is used only for a port above 0; with no IP extra it points at the local
        // loopback address.
        int proxyPort = intent.getIntExtra("proxyPort", 0);
        if (proxyPort > 0) {
            String proxyIp = intent.getStringExtra("proxyIp");
            if (proxyIp == null) { proxyIp = "127.0.0.1"; }
            proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort));
        }

        Log.w(TAG, "user agent = " + userAgent);
        bgDownload(url, userAgent, contentDisposition, mimeType, contentLength, fileName, proxy);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One worker thread, so queued downloads run strictly in order, never in parallel.
     */
    Executor executor = Executors.newSingleThreadExecutor();
    private void bgDownload(final String url,
                            final String userAgent,
                            final String contentDisposition,
                            final String mimeType,
                            final long   contentLength,
                            final String fileName,
                            final java.net.Proxy proxy) {
        executor.execute(() -> downloadFile(fileName, url, userAgent, mimeType, contentLength, proxy));
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Only creates the connection object; nothing is sent until headers or the input stream are
     * requested, so request properties can still be set.
     */
    private static HttpURLConnection openConnection(String url, java.net.Proxy proxy) throws IOException {
        CookieManager cookieManager = CookieManager.getInstance();
        URL urlObj = new URL(url);
        HttpURLConnection connection;
        if (proxy == null) {
            connection = (HttpURLConnection) urlObj.openConnection();
        } else {
            connection = (HttpURLConnection) urlObj.openConnection(proxy);
        }
        // Sends the WebView cookies for this address, so downloads that depend on the page's
        // session carry the same cookies.
        connection.setRequestProperty("Cookie", cookieManager.getCookie(url));
        return connection;
    }

    public void downloadFile(String fileName, String url, String userAgent, String mimeType, long contentLength, java.net.Proxy proxy) {
        Log.e(TAG, "downloadFile");
        HttpURLConnection connection = null;
        DownloadOutputStream os = null;
        String finalName = "";

        try {
            connection = openConnection(url, proxy);
            // The User-Agent must be set before any header read below, because reading a header
            // makes the request.
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            // With no name given, the MIME type and file name come from the response headers
            // rather than the intent.
            if (fileName == null) {
                mimeType = connection.getHeaderField("Content-Type");
                fileName = URLUtil.guessFileName(url, connection.getHeaderField("Content-Disposition"), mimeType);
                Log.e(TAG, "set fileName=" + fileName);
            }

            InputStream is = new BufferedInputStream(connection.getInputStream());
            // The output is created only after the input stream opens, so a failed request leaves
            // no empty entry behind.
            os = new DownloadOutputStream(this, fileName, mimeType);
            finalName = os.finalName();
            byte[] buffer = new byte[1024];

            // The total is converted to KB for the notification: 5,000,000 bytes gives 4882.
            // Progress is kept in bytes and divided by 1024 for each update.
            int kbContentLen = (int)(contentLength / 1024);
            int progress = 0;
            int size = 0;
            showProgress(progress, kbContentLen, finalName);
            // Stops at end of stream or once the cancel flag is seen; the flag is checked after
            // each read, so the last buffer read is dropped unwritten.
            while ((size = is.read(buffer)) != -1 && !cancelDownload) {
                os.write(buffer, 0, size);
                progress += size;
                // A notification update is posted for every buffer read, which is at most 1 KB.
                showProgress(progress/1024, kbContentLen, finalName);
            }

            connection.disconnect();
            os.flush();
            os.close();
            is.close();
            // Closing above already ran, and on Q it cleared the pending flag before the partial
            // item is deleted here.
            if (cancelDownload) {
                cancelDownload = false;
                notifyManager.cancel(progressNotifyId);
                os.delete();
            } else {
                // The byte count actually received is passed on as the length.
                finishDownload(finalName, mimeType, os, progress);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onDownloadFailed(finalName);
        } catch (IOException e) {
            e.printStackTrace();
            // Closes and deletes the partial output, if one was created.
            if (os != null) { os.cleanup(); }
            onDownloadFailed(finalName);
        } finally {
            // Makes sure the connection is released on exception paths as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void finishDownload(String filename, String contentType, DownloadOutputStream os, int contentLength) {
        Log.e(TAG, "finishDownload");
        notifyManager.cancel(progressNotifyId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The read-permission flag lets the viewing app open the MediaStore item.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(os.getItemUri(), contentType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            finishedNotifyBuilder.setContentIntent(pendingIntent).setContentText(filename);
            notifyManager.notify(finishedNotifyId++, finishedNotifyBuilder.build());
        } else {

            DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            // addCompletedDownload lists the file in DownloadManager, and the final true asks
            // DownloadManager to show its own completion notification.
            dm.addCompletedDownload(filename, filename, true, contentType, os.getAbsolutePath(), contentLength, true);
        }
    }

    private void onDownloadFailed(String filename) {
        Log.e(TAG, "onDownloadFailed");
        // The failed notice shows the final name, which is empty when failure happened before the
        // output existed.
        notifyManager.cancel(progressNotifyId);
        failedNotifyBuilder.setContentText(filename);
        notifyManager.notify(finishedNotifyId++, failedNotifyBuilder.build());
    }

    private void showProgress(int progress, int contentLen, String fileName) {
        // A total of 0 or below shows an indeterminate bar.
        final boolean indeterminate = contentLen <= 0;
        // When progress reaches a known total, only the title changes and the text keeps the file
        // name.
        if (!indeterminate && progress == contentLen) {
            progressNotifyBuilder.setContentTitle("Download complete");
        } else {
            progressNotifyBuilder.setContentTitle("Downloading");
            progressNotifyBuilder.setContentText(fileName);
        }
        progressNotifyBuilder.setProgress(contentLen, progress, indeterminate);
        notifyManager.notify(progressNotifyId, progressNotifyBuilder.build());
    }

    /**
     * Only raises the flag; the executor thread's loop does the stopping and deletion.
     */
    public void onCancel(Context context, Intent intent) {
        Log.e(TAG, "onCancel");
        cancelDownload = true;
    }
}
