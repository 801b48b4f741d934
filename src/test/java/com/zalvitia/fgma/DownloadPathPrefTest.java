/*
 * Robolectric tests of DownloadPathPref's dialog, each on a fresh settings screen from
 * DownloadPathExample. They cover saving a path that can't be made a folder, picking a folder in
 * the file explorer, and restoring the public downloads folder. press clicks a dialog button and
 * returns the latest dialog, which is a new one when the preference reopens or opens another
 * dialog. assertKept checks both the preference's text and the value stored in the app's
 * preference file.
 */
package com.zalvitia.fgma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadPathPrefTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own screen.
     */
    private final DownloadPathExample.Settings screen = DownloadPathExample.settings();
    private final DownloadPathPref pref = screen.pref();

    private static AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets any dialog shown in response be created before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertKept(String path) {
        assertEquals(path, pref.getText());
        assertEquals(path, screen.getSharedPreferences(WJSettings.PREF_WJ, Context.MODE_PRIVATE)
                .getString(WJSettings.PREF_DOWNLOAD_PATH, null));
    }

    @Test
    public void saveReopensOnInvalidPathAndKeepsFolderMade() throws Exception {
        // A plain file as the parent means the path "plain/dl" can't be created as a folder.
        File file = new File(screen.getFilesDir(), "plain");
        assertTrue(file.createNewFile());
        AlertDialog dialog = DownloadPathExample.tap(screen);
        pref.getEditText().setText(new File(file, "dl").getPath());
        // The save fails, so a new dialog titled "Invalid path" appears in place of the first one.
        AlertDialog again = press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals("Invalid path", shadowOf(again).getTitle());

        File folder = new File(screen.getFilesDir(), "a/b");
        pref.getEditText().setText(folder.getPath());
        // The missing parents a and b are created. The same dialog closes, so no new dialog was
        // shown.
        assertSame(again, press(again, DialogInterface.BUTTON_POSITIVE));
        assertFalse(again.isShowing());
        assertTrue(folder.isDirectory());
        assertKept(folder.getPath());
        dialog = DownloadPathExample.tap(screen);
        // Opened again normally, the dialog has its usual title and shows the saved path.
        assertEquals("Download folder", shadowOf(dialog).getTitle());
        assertEquals(folder.getPath(), pref.getEditText().getText().toString());
    }

    @Test
    public void choosePathTakesFolderPickedInExplorer() {
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "movies");
        assertTrue(folder.mkdirs());
        // The negative button opens the file explorer at the external storage root. ".." comes
        // first because the root has a parent.
        AlertDialog explorer = press(DownloadPathExample.tap(screen), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(root.getPath(), shadowOf(explorer).getTitle());
        List<CharSequence> items = Arrays.asList(shadowOf(explorer).getItems());
        assertEquals("..", items.get(0));
        // Tapping the folder's name opens a fresh explorer dialog for that folder.
        shadowOf(explorer).clickOnItem(items.indexOf("movies"));
        shadowOf(Looper.getMainLooper()).idle();
        explorer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(folder.getPath(), shadowOf(explorer).getTitle());

        // OK in the explorer saves the folder's absolute path and brings the preference dialog
        // back with the path filled in.
        AlertDialog dialog = press(explorer, DialogInterface.BUTTON_POSITIVE);
        assertKept(folder.getAbsolutePath());
        assertTrue(dialog.isShowing());
        assertEquals(folder.getAbsolutePath(), pref.getEditText().getText().toString());
    }

    @Test
    public void defaultPutsBackPublicDownloads() {
        // Runs with the app started; the finally stops it so its activities and services do not
        // outlive the test.
        AppRunner runner = AppRunner.startBrowser();
        try {
            pref.setText("/elsewhere");
            // The neutral button puts back the public downloads folder. The folder is saved and
            // shown, and the dialog stays open.
            AlertDialog dialog = press(DownloadPathExample.tap(screen), DialogInterface.BUTTON_NEUTRAL);
            String downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            assertKept(downloads);
            assertTrue(dialog.isShowing());
            assertEquals(downloads, pref.getEditText().getText().toString());
        } finally {
            runner.stop();
        }
    }
}
