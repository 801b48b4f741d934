/*
 * Robolectric tests of the browser screen of a started app: the address bar, the page controls,
 * the menu and back keys, copying what was long-pressed, and the back press in the progress
 * dialog. setUp starts the app with AppRunner and takes the current web view from LaunchPad's
 * static fields. The tests work with LaunchPad's static views directly. engineCalls wraps the web
 * view's provider in a recording proxy, to see calls the shadow does not count.
 */
package com.zalvitia.fgma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The address the fresh browser shows in the bar, and the page goHome loads.
     */
    private static final String HOME = "http://m.homepage.example";
    private AppRunner runner;
    private LaunchPad lp;
    private MyWebView web;

    @Before
    public void setUp() {
        runner = AppRunner.startBrowser();
        lp = runner.activity(LaunchPad.class);
        web = LaunchPad.webviews.get(LaunchPad.curWebView);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Types text into the bar and sends an editor action. The result tells whether LaunchPad
     * handled the action.
     */
    private boolean go(String text, int action) {
        LaunchPad.urlText.setText(text);
        return lp.onEditorAction(LaunchPad.urlText, action, null);
    }

    /** Records the calls that reach the engine behind the web view. */
    private static List<String> engineCalls(WebView w) {
        List<String> calls = new ArrayList<>();
        // mProvider is WebView's internal provider field. Swapping in a proxy logs each method
        // name, then passes the call on to the original provider with the same arguments.
        Object engine = ReflectionHelpers.getField(w, "mProvider");
        ReflectionHelpers.setField(w, "mProvider", Proxy.newProxyInstance(
                WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
                (p, m, a) -> {
                    calls.add(m.getName());
                    return m.invoke(engine, a);
                }));
        // Only calls made after the swap are recorded, so the list holds just what the test does
        // from here on.
        return calls;
    }

    @Test
    public void addressBar() {
        long now = SystemClock.uptimeMillis();
        // A touch on the small bar switches to the large bar, filled in with the current address.
        LaunchPad.urlTextSmall.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, LaunchPad.searchviewlarge.getVisibility());
        assertEquals(View.GONE, LaunchPad.searchviewsmall.getVisibility());
        assertEquals(HOME, LaunchPad.urlText.getText().toString());

        assertTrue(go("example.org/a?b=1", EditorInfo.IME_ACTION_GO));
        assertEquals("http://example.org/a?b=1", loaded());
        assertTrue(go("https://example.org/", EditorInfo.IME_NULL));
        assertEquals("https://example.org/", loaded());
        // Text with a space becomes a search query, with spaces turned into "+". The editor path
        // adds "ud=1".
        assertTrue(go("big cats", EditorInfo.IME_ACTION_DONE));
        assertEquals("http://www.google.com/search?q=big+cats&ud=1", loaded());
        // Blank text and the NEXT action are not handled and load nothing, so the last URL stays.
        assertFalse(go("   ", EditorInfo.IME_ACTION_GO));
        assertFalse(go("example.com", EditorInfo.IME_ACTION_NEXT));
        assertEquals("http://www.google.com/search?q=big+cats&ud=1", loaded());

        // The search button trims the text and adds no "ud" parameter. A blank field loads
        // nothing.
        LaunchPad.urlText.setText(" big cats ");
        LaunchPad.searchButton.performClick();
        assertEquals("http://www.google.com/search?q=big+cats", loaded());
        LaunchPad.urlText.setText("example.com");
        LaunchPad.searchButton.performClick();
        assertEquals("http://example.com", loaded());
        LaunchPad.urlText.setText(" ");
        LaunchPad.searchButton.performClick();
        assertEquals("http://example.com", loaded());
    }

    @Test
    public void pageControls() {
        // The exact list asserted below shows which of these steps reached the engine: cancel and
        // the two size buttons. Back, forward and reload are counted by the shadow instead.
        List<String> calls = engineCalls(web);
        ShadowWebView engine = shadowOf(web);
        // Two history entries give back and forward somewhere to go.
        engine.pushEntryToHistory("http://a.example/");
        engine.pushEntryToHistory("http://b.example/");
        View menu = LaunchPad.menuview;

        lp.backQuery(menu);
        assertEquals(1, engine.getGoBackInvocations());
        lp.forwardQuery(menu);
        assertEquals(1, engine.getGoForwardInvocations());
        int reloads = engine.getReloadInvocations();
        LaunchPad.refresh.performClick();
        assertEquals(reloads + 1, engine.getReloadInvocations());
        LaunchPad.cancelSmall.performClick();
        lp.sizeUp(menu);
        lp.sizeDown(menu);
        assertEquals(List.of("stopLoading", "zoomIn", "zoomOut"), calls);
        go("example.com", EditorInfo.IME_ACTION_GO);
        lp.goHome(menu);
        assertEquals(HOME, loaded());

        lp.displayMenuBar(menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        lp.displayMenuBar(menu);
        assertEquals(View.GONE, menu.getVisibility());
        // The MENU key shows the menu bar and reports the key as handled.
        assertTrue(lp.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(View.VISIBLE, menu.getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // BACK hides a visible menu without going back. With the menu hidden, BACK goes back while
        // the history allows it. Once it can't, BACK shows the menu instead.
        assertTrue(lp.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(1, engine.getGoBackInvocations());
        assertTrue(lp.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, engine.getGoBackInvocations());
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(lp.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, engine.getGoBackInvocations());
        assertEquals(View.VISIBLE, menu.getVisibility());

        LaunchPad.bDangerMode = true; // no page has started yet, so its own history is empty
        try {
            // In this mode refresh still calls the engine's reload, as the count checked after the
            // finally shows.
            LaunchPad.refresh.performClick();
            lp.backQuery(menu);
            lp.forwardQuery(menu);
        } finally {
            // The flag is static, so it is reset even if a step throws.
            LaunchPad.bDangerMode = false;
        }
        assertEquals(reloads + 2, engine.getReloadInvocations());
    }

    @Test
    public void longPressCopies() {
        ClipboardManager clipboard = (ClipboardManager) lp.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each pair is a hit type and the text it carries. The first item of the dialog the long
        // press opens copies that text.
        Object[][] hits = {
                {HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/x"},
                {HitTestResult.EMAIL_TYPE, "me@example.org"},
                {HitTestResult.PHONE_TYPE, "+15551234"}};
        for (Object[] hit : hits) {
            shadowOf(web).setHitTestResult(
                    ShadowWebView.createHitTestResult((Integer) hit[0], (String) hit[1]));
            assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
            // pump lets the dialog be shown before it is looked up.
            runner.pump();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals(hit[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void progressDialogBackReachesActivity() {
        MyProgressDialog pd = MyProgressDialog.showDialog(lp, "t", "m");
        assertTrue(pd.isShowing());
        assertTrue(pd.isIndeterminate());
        assertTrue(shadowOf(pd).isCancelable());
        // Back closes the dialog and reaches the activity, which then shows the menu bar.
        pd.onBackPressed();
        assertFalse(pd.isShowing());
        assertEquals(View.VISIBLE, LaunchPad.menuview.getVisibility());
    }
}
