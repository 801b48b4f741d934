/*
 * Runs the browser's main screen: it shows a blocking "connecting" dialog, starts and binds a
 * proxy service and binds an update service, and builds the UI only once the proxy reports
 * success. At that point the proxy's local port goes to `ProxyUtils` and the update service, and
 * the dialog closes. Tabs are `MyWebView` instances in a static list, and `curWebView` indexes the
 * one in the layout; `setNewCurWebView` swaps views in place within the parent. Address input is
 * either loaded as a URL or sent as a search. Downloads wait on storage permission through
 * `pendingDownload`. History and bookmarks are read from `LocalStoreDB` on a worker thread and
 * shown in full-screen popups.
 */
package com.zalvitia.fgma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvitia.fgma.service.ProxyService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as the editor-action listener for `urlText` and for both fields of the add-bookmark
 * dialog; `onEditorAction` tells them apart by view id.
 */
public final class LaunchPad extends BaseActivity implements TextView.OnEditorActionListener {
    private final static String TAG = "launch";
    private String abUrl = null;
    private String abTitle = null;
    /**
     * The leading bracket is a character class, so it matches any run of those characters rather
     * than a scheme word. What decides a match is a run of word characters or hyphens at the start
     * followed by at least one dot segment. Worked examples: "news.site/a" matches and is treated
     * as a URL; "weather today" has no dot after its first word and, being anchored at the start,
     * fails and becomes a search; "3.5" matches because digits count as word characters.
     */
    private static final String url_regex = "^[(http|ftp|https)://]*[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";
    private static final Pattern urlPattern = Pattern.compile(url_regex);

    /**
     * The view fields are static so that static helpers such as `switchSearchView`, `childToFront`
     * and `deleteWebView` can reach them. They stay null until `createUI` assigns them.
     */
    protected static ImageButton searchButton;
    protected static ImageButton cancelButton;
    protected static MyEditText urlText;
    protected static EditText urlTextSmall;
    protected static ProgressBar progressBar;
    protected static ImageButton refresh;
    protected static ImageButton cancelSmall;

    protected static ViewGroup absLayout;
    protected static ViewGroup absLayoutSmall;
    protected static View searchview;
    protected static View searchviewlarge;
    protected static View searchviewsmall;

    protected static CookieManager cookiemgr = null;
    protected static SharedPreferences sharedPref = null;

    /**
     * Holds every open tab. Index 0 is always the layout's own `R.id.webview`, and later tabs are
     * created in code. `curWebView` stays -1 until the first `createWebView`, and callers of
     * `setNewCurWebView` must store its return value here themselves.
     */
    protected static ArrayList<MyWebView> webviews = new ArrayList<MyWebView>();
    protected static int curWebView = -1;

    protected static TextView tabtextview = null;
    protected static View menuview = null;

    final static int OS = Build.VERSION.SDK_INT;
    protected static int screenWidthPX = 0;
    protected static int snapshot_compress_size = 2;
    protected static boolean isDebuggable = false;
    /**
     * When true, page loads and back/forward navigation set the initial scale to `currScale` times
     * 100. For example, 1.5 gives an initial scale of 150 percent.
     */
    public static boolean bKeepScale = false;
    protected static boolean bScaled = false;
    protected static float currScale = 1.0f;

    /**
     * Read once in `createUI`: false leaves the menu hidden when the UI first appears.
     */
    private static boolean bMenuAtStart = false;
    protected static String sDefaultDownloadPath = "";
    /**
     * Lets the back and forward buttons call `goBack` or `goForward` even when the view reports no
     * history in that direction.
     */
    protected static boolean bDangerMode = false;

    private PopupWindow pwtool = null;
    private PopupWindow pwaddbookmark = null;
    private PopupWindow pwhistory = null;
    private PopupWindow pwbookmark = null;

    private HistoryAdapter historyArrayAdapter = null;
    private HistoryAdapter bkArrayAdapter = null;
    protected static final int REQUEST_NEW_TAB = RequestCode.NEW_TAB;

    private Context appcontext;
    /**
     * Created in `onCreate`; the history and bookmark popups and their delete and clear handlers
     * read through it.
     */
    protected static LocalStoreDB db = null;

    /* services */
    public UpdateService m_us = null;
    /**
     * Stores the update service when binding completes and clears it on disconnect, so `m_us` is
     * null before the first connect and after a disconnect.
     */
    private ServiceConnection m_upgConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v(TAG, "onServiceConnected m_us");
            m_us = ((UpdateService.MyBinder) iBinder).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            m_us = null;
        }
    };

    /**
     * Starts an update only if one is not already running. It dereferences `m_us`, so the update
     * service must already be bound; `onServiceAvailable` checks `m_us` for null before calling
     * it.
     */
    private void startUpdate(boolean taskOnly) {
        if (!m_us.isRun()) {
            m_us.startUpdate(taskOnly);
        }
    }

    /* permissions */
    protected static final int PERMISSIONS_REQUEST_WRITE_STORAGE = RequestCode.PERMISSION_FOR_DOWNLOAD;
    /**
     * Handles only the storage request made by `checkDownloadPermission`. Only `grantResults[0]`
     * is checked because exactly one permission is requested. An empty result array counts as a
     * denial. On a grant the deferred action runs; on a denial it is dropped and the user is told
     * why nothing started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "permit result: " + requestCode);

        if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "download permission granted");
                if (pendingDownload != null) {
                    pendingDownload.run();
                }
            } else {
                Log.e(TAG, "download permission denied");
                pendingDownload = null;
                explainDownloadCantStart();
            }
        }
    }

    /**
     * The download action waiting for the permission result. Each new request without permission
     * overwrites it, so only the latest deferred download survives.
     */
    private Runnable pendingDownload;
    /**
     * Only the OK button runs `onOk`, which issues the permission request. If the dialog is
     * dismissed some other way, no request is made and `pendingDownload` stays as it was.
     */
    private void explainPermissionForDownload(Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchPad.this);
        builder.setTitle(R.string.request_for_permission);
        builder.setMessage(R.string.download_permission_explain);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onOk.run());
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void explainDownloadCantStart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchPad.this);
        builder.setTitle(R.string.download_no_permit);
        builder.setMessage(R.string.download_permission_explain);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private ProxyService proxyService;
    private AlertDialog alertDialog = null;
    /**
     * Set at the end of `createUI` so that a second success callback from the proxy does not
     * inflate the layout and create another first tab.
     */
    private boolean isUiReady = false;

    /**
     * `startProxyService` takes a success callback and a failure callback. On success the port
     * string is parsed into an int, so a non-numeric port throws here. Everything that touches the
     * dialog or views is posted with `runOnUiThread`.
     */
    private void onServiceAvailable() {
        Log.v(TAG, "onServiceAvailable()");
        proxyService.startProxyService(() -> {
            ProxyUtils.LOCAL_PROXY_PORT = Integer.parseInt(proxyService.getLocalPort());
            LaunchPad.this.runOnUiThread(() -> {
                Log.v(TAG, "Server Connected = Ready");

                // Order matters: the update service gets the proxy port before its task-only
                // update starts, and `createUI` runs before the dialog is dismissed so the screen
                // is never left empty.
                alertDialog.setMessage(getString(R.string.connected));

                if (m_us != null) {
                    m_us.setLocalProxyPort(ProxyUtils.LOCAL_PROXY_PORT);
                    startUpdate(true);
                }
                createUI();
                alertDialog.dismiss();
            });
        }, () -> {
            // On failure the non-cancelable dialog stays up showing the failure message, and
            // nothing in this class retries.
            LaunchPad.this.runOnUiThread(() -> {
                alertDialog.setMessage(getString(R.string.conn_failed));
            });
        });
    }

    /**
     * Completes the startup chain: once bound, `onServiceAvailable` asks the proxy to start. A
     * disconnect changes nothing, so `proxyService` keeps its last reference.
     */
    private ServiceConnection m_ProxyConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v(TAG, "onServiceConnected() proxyService");
            ProxyService.LocalBinder localBinder = (ProxyService.LocalBinder) iBinder;
            proxyService = localBinder.getService();
            onServiceAvailable();
        }

        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * The first tab reuses the view already in the layout. Later tabs are created with full width
     * and wrap-content height and reach the screen only through the swap in `setNewCurWebView`.
     * The new view is appended before the swap, and `curWebView` is updated after it, because the
     * swap reads `curWebView` to find the view to hide. Example: with tabs 0 and 1 and
     * `curWebView` 0, a new tab lands at index 2, replaces tab 0 in the parent, and `curWebView`
     * becomes 2.
     */
    private void createWebView(String urlStr) {
        Log.d(TAG, "create webview " + urlStr);
        MyWebView mywebview;

        if(webviews.size() == 0) {
            mywebview = (MyWebView) findViewById(R.id.webview);
        }
        else {
            mywebview = new MyWebView(appcontext);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            mywebview.setLayoutParams(params);
        }
        mywebview.setParentActivity(this);
        webviews.add(mywebview);
        /* make the new webview the current one */
        setNewCurWebView(webviews.size() - 1);
        // For the very first tab `setNewCurWebView` returns at its single-tab case before reading
        // `curWebView`, which is still -1 at that point.
        curWebView = webviews.size() - 1;

        tabtextview.setText("" + webviews.size());
        // A null URL means a blank tab: both address fields are cleared and the large search view
        // is shown so the user can type an address.
        if(urlStr != null) {
            urlText.setText(urlStr);
            urlTextSmall.setText(urlStr);
            loadpage(webviews.get(curWebView), urlStr);
        }
        else {
            urlText.setText("");
            urlTextSmall.setText("");
            switchSearchView(true, "");
        }
    }

    /**
     * Shows exactly one of the two search bars. A null `s` leaves the text of both fields
     * unchanged.
     */
    protected static void switchSearchView(boolean bShowLarge, String s) {
        if (s != null) {
            urlText.setText(s);
            urlTextSmall.setText(s);
        }
        if (bShowLarge) {
            searchviewsmall.setVisibility(View.GONE);
            searchviewlarge.setVisibility(View.VISIBLE);
        }
        else {
            searchviewlarge.setVisibility(View.GONE);
            searchviewsmall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the index that ends up current but does not write `curWebView`; callers assign it.
     * An index past the end is clamped to the last tab, an empty list gives -1, and a single tab
     * is marked current with no layout change. Otherwise the current view is paused and removed,
     * and the target is inserted at the same child index so it takes the same place on screen.
     */
    protected static int setNewCurWebView(int last) {
        if(webviews.size() == 0)
            return -1;
        if(webviews.size() == 1) {
            webviews.get(0).isCurrent = true;
            return 0;
        }
        if(last >= webviews.size())
            last = webviews.size()-1;
        if(last == curWebView)
            return curWebView;

        MyWebView mlw = webviews.get(last);
        MyWebView to_be_hide_mlw = webviews.get(curWebView);
        to_be_hide_mlw.onPause();
        ViewGroup vg = (ViewGroup)to_be_hide_mlw.getParent();
        int index = vg.indexOfChild(to_be_hide_mlw);
        vg.removeView(to_be_hide_mlw);
        vg.addView(mlw, index);

        to_be_hide_mlw.isCurrent = false;
        mlw.isCurrent = true;

        return last;
    }

    /**
     * Only prepares shared state and shows the blocking dialog. The content view is not set until
     * `createUI`, which runs after the proxy reports success.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appcontext = getApplicationContext();
        sharedPref = getSharedPreferences(WJSettings.PREF_WJ, MODE_PRIVATE);
        screenWidthPX = getResources().getDisplayMetrics().widthPixels;
        sDefaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        db = new LocalStoreDB(this);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("");
        builder1.setMessage(getString(R.string.connecting))
                .setCancelable(false);

        alertDialog = builder1.create();
        alertDialog.show();

        startServices();
    }

    /**
     * The proxy is both started and bound so that it remains running after this activity unbinds;
     * the update service is only bound.
     */
    private void startServices() {
        startService(new Intent(this, ProxyService.class));
        bindService(new Intent(this, ProxyService.class), m_ProxyConn, BIND_AUTO_CREATE);

        bindService(new Intent(this, UpdateService.class), m_upgConn, BIND_AUTO_CREATE);
    }

    /**
     * Each connection is nulled after unbinding so that a repeated call does not try to unbind a
     * connection that is no longer registered.
     */
    private void endServices() {
        Log.d(TAG, "endServices()");
        if (m_upgConn != null) {
            unbindService(m_upgConn);
            m_upgConn = null;
        }
        if (m_ProxyConn != null) {
            unbindService(m_ProxyConn);
            m_ProxyConn = null;
        }
    }

    /**
     * An index past the end returns `curWebView` unchanged, and with zero or one tab nothing is
     * removed, so the last tab is never deleted. Deleting the current last tab shows the previous
     * one first: with three tabs and current 2, deleting 2 makes 1 current. Deleting the current
     * tab elsewhere shows index+1, and after removal that tab slides into `index`, so `curWebView`
     * keeps its value.
     */
    protected static int deleteWebView(int index) {
        if(index >= webviews.size()) {
            return curWebView;
        }
        if(webviews.size() == 0 || webviews.size() == 1) {
            curWebView = 0;
            return curWebView;
        }
        if(curWebView == index) {
            if(index == webviews.size() - 1) {
                curWebView = setNewCurWebView(index - 1);
                webviews.get(index).destroy();
                webviews.remove(index);
            }
            else {
                /* the next webview moves into this index after removal */
                setNewCurWebView(index+1);
                webviews.get(index).destroy();
                webviews.remove(index);
            }
        }
        else {
            // A tab after the current one leaves the current index alone. Removing one before it
            // shifts the current tab down by one, so the index is decremented: current 2, delete
            // 0, current becomes 1.
            if(curWebView < index) {
                webviews.get(index).destroy();
                webviews.remove(index);
            }
            else {
                webviews.get(index).destroy();
                webviews.remove(index);
                curWebView--;
            }
        }
        tabtextview.setText("" + webviews.size());

        return curWebView;
    }

    /**
     * The boolean stored under PREF_NO_COOKIE is the no-cookie flag; true turns cookies off. Any
     * throwable is swallowed, including one from `cookiemgr` still being null before
     * `initializeUI`.
     */
    protected static void setCookie() {
        try {
            boolean nocookie = sharedPref.getBoolean(WJSettings.PREF_NO_COOKIE, false);
            if(nocookie == true) {
                cookiemgr.setAcceptCookie(false);
            }
            else {
                cookiemgr.setAcceptCookie(true);
            }
        }
        catch(Throwable e) { }
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the request,
     * either directly or after the rationale dialog, and returns false. The outcome arrives later
     * in `onRequestPermissionsResult`.
     */
    protected boolean checkDownloadPermission() {
        Log.e(TAG, "checkDownloadPermission");

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "permission need to ask for grant");

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Log.e(TAG, "need explanation");

                explainPermissionForDownload(() -> ActivityCompat.requestPermissions(LaunchPad.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_STORAGE));
            } else {
                // No explanation needed, we can request the permission.
                Log.e(TAG, "No explanation needed");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
            // Callers must store what to do after a grant in `pendingDownload`. That store happens
            // after this return but before the result callback, because the result is delivered
            // asynchronously.
            return false;
        }
        return true;
    }

    AlertDialog downloadDialog;
    /**
     * Only one confirmation dialog exists at a time; a request arriving while one is showing is
     * logged and dropped, not queued. Cancel does nothing, so only Yes runs `onOK`.
     */
    protected void askDownload(String msg, Runnable onOK) {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            Log.w(TAG, "download dialog is showing, ignore more download: " + msg);
            return;
        }
        DialogInterface.OnClickListener onDownLoadClicked = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    onOK.run();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchPad.this);
        builder.setTitle("Download file?");
        builder.setMessage(msg);
        builder.setPositiveButton("Yes", onDownLoadClicked);
        builder.setNegativeButton("Cancel", onDownLoadClicked);
        downloadDialog = builder.create();
        downloadDialog.show();
    }

    /**
     * With permission the user is asked to confirm at once. Without it, the same confirmation is
     * deferred into `pendingDownload` and replayed after a grant.
     */
    public void onDownloadFile(String url, Runnable after) {
        if (checkDownloadPermission()) {
            Log.e(TAG, "onDownloadStart: has permission");
            askDownload(url, after);
        } else {
            Log.e(TAG, "onDownloadStart: no permission");
            pendingDownload = () -> {
                askDownload(url, after);
            };
        }
    }

    /**
     * Unlike `onDownloadFile`, there is no confirmation dialog: `after` runs directly, or later
     * after a grant.
     */
    public void saveUrlAsFile(Runnable after) {
        if(checkDownloadPermission()) {
            Log.e(TAG, "onDownloadStart: has permission");
            after.run();
        } else {
            Log.e(TAG, "onDownloadStart: no permission");
            pendingDownload = after;
        }
    }

    /**
     * Refuses cookies for file-scheme pages and wipes all stored cookies each time the UI is
     * built. If any of that throws, `cookiemgr` may stay null, and `setCookie` swallows the
     * resulting error. The home page then opens in the first tab.
     */
    private void initializeUI() {
        Log.d(TAG, "intializeUI");
        try {
            CookieManager.setAcceptFileSchemeCookies(false);
            cookiemgr = CookieManager.getInstance();
            cookiemgr.removeAllCookie();
        }
        catch(Throwable e) {}

        setCookie();
        createWebView(getHomepageUrl());
        webviews.get(curWebView).reload();
    }

    /**
     * Brings the stop button in front of refresh; `cancelQuery` reverses this. The URL is recorded
     * on the view before `loadUrl`, so `currentUrl` reflects the request even before any page
     * event. Load failures are only logged.
     */
    private void loadpage(MyWebView mwv, String urlStr) {
        try {
            Log.d(TAG, "loadpage: " + urlStr);
            childToFront(absLayoutSmall, cancelSmall);

            if (bKeepScale) {
                mwv.setInitialScale((int) (currScale * 100.0f));
            }
            mwv.setCurrentUrl(urlStr);
            mwv.loadUrl(urlStr);
        }
        catch(Exception e) {
            Log.d(TAG, "cannot load url: " + urlStr + ";  err=" + e.toString());
        }
    }

    /**
     * Always loads into the current tab, closing the menu first if it is showing.
     */
    public void goHome(View v) {
       Log.d(TAG, "goHome in progress");
       if(menuview.isShown()) {
         menuview.setVisibility(View.GONE);
       }
       loadpage(webviews.get(curWebView), getHomepageUrl());
    }

    public void exitApp(View v) {
        Log.d(TAG, "exit clicked");
        setViewShow(menuview, View.GONE);
        ExitActivity.exitApplication(this);
    }

    public void startManualUpdate(View v) {
        Log.d(TAG, "manual update clicked");
        menuview.setVisibility(View.GONE);
        startUpdate(false);
    }

    /**
     * In `absLayoutSmall` the refresh and stop buttons share a spot, and whichever is brought to
     * the front is the one seen and tapped. The layout and invalidate calls make the new order get
     * laid out and redrawn.
     */
    protected static void childToFront(ViewGroup vg, View v) {
        vg.bringChildToFront(v);
        vg.requestLayout();
        vg.invalidate();
    }

    /**
     * The initial scale is set before navigating so that the previous page keeps the current zoom
     * when `bKeepScale` is on, and the view is invalidated afterwards to redraw at that scale.
     */
    public void backQuery(View v) {
        Log.d(TAG, "back clicked");
        if(webviews.get(curWebView).canGoBack() || bDangerMode) {
            menuview.setVisibility(View.GONE);
            if(bKeepScale) {
                webviews.get(curWebView).setInitialScale((int)(currScale*100.0f));
            }
            webviews.get(curWebView).goBack();
            if(bKeepScale) {
                webviews.get(curWebView).invalidate();
            }
        }
    }

    /**
     * Mirrors `backQuery` for forward navigation, with the same scale handling and the same
     * `bDangerMode` override.
     */
    public void forwardQuery(View v) {
        Log.d(TAG, "forward clicked");
        if(webviews.get(curWebView).canGoForward() || bDangerMode) {
            menuview.setVisibility(View.GONE);

            if(bKeepScale) {
                webviews.get(curWebView).setInitialScale((int)(currScale*100.0f));
            }
            webviews.get(curWebView).goForward();
            if(bKeepScale) {
                webviews.get(curWebView).invalidate();
            }
        }
    }

    public void refresh(View v) {
        Log.d(TAG, "refresh clicked: in progress 0: "+webviews.get(curWebView).currentUrl);
        childToFront(absLayoutSmall, cancelSmall);
        webviews.get(curWebView).reload();
        Log.d(TAG, "refresh clicked: in progress 100");
    }

    public void sendQuery(View v) {
        String url = urlText.getText().toString().trim();
        if (url.length() == 0)
            return ;
        Matcher urlmatcher = urlPattern.matcher(url);
        boolean isURL = urlmatcher.find();

        if (!isURL) {
            try {
                url = Tun.GOOGLE_SEARCH + URLEncoder.encode(url,"utf-8");
            }
            catch(UnsupportedEncodingException e) {
                url = "";
            }
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
        if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
            url = "http://" + url;
        }
        Log.d(TAG, "sendQuery in progress " + url);
        loadpage(webviews.get(curWebView), url);
    }

    /**
     * Safe before any tab exists because of the size check. It puts refresh back in front and
     * hides the progress bar whether or not a load was running.
     */
    public void cancelQuery(View v) {
        Log.d(TAG, "cancel clicked in progress");  

        if(webviews.size() > 0) {
            webviews.get(curWebView).stopLoading();
        }
        childToFront(absLayoutSmall, refresh);
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
   }

    private void setViewShow(View v, int show) {
        if(v != null)
            v.setVisibility(show);
    }

    /**
     * `bScaled` records that the user changed the zoom by hand. Each call zooms one step.
     */
    public void sizeUp(View v) {
        bScaled = true;
        webviews.get(curWebView).zoomIn();
        webviews.get(curWebView).invalidate();
    }

    public void sizeDown(View v) {
        bScaled = true;
        webviews.get(curWebView).zoomOut();
        webviews.get(curWebView).invalidate();
    }

    /**
     * Toggles the menu. Focus is cleared before showing it so that a text field does not keep
     * focus under the menu.
     */
    public void displayMenuBar(View v) {
        if(menuview.isShown()) {
            menuview.setVisibility(View.GONE);
        }
        else {
            View vv = getCurrentFocus();
            if(vv != null) {
                vv.clearFocus();
            }
            menuview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Captures a snapshot of the current tab before opening `TabActivity`. The chosen action comes
     * back in `onActivityResult` under the "tabaction" extra.
     */
    public void popTab(View v) {
        Log.d(TAG, "pop tab: " + webviews.size() + " curWebView="+curWebView);

        webviews.get(curWebView).capture();
        Intent actintent = new Intent(this.appcontext, TabActivity.class);
        startActivityForResult(actintent, REQUEST_NEW_TAB);
    }

    private EditText gAburlText;
    private EditText gAbtitleText;
    /**
     * Fills the bookmark fields with the current tab's URL and title, as both hint and text. It
     * keeps references to the fields so that `updateBookmark` and `onEditorAction` can read them.
     * The dialog is non-cancelable, so only its two buttons close it.
     */
    public void popAddBookmark(View v) {
        if(menuview != null && menuview.isShown()) {
            menuview.setVisibility(View.GONE);
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addbkview = inflater.inflate(R.layout.addbookmark, null, false);
        EditText burl = (EditText)addbkview.findViewById(R.id.aburledit);
        EditText btitle = (EditText)addbkview.findViewById(R.id.abtitleedit);
        burl.setOnEditorActionListener(this);
        btitle.setOnEditorActionListener(this);

        gAburlText = burl;
        gAbtitleText = btitle;

        if(burl != null) {
           burl.setHint(webviews.get(curWebView).currentUrl);
           burl.setText(webviews.get(curWebView).currentUrl);
         }
        if(btitle != null) {
           btitle.setHint(webviews.get(curWebView).currentTitle);
           btitle.setText(webviews.get(curWebView).currentTitle);
        }
        Log.d(TAG, "addBookmark1: title=" + btitle.getText().toString()
                    + " url=" + burl.getText().toString());

        AlertDialog addbookmarkDialog = new AlertDialog.Builder(LaunchPad.this).create();
        addbookmarkDialog.setCancelable(false);
        addbookmarkDialog.setView(addbkview); 

        // Cancel
        addbookmarkDialog.setButton(DialogInterface.BUTTON_POSITIVE, appcontext.getResources().getText(R.string.cancel).toString(),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelUpdBookmark(null);
                    dialog.dismiss();
                }
            });

        // Save
        addbookmarkDialog.setButton(DialogInterface.BUTTON_NEGATIVE, appcontext.getResources().getText(R.string.save).toString(),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Save writes whatever text the two fields hold at tap time, title first, then
                    // URL.
                    updateBookmark(null);
                    dialog.dismiss();
                }
            });

        addbookmarkDialog.show();
        Log.d(TAG, "addBookmark2: title=" + btitle.getText().toString()
                   + " url=" + burl.getText().toString());
    }

    /**
     * Reads history from the database on a worker thread, then builds the adapter and popup on the
     * UI thread. The popup fills the screen, takes focus and is anchored to the current tab for
     * its window token. A background drawable is set so that touches outside can dismiss it.
     */
    public void popHistory(View v) {
        if(menuview != null && menuview.isShown()) {
            menuview.setVisibility(View.GONE);
        }

        new Thread(new Runnable() {
          public void run() {
            final List<History> histories = db.getHistory();
            final List<HisBkBase> hislist = new ArrayList<HisBkBase>();

            // The items are copied into a list of the base type because a `List<History>` cannot
            // be passed where a `List<HisBkBase>` is expected.
            for(int his = 0; his < histories.size(); his++) {
                 hislist.add(histories.get(his));
            }
            Log.i(TAG, "hislist.size=" + hislist.size());

            runOnUiThread(new Runnable() {
               @Override
                public void run() {
                  historyArrayAdapter  = new HistoryAdapter(LaunchPad.this, hislist);
                  LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  View histview = inflater.inflate(R.layout.history, null, false);
                  ListView lvh = (ListView)histview.findViewById(R.id.historylist);
                  lvh.setAdapter(historyArrayAdapter);
                  lvh.setOnItemClickListener(historyClickListener);

                  pwhistory = new PopupWindow(histview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                  pwhistory.setBackgroundDrawable(new BitmapDrawable());
                  pwhistory.setOutsideTouchable(true);
                  pwhistory.showAtLocation(webviews.get(curWebView), Gravity.NO_GRAVITY, 0, 0);
               }
            });                    
         }
      }).start();   
    }


    /**
     * Each row opens a non-cancelable dialog with three choices. Browse closes both the dialog and
     * the popup and loads the URL in the current tab. Delete removes the entry from the database
     * by URL and from the adapter, leaving the popup open. Back just closes the dialog.
     */
    AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
               v.setTag(a);
               final History history = (History)a.getItemAtPosition(position);

               AlertDialog historyDialog = new AlertDialog.Builder(LaunchPad.this).create();
               historyDialog.setCancelable(false);
               historyDialog.setMessage(history.getTitle());

               // Browse
               historyDialog.setButton(DialogInterface.BUTTON_POSITIVE, appcontext.getResources().getText(R.string.browse).toString(),
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pwhistory.dismiss();
                        loadpage(webviews.get(curWebView), history.getUrl());
                      }
                   });

               // Delete
               historyDialog.setButton(DialogInterface.BUTTON_NEUTRAL, appcontext.getResources().getText(R.string.delete).toString(),
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        db.deleteHistory(history.getUrl());
                        if(historyArrayAdapter != null) {
                           historyArrayAdapter.remove(history);
                           historyArrayAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                      }
                   });

               // Back
               historyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, appcontext.getResources().getText(R.string.back).toString(),
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                   });

               historyDialog.show();
            }
    };

    /**
     * The database is cleared even when no history popup is open; the adapter is emptied only if
     * it exists.
     */
    public void clearAllHistory(View v) {
        if(db != null) {
           db.deleteAllHistory();
           if(historyArrayAdapter != null) {
              historyArrayAdapter.removeAll();
              historyArrayAdapter.notifyDataSetChanged();
           }
        }
    }

    /**
     * The adapter is cleared and nulled, so the next `popHistory` builds a fresh one and the
     * delete handler skips the adapter update in the meantime.
     */
    public void exitHistory(View v) {
        if(menuview != null && menuview.isShown()) {
            menuview.setVisibility(View.GONE);
        }

        if(pwhistory != null) {
           pwhistory.dismiss();
        }
        if(historyArrayAdapter != null) {
           historyArrayAdapter.clear();
           historyArrayAdapter = null;
        }
    }

    /**
     * Expects the bookmark popup to be open, because it uses the adapter that `mgrBookmark`
     * creates and `exitBookmark` nulls.
     */
    public void clearAllBookmark(View v) {
        db.deleteAllBookmark();
        bkArrayAdapter.removeAll();
        bkArrayAdapter.notifyDataSetChanged();
    }

    public void exitBookmark(View v) {
        if(menuview != null && menuview.isShown()) {
            menuview.setVisibility(View.GONE);
        }

        if(pwbookmark != null) {
           pwbookmark.dismiss();
        }
        if(bkArrayAdapter != null) {
           bkArrayAdapter.clear();
           bkArrayAdapter = null;
        }
    }

    /**
     * Dismisses `pwaddbookmark` only when it is set; the add-bookmark dialog itself is closed by
     * its own button handler.
     */
    public void cancelUpdBookmark(View v) {
        if(pwaddbookmark != null) {
           pwaddbookmark.dismiss();
        }
    }

    /**
     * Depends on `popAddBookmark` having stored the two field references. It saves title and URL
     * through `db.updateBookmark`, then dismisses whichever popups are set.
     */
    public void updateBookmark(View v) {
        if(pwtool != null) {
           pwtool.dismiss();
        }
        db.updateBookmark(gAbtitleText.getText().toString(), gAburlText.getText().toString());
        if(pwaddbookmark != null) {
           pwaddbookmark.dismiss();
        }

    }    

    /**
     * Same three-choice dialog as the history list, but Delete always updates `bkArrayAdapter`,
     * which the open bookmark popup guarantees is set.
     */
    AdapterView.OnItemClickListener bookmarkClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
               v.setTag(a);
               final Bookmark bookmark = (Bookmark)a.getItemAtPosition(position);

               AlertDialog bookmarkDialog = new AlertDialog.Builder(LaunchPad.this).create();
               bookmarkDialog.setCancelable(false);
               bookmarkDialog.setMessage(bookmark.getTitle());

               // Browse
               bookmarkDialog.setButton(DialogInterface.BUTTON_POSITIVE, appcontext.getResources().getText(R.string.browse).toString(),
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pwbookmark.dismiss();

                        loadpage(webviews.get(curWebView), bookmark.getUrl());
                      }
                   });

               // Delete
               bookmarkDialog.setButton(DialogInterface.BUTTON_NEUTRAL, appcontext.getResources().getText(R.string.delete).toString(), 
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        db.deleteBookmark(bookmark.getUrl());
                        bkArrayAdapter.remove(bookmark);
                        bkArrayAdapter.notifyDataSetChanged();

                        dialog.dismiss();
                      }
                   });

               // Back
               bookmarkDialog.setButton(DialogInterface.BUTTON_NEGATIVE, appcontext.getResources().getText(R.string.back).toString(),
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                   });
               bookmarkDialog.show();
            }
    };

    /**
     * Unlike `popHistory`, the adapter is constructed on the worker thread and stored in the field
     * there. The list view, popup and display are still created on the UI thread.
     */
    public void mgrBookmark(View v) { 
        if(menuview != null && menuview.isShown()) {
            menuview.setVisibility(View.GONE);
        }

        new Thread(()-> {
          List<Bookmark> bookmarks = db.getBookmark();
          List<HisBkBase> bklist = new ArrayList<HisBkBase>();

          for(int his = 0; his < bookmarks.size(); his++) {
             bklist.add(bookmarks.get(his));
          }
          Log.d(TAG, "bklist.size=" + bklist.size());
          bkArrayAdapter  = new HistoryAdapter(LaunchPad.this, bklist);
          runOnUiThread(()-> {
              LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              View bkview = inflater.inflate(R.layout.bookmark, null, false);
              ListView lvh = (ListView)bkview.findViewById(R.id.bookmarklist);
              lvh.setAdapter(bkArrayAdapter);
              lvh.setOnItemClickListener(bookmarkClickListener);
              pwbookmark = new PopupWindow(bkview, ViewGroup.LayoutParams.MATCH_PARENT,
                                           ViewGroup.LayoutParams.MATCH_PARENT, true);
              pwbookmark.setBackgroundDrawable(new BitmapDrawable());
              pwbookmark.setOutsideTouchable(true);
              pwbookmark.showAtLocation(webviews.get(curWebView), Gravity.NO_GRAVITY, 0, 0);
          });
        }).start();
    }

    /**
     * Returns the application context stored in `onCreate`; it is null before that.
     */
    public Context getAppContext() {
        return appcontext;
    }

    /**
     * Runs once per activity, guarded by `isUiReady`. It binds every static view field, puts
     * refresh in front since nothing is loading yet, wires the touch handlers, then builds the
     * first tab through `initializeUI`. `isUiReady` is set only at the end.
     */
    private void createUI() {
        if (isUiReady) {
            return;
        }
        setContentView(R.layout.main);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        searchButton = (ImageButton) findViewById(R.id.buttonSearch);
        cancelButton = (ImageButton) findViewById(R.id.buttonCancel);
        refresh = (ImageButton) findViewById(R.id.refresh);
        cancelSmall = (ImageButton) findViewById(R.id.cancelSmall);
        absLayout = (ViewGroup) findViewById(R.id.absView);
        absLayoutSmall = (ViewGroup) findViewById(R.id.absViewSmall);

        LaunchPad.childToFront(LaunchPad.absLayoutSmall, LaunchPad.refresh);

        searchview = findViewById(R.id.searchview);
        searchviewsmall = findViewById(R.id.searchviewsmall);
        searchviewlarge = findViewById(R.id.searchviewlarge);

        tabtextview = (TextView) findViewById(R.id.tabtext);
        menuview = findViewById(R.id.menuhome);

        if (bMenuAtStart) {
            menuview.setVisibility(View.VISIBLE);
        } else {
            menuview.setVisibility(View.GONE);
        }
        urlText = (MyEditText) findViewById(R.id.urlText);
        urlText.setOnEditorActionListener(this);
        // While the menu is showing, touches on the large field are consumed so the menu cannot be
        // bypassed. Otherwise the icons are cleared from the small field, and the touch is passed
        // on so the field handles it normally.
        urlText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuview.isShown()) {
                    return true;
                }

                urlTextSmall.setCompoundDrawables(null, null , null, null);

                Log.d(TAG, "bSearching is true 1");
                return false;
            }
        });
        urlText.setFocusableInTouchMode(true);

        urlTextSmall = (EditText) findViewById(R.id.urlTextSmall);
        // A touch on the small field never focuses that field. It switches to the large search
        // view, carrying the small field's trimmed text, requests the keyboard and moves focus to
        // `urlText`, then consumes the touch.
        urlTextSmall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuview.isShown()) {
                    return true;
                }

                urlText.setCompoundDrawables(null, null , null, null);

                switchSearchView(true, urlTextSmall.getText().toString().trim());
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(urlText, InputMethodManager.SHOW_IMPLICIT);
                urlText.requestFocus();

                return true;
            }
        });
        urlTextSmall.setFocusableInTouchMode(true);

        // Consumes every touch on the address area while the menu is visible, and lets touches
        // through otherwise.
        absLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuview.isShown()) {
                    return true;
                }
                return false;
            }
        });

        initializeUI();

        // Registers only the first tab for a context menu here; `onResume` re-registers whichever
        // tab is current.
        registerForContextMenu(webviews.get(curWebView));
        isUiReady = true;
	}

    /**
     * Activity lifecycle
     */
    @Override
    public void onPause() {
        // Only the current tab is paused here; other tabs were already paused when
        // `setNewCurWebView` swapped them out.
        super.onPause();
        if(webviews.size() > 0) {
           Log.d(TAG, "webview onPause");
           (webviews.get(curWebView)).onPause();
        }
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        // Reapplies the image preference to the current tab on every resume. Either way images
        // load automatically; the preference only decides whether network images are blocked.
        super.onResume();
        Log.d(TAG, "onResume");
        if(webviews.size() > 0) {
            registerForContextMenu(webviews.get(curWebView));
            if(sharedPref.getBoolean(WJSettings.PREF_NO_IMAGE, false) == true) {
                webviews.get(curWebView).getSettings().setLoadsImagesAutomatically(true);
                webviews.get(curWebView).getSettings().setBlockNetworkImage(true);
            }
            else {
                webviews.get(curWebView).getSettings().setLoadsImagesAutomatically(true);
                webviews.get(curWebView).getSettings().setBlockNetworkImage(false);
            }
            webviews.get(curWebView).onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        // The list is static and outlives the activity, so its views are destroyed and it is
        // emptied here to drop references to views from this activity.
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        endServices();
        for (MyWebView view : webviews) view.destroy();
        webviews.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed `TabActivity` result is handled. "-1" opens a new blank tab. Any other
        // value is parsed as a tab index and clamped by `setNewCurWebView`: with two tabs, "2"
        // selects tab 1. Both address fields then show that tab's URL.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult...requestCode=" + requestCode + "; resultCode=" + resultCode);
        if (requestCode == REQUEST_NEW_TAB && resultCode == Activity.RESULT_OK) {
           Bundle extras = data.getExtras();
           String tabAction = extras.getString("tabaction");
           Log.d(TAG, "new tab action: " + tabAction);
           if(tabAction.equals("-1")) {
              createWebView(null);
           }
           else {
              curWebView = setNewCurWebView(Integer.parseInt(tabAction));
              urlText.setText(webviews.get(curWebView).currentUrl);
              urlTextSmall.setText(webviews.get(curWebView).currentUrl);
           }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the menu if it is showing. Otherwise it stops the current load and
        // broadcasts "pagestop". It then goes back in history, or opens the menu when there is no
        // tab or no history. Back is always consumed, so this handler never finishes the activity.
        // Volume and other keys also broadcast "pagestop" before default handling.
        Log.d(TAG, "onKeyDown " + keyCode + " event="+event.getAction());

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "back clicked");
                if(menuview != null && menuview.isShown()) {
                    menuview.setVisibility(View.GONE);
                    return true;
                }
                if((webviews.size() > 0)) {
                   (webviews.get(curWebView)).stopLoading();
                   Intent intent = new Intent("pagestop");
                   LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                if (curWebView < 0 || ((webviews.size() > 0) && (webviews.get(curWebView)).canGoBack()==false)) {
                    View vt = getCurrentFocus();
                    if(vt != null)
                        vt.clearFocus();
                    if(menuview != null)
                        menuview.setVisibility(View.VISIBLE);
                }
                else {
                    if(bKeepScale) {
                        webviews.get(curWebView).setInitialScale((int)(currScale*100.0f));
                    }
                    webviews.get(curWebView).goBack();
                    if(bKeepScale) {
                        webviews.get(curWebView).invalidate();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MENU:
                if(menuview != null && menuview.isShown()) {
                    menuview.setVisibility(View.GONE);
                }
                else {
                    if(getCurrentFocus() != null)
                        getCurrentFocus().clearFocus();
                    if(menuview != null)
                        menuview.setVisibility(View.VISIBLE);
                }
                return true;

            case KeyEvent.KEYCODE_HOME:
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Intent vdownintent = new Intent("pagestop");
                LocalBroadcastManager.getInstance(this).sendBroadcast(vdownintent);
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
                Intent vupintent = new Intent("pagestop");
                LocalBroadcastManager.getInstance(this).sendBroadcast(vupintent);
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Intent vmuteintent = new Intent("pagestop");
                LocalBroadcastManager.getInstance(this).sendBroadcast(vmuteintent);
                return super.onKeyDown(keyCode, event);
            default:
                Intent intent = new Intent("pagestop");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts GO, DONE or IME_NULL, which covers a hardware enter key. The two bookmark fields
        // store their text and hide the keyboard. The address field loads like `sendQuery`, except
        // that searches get "&ud=1" appended and an encoding failure leaves the raw text.
        // Unmatched views or actions return false so default handling applies.
        final int viewid = v.getId();
        Log.d(TAG, "onEditorAction: view.id=" + viewid + " action=" + actionId);
        switch(viewid) {
          case R.id.abtitleedit:
            if(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL
               || actionId == EditorInfo.IME_ACTION_DONE) {
               abTitle = v.getText().toString();
               InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(gAbtitleText.getWindowToken(), 0);
               Log.d(TAG, "abTitle=" + abTitle);
               return true;
            }
            break;

          case R.id.aburledit:
            if(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL
               || actionId == EditorInfo.IME_ACTION_DONE) {
               abUrl = v.getText().toString();
               InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(gAburlText.getWindowToken(), 0);
               if(!abUrl.startsWith("http://") && !abUrl.startsWith("https://") && !abUrl.startsWith("ftp://")) {
                  abUrl = "http://" + abUrl;
               }
               Log.d(TAG, "abUrl=" + abUrl);
               return true;
            }
            break;

          case R.id.urlText:
            if(v.getText().toString().trim().length() > 0
               && (actionId == EditorInfo.IME_ACTION_GO
               || actionId == EditorInfo.IME_NULL
               || actionId == EditorInfo.IME_ACTION_DONE)) {
               String newurl = v.getText().toString();
               Matcher urlmatcher = urlPattern.matcher(newurl);
               boolean isURL = urlmatcher.find();

               if(!isURL) {
                  try {
                    newurl = Tun.GOOGLE_SEARCH + URLEncoder.encode(newurl,"utf-8")+"&ud=1";
                  }
                  catch(UnsupportedEncodingException e) {}
               }
               InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
               if(!newurl.startsWith("http://") && !newurl.startsWith("https://") && !newurl.startsWith("ftp://")) {
                  newurl = "http://" + newurl;
               }
               Log.d(TAG, "newurl=" + newurl + " edit url in progress");
               loadpage(webviews.get(curWebView), newurl);
               Log.d(TAG, "bSearching is false 3");
               return true;
            }
            break;
        }
        return false;
    }

    /**
     * The fixed start page opened by `initializeUI` and by `goHome`.
     */
    private String getHomepageUrl() {
        return "http://m.homepage.example";
    }
}
