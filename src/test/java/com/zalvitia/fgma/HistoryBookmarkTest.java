/*
 * Checks how the browser records history and bookmarks, and how its popup lists manage them. A
 * page "loads" when the test types into the address bar and then reports progress 100 with a title
 * chosen through the TitledWebView shadow. Stored entries are read straight from LaunchPad.db.
 * Entries are compared as "title url" strings both on screen and in storage, and manage runs the
 * same dialog and clear-all steps over either list.
 */
package com.zalvitia.fgma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HistoryBookmarkTest.TitledWebView.class)
public class HistoryBookmarkTest {
    /** The engine reports the page's title (Robolectric's WebView reports the address). */
    @Implements(WebView.class)
    public static class TitledWebView extends ShadowWebView {
        /**
         * Static so finish can set it before firing progress; it is never reset between tests.
         */
        static String title;

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    private static final String ONE = "One http://a.example/one";
    private static final String TWO = "Two http://b.example/two";
    private AppRunner runner;
    private MyWebView web;

    @Before
    public void setUp() {
        runner = AppRunner.startBrowser();
        web = LaunchPad.webviews.get(LaunchPad.curWebView);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private void finish(String title) {
        TitledWebView.title = title;
        // Progress 100 stands for a finished load, at which point the app reads the title set
        // above.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    }

    private void visit(String url, String title) {
        LaunchPad.urlText.setText(url);
        LaunchPad.searchButton.performClick();
        finish(title);
    }

    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view showing that text; throws if none matches.
        found.get(0).performClick();
    }

    private PopupWindow popup() {
        return shadowOf(runner.app).getLatestPopupWindow();
    }

    private ListView open(String menu, int list) {
        PopupWindow old = popup();
        tap(LaunchPad.menuview, menu);
        // Popups are compared by identity, so this waits for a new window rather than accepting
        // the one already open.
        runner.waitFor(() -> popup() != old, 5000);
        return popup().getContentView().findViewById(list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Joins title and url with one space, the same shape as ONE and TWO.
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.url)).getText());
        }
        return rows;
    }

    private static List<String> stored(Supplier<List<? extends HisBkBase>> read) {
        // Runs the read on the common fork-join pool and waits for it, so the database is not
        // touched on the test's main thread.
        return CompletableFuture.supplyAsync(read).join().stream()
                .map(e -> e.getTitle() + " " + e.getUrl()).collect(Collectors.toList());
    }

    private static List<String> history() {
        return stored(() -> LaunchPad.db.getHistory());
    }

    private static List<String> bookmarks() {
        return stored(() -> LaunchPad.db.getBookmark());
    }

    private AlertDialog entry(ListView list, int position) {
        // Uses the position as the row id as well; the entry's dialog is taken to be whatever
        // dialog appeared last.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        runner.pump();
    }

    /** Goes through an entry's dialog (back, delete, browse), then clear all and close. */
    private void manage(String menu, int listId, Supplier<List<String>> store, String second) {
        ListView list = open(menu, listId);
        assertEquals(Arrays.asList(second, ONE), rows(list));
        AlertDialog dialog = entry(list, 0);
        assertEquals(second.substring(0, second.indexOf(' ')), shadowOf(dialog).getMessage());
        // Negative closes the dialog and leaves both the list and the store as they were.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(second, ONE), rows(list));
        // Neutral deletes the top entry from the list at once and from the store shortly after.
        press(entry(list, 0), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(ONE), rows(list));
        runner.waitFor(() -> store.get().equals(Arrays.asList(ONE)), 5000);
        PopupWindow window = popup();
        // Positive opens the remaining entry in the current tab and closes the popup.
        press(entry(list, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://a.example/one", shadowOf(web).getLastLoadedUrl());
        assertFalse(window.isShowing());

        list = open(menu, listId);
        assertEquals(Arrays.asList(ONE), rows(list));
        // Clear all empties the adapter at once, and storage after a wait.
        tap(popup().getContentView(), "Clear all");
        assertEquals(0, list.getAdapter().getCount());
        runner.waitFor(() -> store.get().isEmpty(), 5000);
        tap(popup().getContentView(), "Close");
        assertFalse(popup().isShowing());
    }

    @Test
    public void historyKeepsFinishedPagesButBlank() {
        visit("http://a.example/one", "One");
        runner.waitFor(() -> history().size() == 1, 5000);
        // about:blank finishes with a title but must not become a history entry.
        web.loadUrl("about:blank");
        finish("Blank");
        visit("http://b.example/two", "Two");
        runner.waitFor(() -> history().contains(TWO), 5000);
        // Newest first: Two before One, with no Blank row.
        assertEquals(Arrays.asList(TWO, ONE), history());
        manage("History", R.id.historylist, HistoryBookmarkTest::history, TWO);
    }

    private AlertDialog addBookmark() {
        tap(LaunchPad.menuview, "Add bookmark");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String field(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bookmarkSavesDialogFieldsOnly() {
        visit("http://a.example/one", "One");
        AlertDialog dialog = addBookmark();
        assertEquals("One", field(dialog, R.id.abtitleedit));
        assertEquals("http://a.example/one", field(dialog, R.id.aburledit));
        // Button roles are swapped in this dialog: the positive button reads Cancel and must save
        // nothing, while the negative one reads Save.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = addBookmark();
        assertEquals("Save", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Only the Save press adds a row, so exactly one bookmark exists.
        runner.waitFor(() -> bookmarks().size() == 1, 5000);

        visit("http://b.example/two", "Two");
        dialog = addBookmark();
        ((EditText) dialog.findViewById(R.id.abtitleedit)).setText("Mine");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        runner.waitFor(() -> bookmarks().size() >= 2, 5000);
        String mine = "Mine http://b.example/two";
        assertEquals(Arrays.asList(mine, ONE), bookmarks());
        manage("Bookmarks", R.id.bookmarklist, HistoryBookmarkTest::bookmarks, mine);
    }
}
