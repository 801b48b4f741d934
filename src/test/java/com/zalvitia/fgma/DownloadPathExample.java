package com.zalvitia.fgma;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * README example: DownloadPathPref hosted in a settings screen the way an app declares it, its
 * dialog opened by a tap on the preference.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPathExample {
    /**
     * A settings screen holding the preference as the README's XML declares it, in the preference
     * file the app reads the download folder from (WJSettings.PREF_WJ).
     */
    public static class Settings extends PreferenceActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName(WJSettings.PREF_WJ);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            screen.addPreference(new DownloadPathPref(this, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, WJSettings.PREF_DOWNLOAD_PATH)
                    .addAttribute(android.R.attr.title, "@string/pref_download_path")
                    .addAttribute(android.R.attr.dialogTitle, "@string/pref_download_path")
                    .build()));
            setPreferenceScreen(screen);
        }

        public DownloadPathPref pref() {
            return (DownloadPathPref) findPreference(WJSettings.PREF_DOWNLOAD_PATH);
        }
    }

    /** Opens the settings screen. */
    public static Settings settings() {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Taps the preference in the screen's list, as a user would, and returns its dialog. */
    public static AlertDialog tap(Settings screen) {
        ListView list = screen.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void example() {
        Settings screen = settings();
        System.out.println("preference: " + screen.pref().getTitle());
        AlertDialog dialog = tap(screen);
        System.out.println("dialog title: " + shadowOf(dialog).getTitle());
        System.out.println("text: \"" + screen.pref().getEditText().getText() + "\"");
        System.out.println("buttons: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + " | " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                + " | " + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }
}
