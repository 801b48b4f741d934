/*
 * Shows a folder-by-folder browser as a chain of AlertDialogs. loadFolder sets currentPath and
 * entries, and showDialog builds a dialog from them. Tapping an entry reloads that state for the
 * chosen folder and opens a fresh dialog. With the select-folder option set, the positive button
 * hands the folder shown to the added listeners. The constructor loads the start folder, so
 * showDialog can be called right away.
 */
package com.zalvitia.fgma;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder browser: a dialog that lists the subfolders of the folder shown and the way up. Tapping
 * an entry opens it; with the select-folder option on, a button chooses the folder shown.
 */
public class FileExplorer {
    private static final String TAG = "explorer";
    private static final String PARENT_DIR = "..";
    private final Context context;
    private final ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
    private boolean selectDirectoryOption = false;
    private File currentPath;
    /**
     * Names listed in the dialog, in the same order as the tap index `which`. The list starts with
     * ".." only when the folder has a parent.
     */
    private String[] entries;

    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }

    public FileExplorer(Context context, File path) {
        this.context = context;
        loadFolder(path);
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        dirListenerList.add(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Read when the button is pressed, so listeners get the folder this dialog shows.
                final File chosen = currentPath;
                Log.d(TAG, "folder chosen: " + chosen);
                dirListenerList.fireEvent(listener -> listener.directorySelected(chosen));
            });
        }
        // entries is only replaced in loadFolder just before a new dialog is built, so
        // entries[which] matches this dialog's list.
        builder.setItems(entries, (dialog, which) -> {
            String entry = entries[which];
            // ".." is only listed when a parent exists, so getParentFile is not null here.
            File next = entry.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, entry);
            dialog.dismiss();
            loadFolder(next);
            showDialog();
        });
        builder.show();
    }

    private void loadFolder(File path) {
        currentPath = path;
        List<String> list = new ArrayList<String>();
        // The file-system root has no parent and gets no way-up entry.
        if (path.getParentFile() != null) {
            list.add(PARENT_DIR);
        }
        // File.list returns null when the path is not a readable directory; the dialog then shows
        // only the way up, if there is one.
        String[] folders = path.list((dir, name) -> new File(dir, name).isDirectory());
        if (folders != null) {
            // Sorted in String order, so uppercase names come before lowercase ones.
            Arrays.sort(folders);
            list.addAll(Arrays.asList(folders));
        }
        entries = list.toArray(new String[0]);
    }
}
