/*
 * Exercises the tab list shared through LaunchPad's static fields: webviews holds the tabs,
 * curWebView the current index, and tabtextview shows the count. The tab screen is a TabActivity
 * opened with popTab, where radio buttons pick a tab and addTab, delTab and switchView act on it.
 * Results come back to LaunchPad either when that screen closes or through onActivityResult, which
 * pick simulates. Only the current tab is attached to a parent view, and the tests check this
 * after each change.
 */
package com.zalvitia.fgma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabTest {
    private static final String HOME = "http://m.homepage.example";
    private AppRunner runner;
    private LaunchPad lp;

    @Before
    public void setUp() {
        runner = AppRunner.startBrowser();
        lp = runner.activity(LaunchPad.class);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private TabActivity openTabs() {
        lp.popTab(LaunchPad.tabtextview);
        runner.pump();
        // popTab starts the tab screen; after pumping, it is the front activity.
        return (TabActivity) runner.front().get();
    }

    private void newTab() {
        openTabs().addTab(null);
        runner.pump();
    }

    private static MyWebView tab(int i) {
        return LaunchPad.webviews.get(i);
    }

    private void pick(int i) {
        // Simulates the tab screen returning a chosen index, passed as a string in the "tabaction"
        // extra.
        lp.onActivityResult(LaunchPad.REQUEST_NEW_TAB, Activity.RESULT_OK,
                new Intent().putExtra("tabaction", "" + i));
    }

    private static RadioGroup radios(TabActivity t) {
        return t.findViewById(R.id.radioGroup);
    }

    @Test
    public void tabScreenNewAndSwitch() {
        TabActivity t = openTabs();
        assertEquals(HOME, tab(0).snapshot_url);
        assertEquals(1, radios(t).getChildCount());
        assertEquals(1, ((ViewPager) t.findViewById(R.id.pager)).getAdapter().getCount());

        t.addTab(null);
        runner.pump();
        assertSame(lp, runner.front().get());
        assertEquals(2, LaunchPad.webviews.size());
        // The new tab is appended and becomes current: index 1, count "2".
        assertEquals(1, LaunchPad.curWebView);
        assertEquals("2", LaunchPad.tabtextview.getText().toString());
        // A new tab loads nothing and shows the large search view with an empty address.
        assertNull(shadowOf(tab(1)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, LaunchPad.searchviewlarge.getVisibility());
        assertEquals("", LaunchPad.urlText.getText().toString());
        // The previous tab is detached from the layout.
        assertNull(tab(0).getParent());

        t = openTabs();
        assertEquals(2, radios(t).getChildCount());
        // Radio ids follow tab indexes here, so id 1 is the current tab.
        assertEquals(1, radios(t).getCheckedRadioButtonId());
        radios(t).getChildAt(0).performClick();
        // Clicking the pager confirms the checked tab and returns to LaunchPad with it.
        t.findViewById(R.id.pager).performClick();
        runner.pump();
        assertSame(lp, runner.front().get());
        assertEquals(0, LaunchPad.curWebView);
        assertNotNull(tab(0).getParent());
        assertNull(tab(1).getParent());
        assertEquals(HOME, LaunchPad.urlTextSmall.getText().toString());
    }

    @Test
    public void deleteTabs() {
        newTab();
        newTab();
        List<MyWebView> tabs = new ArrayList<>(LaunchPad.webviews);
        TabActivity t = openTabs();
        radios(t).getChildAt(0).performClick();
        // Deletes the checked tab, the first one, leaving tabs 1 and 2.
        t.delTab(null);
        assertEquals(List.of(tabs.get(1), tabs.get(2)), LaunchPad.webviews);
        assertEquals(2, radios(t).getChildCount());
        t.delTab(null);
        t.delTab(null);
        // Three deletions from three tabs leave one, so the last tab survives.
        assertEquals(List.of(tabs.get(2)), LaunchPad.webviews);
        assertEquals(1, radios(t).getChildCount());
        t.switchView();
        runner.pump();
        // With one tab left, switchView makes it current at index 0 and attaches it.
        assertEquals(0, LaunchPad.curWebView);
        assertNotNull(tabs.get(2).getParent());
        assertEquals("1", LaunchPad.tabtextview.getText().toString());
    }

    @Test
    public void atMostEightTabs() {
        // Starting from one tab, the loop reaches TAB_LIMIT tabs.
        for (int i = 1; i < TabActivity.TAB_LIMIT; i++) newTab();
        TabActivity t = openTabs();
        t.addTab(null);
        runner.pump();
        // The extra add is refused with a toast, and the tab screen stays in front.
        assertEquals("At most 8 tabs are allowed", ShadowToast.getTextOfLatestToast());
        assertSame(t, runner.front().get());
        assertEquals(8, LaunchPad.webviews.size());
        assertFalse(tab(0).getSettings().supportMultipleWindows());
    }

    @Test
    public void windowOpenedByPageBecomesTab() {
        MyWebView opener = tab(0);
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        List<WebView> delivered = new ArrayList<>();
        // The handler records the WebView the app places in the transport, taking the place of the
        // opener's side when the message is sent.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper(), m -> {
            delivered.add(((WebView.WebViewTransport) m.obj).getWebView());
            return true;
        }), 1, transport);
        // Returning true means the app accepted the new window.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, msg));
        runner.pump();
        assertEquals(2, LaunchPad.webviews.size());
        assertEquals(1, LaunchPad.curWebView);
        // The new tab is the one handed back through the transport.
        assertEquals(List.of(tab(1)), delivered);
        assertNotNull(tab(1).getParent());
        assertNull(opener.getParent());
        assertEquals("2", LaunchPad.tabtextview.getText().toString());
        assertFalse(opener.getSettings().supportMultipleWindows());
    }

    @Test
    public void deleteWebViewIndexRules() {
        newTab();
        newTab();
        List<MyWebView> t = new ArrayList<>(LaunchPad.webviews);
        // Out-of-range index: nothing is removed, and the current index 2 is returned.
        assertEquals(2, LaunchPad.deleteWebView(5));
        assertEquals(3, LaunchPad.webviews.size());
        // Removing a tab before the current one shifts it down: t2 moves from index 2 to 1 and
        // stays attached.
        assertEquals(1, LaunchPad.deleteWebView(0));
        assertEquals(List.of(t.get(1), t.get(2)), LaunchPad.webviews);
        assertNotNull(t.get(2).getParent());
        // Removing the current last tab makes the one before it current and attached: index 0, t1.
        assertEquals(0, LaunchPad.deleteWebView(1));
        assertEquals(List.of(t.get(1)), LaunchPad.webviews);
        assertNotNull(t.get(1).getParent());
        assertNull(t.get(2).getParent());
        // The only tab is never removed; 0 is returned.
        assertEquals(0, LaunchPad.deleteWebView(0));
        assertEquals(List.of(t.get(1)), LaunchPad.webviews);

        newTab();
        newTab();
        t = new ArrayList<>(LaunchPad.webviews);
        pick(1);
        // Removing the current middle tab makes the next one, t2, current at the same index 1.
        assertEquals(1, LaunchPad.deleteWebView(1));
        assertEquals(List.of(t.get(0), t.get(2)), LaunchPad.webviews);
        assertNotNull(t.get(2).getParent());
        pick(0);
        // Removing a tab after the current one leaves the current index 0 unchanged.
        assertEquals(0, LaunchPad.deleteWebView(1));
        assertEquals(List.of(t.get(0)), LaunchPad.webviews);
        assertEquals("1", LaunchPad.tabtextview.getText().toString());
    }
}
