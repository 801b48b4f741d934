/*
 * Launches the app from its launcher under Robolectric and waits up to 20 seconds for the first
 * tab. It then prints the start dialog's message, the front activity, the address bar, the tab
 * count, the first tab's loaded address and the local proxy port. It asserts nothing beyond the
 * wait succeeding.
 */
package com.zalvitia.fgma;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric (README): brings the browser up from its launcher and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        AppRunner runner = new AppRunner();
        runner.launch();
        // Taken right after launch, so the finally block can report the dialog even when the wait
        // times out.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        try {
            runner.waitFor(() -> LaunchPad.webviews.size() > 0, 20000);
        } finally {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        MyWebView tab = LaunchPad.webviews.get(LaunchPad.curWebView);
        System.out.println("screen: " + runner.front().get().getClass().getSimpleName()
                + ", title " + runner.front().get().getTitle());
        System.out.println("address bar: " + LaunchPad.urlTextSmall.getText());
        System.out.println("tabs: " + LaunchPad.tabtextview.getText());
        System.out.println("tab 1 loads: " + shadowOf(tab).getLastLoadedUrl());
        System.out.println("local proxy port: " + ProxyUtils.LOCAL_PROXY_PORT);
        runner.stop();
    }
}
