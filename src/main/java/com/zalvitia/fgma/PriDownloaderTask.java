/*
 * Downloads one URL into the public Downloads directory and reports through dialogs and a
 * notification. The constructor asks for storage write permission and takes a notification id;
 * doInBackground waits for the permission if needed, shows where the file goes, posts a progress
 * notification, calls Tun.downloadFile and shows the outcome. onPostExecute then swaps that
 * notification, under the same id, for a done or error one, judged by the filename field.
 */
package com.zalvitia.fgma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PriDownloaderTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "download";
    private NotificationCompat.Builder mBuilder = null;
    private NotificationManager mNotifyManager;
    private String url = null;
    private String filename = null;
    private Activity parentact = null;

    protected int id = -1;
    /**
     * Next id to hand out: the first task gets 100, the next 101, and so on.
     */
    protected static int NOTIF_ID_BASE = 100;
    /**
     * Maps each task's id to the task; writes lock on the map itself.
     */
    protected static HashMap notifmap = new HashMap();

    private String proxyip = null;
    private PendingIntent emptyIntent = null;
    // 0 once the storage permission is granted
    private int permit = 0;

    /**
     * Shared by all tasks and handed to Tun.waitForPermit while a task waits for the storage
     * permission.
     */
    protected static AtomicInteger storagePermReqState = new AtomicInteger(Tun.PERMISSION_NOT_REQUESTED_YET);

    public PriDownloaderTask(Activity aact, String pip) {
        // The task is built even without the permission; doInBackground and onPostExecute check
        // the stored result.
        permit = Tun.requestPermit(aact, Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestCode.PERMISSION_FOR_DOWNLOAD);
        Log.d(TAG, "permit granted 0");
        parentact = aact;
        proxyip = pip;
        // create notification
        id = NOTIF_ID_BASE ++;
        synchronized(notifmap) {
            notifmap.put(id, this);
        }
    }

    @Override
    protected String doInBackground(String ... params) {
        // Expects four parameters in order: URL, user agent, content disposition and MIME type;
        // fewer throw an ArrayIndexOutOfBoundsException.
        url = params[0];
        String guserAgent = params[1];
        String gcontentDisposition = params[2];
        String gmimetype = params[3];
        Log.d(TAG, "download in background..." + url);

        // storage permission not granted yet: wait for it, give up if it isn't granted
        if (permit != 0) {
            // On failure the task returns before any notification exists and permit keeps its
            // value.
            if (!Tun.waitForPermit(parentact, storagePermReqState)) {
                // can't wait for permission, give up
                parentact.runOnUiThread(() ->
                        Toast.makeText(parentact,
                                parentact.getResources().getText(R.string.download_no_permit).toString(),
                                Toast.LENGTH_SHORT).show()
                );
                return null;
            }
            // Cleared so onPostExecute does not treat the task as stopped for lack of permission.
            permit = 0;
        }

        Intent dummyIntent = new Intent("");
        emptyIntent = PendingIntent.getActivity(parentact, 0, dummyIntent, 0);

        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        try {
            // The notice is posted to the UI thread and not waited for, so the download starts
            // while it shows.
            parentact.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentact);
                builder.setCancelable(false);
                String downloadatt = parentact.getResources().getText(R.string.download_att).toString();
                File downloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String abdownpath = "";
                try {
                    // Swaps the $downloadpath$ placeholder in the text for the Downloads path; if
                    // the canonical path cannot be read, the saved download-path preference is
                    // used instead.
                    abdownpath = downloadatt.replace("$downloadpath$", downloadpath.getCanonicalPath());
                } catch (IOException e) {
                    abdownpath = downloadatt.replace("$downloadpath$", LaunchPad.sharedPref.getString(WJSettings.PREF_DOWNLOAD_PATH, ""));
                }
                builder.setMessage(abdownpath);
                builder.setPositiveButton(parentact.getResources().getText(R.string.back), (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
            });
            mNotifyManager = (NotificationManager) parentact.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(parentact);
            mBuilder.setContentTitle(parentact.getResources().getText(R.string.downloading).toString())
                    .setContentText(url)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setProgress(0, 0, true)
                    .setContentIntent(emptyIntent);
            Notification n = mBuilder.build();
            // Indeterminate progress under this task's id; onPostExecute reuses the id so its
            // notification replaces this one.
            mNotifyManager.notify(id, n);

            // guess the filename from the url, then download
            String realname = Tun.downloadFile(URLUtil.guessFileName(url, gcontentDisposition, gmimetype), url, null, downloadDir, guserAgent);
            filename = realname;
            // Only a non-blank name becomes an absolute path; null or blank stays as is and later
            // counts as an error.
            if (realname != null && realname.trim().length() > 0) {
                filename = new File(downloadDir, realname).getAbsolutePath();
            }
            Log.d(TAG, "background download done " + filename);

            parentact.runOnUiThread(() -> {
                String abdownpath;
                if (realname == null) {
                    abdownpath = parentact.getResources().getText(R.string.download_error).toString();
                } else if (realname.equals("")) {
                    abdownpath = parentact.getResources().getText(R.string.download_save_error).toString();
                } else {
                    String downloadatt = parentact.getResources().getText(R.string.saved).toString();
                    File downloadpath = new File(downloadDir, realname);
                    try {
                        abdownpath = downloadatt.replace("$downloadpath$", downloadpath.getCanonicalPath());
                    } catch (IOException e) {
                        abdownpath = downloadatt.replace("$downloadpath$",
                                LaunchPad.sharedPref.getString(WJSettings.PREF_DOWNLOAD_PATH, "") + "/" + realname);
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(parentact);
                builder.setCancelable(false);
                builder.setMessage(abdownpath);
                builder.setPositiveButton(parentact.getResources().getText(R.string.back), (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
            });

            return realname;
        } catch (Exception e) {
            Log.d(TAG, "download error:" + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "download onPostExecute ...");
        // permit is still -1 only when waiting for the permission failed, and then no notification
        // was built, so this one is left alone.
        if (permit == -1) {
            super.onCancelled();
            return;
        }
        super.onPostExecute(result);
        String filedesc;
        // Success is judged by filename, not by result: a non-blank absolute path gives the done
        // title with the path, anything else the error title with the URL.
        if (filename != null && filename.trim().length() > 0) {
            // successful download
            filedesc = filename;
            mBuilder.setContentTitle(parentact.getResources().getText(R.string.download_done).toString());
        } else {
            filedesc = url;
            mBuilder.setContentTitle(parentact.getResources().getText(R.string.download_error).toString());
        }
        mBuilder.setContentText(filedesc);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        mBuilder.setProgress(0, 0, false);

        Notification n = mBuilder.build();
        // Auto-cancel removes the notification when tapped, and only-alert-once keeps this update
        // from sounding again.
        n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        n.contentIntent = emptyIntent;
        mNotifyManager.notify(id, n);
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void ... values) {
        super.onProgressUpdate(values);
    }

}
