/*
 * Robolectric tests of the app as a whole. Each test starts the browser through AppRunner, and
 * tearDown stops it. They cover leaving from the menu, tapping the result notification to bring
 * the running app back to the front, and how the no-cookie preference sets the WebView cookie
 * policy at start.
 */
package com.zalvitia.fgma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {
    private AppRunner runner;

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void exitFromMenu() {
        runner = AppRunner.startBrowser();
        LaunchPad lp = runner.activity(LaunchPad.class);
        lp.exitApp(LaunchPad.menuview);
        // pump lets ExitActivity be created and destroys each activity that finished.
        runner.pump();
        assertTrue(lp.isDestroyed());
        assertTrue(runner.activities.isEmpty());
        // Exiting must unbind two service connections; AppRunner makes ProxyService and
        // UpdateService bindable.
        assertEquals(2, shadowOf(runner.app).getUnboundServiceConnections().size());
    }

    @Test
    public void resultNotificationTapBringsAppUp() throws Exception {
        runner = AppRunner.startBrowser();
        LaunchPad lp = runner.activity(LaunchPad.class);
        NotificationManager nm = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        lp.m_us.doNotify(102);
        Notification result = shadowOf(nm).getAllNotifications().get(0);
        result.contentIntent.send();
        // Sending the PendingIntent only queues the start. Idling the main looper records it so
        // that it can be peeked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(),
                shadowOf(runner.app).peekNextStartedActivity().getComponent().getClassName());
        // pump creates StartActivity, which starts LaunchPad. AppRunner keeps one live instance
        // per class, so the existing LaunchPad gets the intent and stays in front.
        runner.pump();
        assertSame(lp, runner.front().get());
        // Afterwards the first notification is the running one, as its title shows.
        Notification running = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(lp.getString(R.string.freegate_running),
                running.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noCookieFlag() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(WJSettings.PREF_WJ, Context.MODE_PRIVATE);
        prefs.edit().putString(WJSettings.PREF_DOWNLOAD_PATH, "/sdcard/dl")
                .putBoolean(WJSettings.PREF_NO_COOKIE, true).commit();
        runner = AppRunner.startBrowser();
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertEquals("/sdcard/dl", prefs.getString(WJSettings.PREF_DOWNLOAD_PATH, null));
        // Stopped here so that the next start reads the cleared preferences; tearDown then stops
        // the second runner.
        runner.stop();

        // With the file cleared, the flag is absent and cookies are accepted again.
        RuntimeEnvironment.getApplication().getSharedPreferences(WJSettings.PREF_WJ, Context.MODE_PRIVATE)
                .edit().clear().commit();
        runner = AppRunner.startBrowser();
        assertTrue(CookieManager.getInstance().acceptCookie());
    }
}
