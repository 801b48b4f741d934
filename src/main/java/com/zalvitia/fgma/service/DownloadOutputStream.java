/*
 * Saves a download into the shared Downloads area, picking the storage route by Android version.
 * On Q and later the constructor inserts a pending MediaStore Downloads item and writes through
 * the content resolver. Earlier versions write a plain file in the public Downloads directory,
 * under a name that does not clash with existing files. Callers write and flush through the
 * wrapper, then close it; on Q, closing also clears the pending flag. delete or cleanup removes
 * the entry after a cancel or failure, and the path, final name and item URI come from whichever
 * branch the constructor took.
 */
package com.zalvitia.fgma.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadOutputStream {
    /**
     * Stays null on the pre-Q branch, so getItemUri returns null there.
     */
    private Uri itemUri = null;
    ContentResolver resolver;

    private final OutputStream output;
    private final String finalFileName;
    private final String path;
    /**
     * Set only on the Q branch; close runs it at most once and then clears it.
     */
    private Runnable postExec;

    public DownloadOutputStream(Context context, final String fileName, String mime) throws FileNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver = context.getContentResolver();
            // The requested name is used as given on this branch; no clash check is done here.
            finalFileName = fileName;
            Log.w("downloading", "MediaStore, finalName = " + fileName);

            ContentValues collectionDetails = new ContentValues();
            collectionDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            collectionDetails.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // A pending item is hidden from other apps until the update in postExec clears the
            // flag.
            collectionDetails.put(MediaStore.MediaColumns.IS_PENDING, true);

            Uri base = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            itemUri = resolver.insert(base, collectionDetails);
            // This is the path part of the content URI, not a file-system path.
            path = itemUri.getPath();
            output = resolver.openOutputStream(itemUri);

            postExec = () -> {
                //将is_pending设为false，告知其他应用该文件已经完成，可以使用
                collectionDetails.put(MediaStore.MediaColumns.IS_PENDING, false);
                resolver.update(itemUri, collectionDetails, null, null);
            };
        } else {

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // On a clash this returns a numbered variant, so the stored name may differ from the
            // requested one.
            finalFileName = findAvailableName(downloadDir, fileName);
            Log.w("downloading", "getExternalStoragePublicDirectory, finalName = " + finalFileName);
            Log.w("downloading", "downloadDir = " + downloadDir.getAbsolutePath());
            File downloadFile = new File(downloadDir, finalFileName);
            output = new FileOutputStream(downloadFile);
            path = downloadFile.getAbsolutePath();
        }
    }

    /**
     * Removes the item by URI on Q, or the file at path on older versions, and only logs the
     * outcome. It does not close the stream; cleanup closes first.
     */
    public void delete() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int del = resolver.delete(itemUri, null, null);
            if (del > 0) {
                Log.w("downloading", "cancel, resolver.delete file success");
            }else {
                Log.e("downloading", "cancel, resolver.delete file failed");
            }
        } else {

            File down = new File(path);
            if (down.delete()) {
                Log.w("downloading", "cancel, File.delete file success");
            }else {
                Log.e("downloading", "cancel, File.delete file failed");
            }

        }
    }

    public void write(byte[] buffer, int offset, int size) throws IOException {
        output.write(buffer, offset, size);
    }
    public void flush() throws IOException {
        output.flush();
    }
    public void close() throws IOException {
        // The stream is closed before the pending flag is cleared, so other apps only see the item
        // once all bytes are written.
        output.close();
        if (postExec != null) {
            postExec.run();
            postExec = null;
        }
    }

    public String getAbsolutePath() {
        return path;
    }
    public String finalName() { return finalFileName; }
    public Uri   getItemUri() { return itemUri; }

    /**
     * Splits at the last dot and counts upward until a free name is found: if "report.pdf" exists
     * it tries "report(1).pdf", then "report(2).pdf". "a.tar.gz" becomes "a.tar(1).gz".
     */
    private static String findAvailableName(File dir, String fileName) {
        File target = new File(dir, fileName);
        if (!target.exists()) { return fileName; } // name work well

        int index = fileName.lastIndexOf('.');
        // With no dot the whole name is the base and the extension is empty, so "notes" becomes
        // "notes(1)".
        if (index < 0) { index = fileName.length(); } // no extension
        String namePart = fileName.substring(0, index);
        String extPart = fileName.substring(index);
        int counter = 1;

        while (true) {
            String next = namePart + "("+(counter++)+")" + extPart;
            target = new File(dir, next);
            if (!target.exists()) { return next; }
        }
    }

    /**
     * A close error is only printed, so deletion still runs.
     */
    public void cleanup() {
        try { close(); } catch (IOException e) { e.printStackTrace(); }
        delete();
    }
}
