/*
 * Acts as one browser tab: a WebView that sends its traffic through a local proxy from
 * construction, and gets its settings, gestures, clients and listeners when setParentActivity is
 * called. It reports load progress, titles and history into static state on LaunchPad. When
 * LaunchPad.bDangerMode is set, it clears the engine's cache and history on every load and keeps
 * its own back/forward chain in linkHistory. onPageStarted fills that chain, and canGoBack,
 * canGoForward, goBack, goForward and reload read it. capture keeps a downsampled, low-quality
 * snapshot of the visible page and reuses it while the URL still matches. Long presses open a
 * context menu that copies links or starts DownloadService, and onCreateWindow opens popups as new
 * tabs in LaunchPad.webviews.
 */
package com.zalvitia.fgma;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.zalvitia.fgma.service.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The constructors only set the proxy. setParentActivity must run before the view handles input,
 * because it creates the gesture detectors, clients and listeners that use parentact and
 * appcontext.
 */
public class MyWebView extends WebView {
    private static final String TAG = "wview";


    /**
     * Static and shared by every tab. The first view to reach setParentActivity picks it, and each
     * later view copies it.
     */
    protected static String USER_AGENT = null;

    /**
     * Menu item ids that onCreateContextMenu adds and its click handler matches. They only need to
     * be distinct from each other.
     */
    private static int ID_SAVEFILE = 1;
    private static int ID_COPYLINK = 2;
    private static int ID_COPYEMAIL = 3;
    private static int ID_COPYPHONE = 4;
    /**
     * Hit test taken when the menu is built. The click handler reads it later, so items act on the
     * element that was pressed when the menu opened.
     */
    private WebView.HitTestResult result = null;
    private Context cxt = null;
    private LaunchPad parentact = null;

    /**
     * True from onScaleBegin to onScaleEnd, so onScroll ignores the finger movement of a pinch.
     */
    private boolean bZooming = false;
    private ScaleGestureDetector scaleGestureDetector = null;
    /**
     * Loaded from preferences only when LaunchPad.bKeepScale is set, and 0 when no level was
     * stored.
     */
    private static float DEFAULT_ZOOM;

    private Context appcontext;
    /**
     * Taken from the paging touch slop. Vertical swipes must move more than this, and horizontal
     * swipes more than half of it.
     */
    private int swipeMinDistance;
    /**
     * Width in pixels of the left strip where a rightward swipe opens the menu.
     */
    private float edge;
    private GestureDetector mGestureDetector;


    /**
     * Reset by every onPageStarted and set once progress passes 50, so the mid-load title and URL
     * grab happens once per page.
     */
    private boolean bHalfPageLoadAction = false;

    /**
     * Set before loading by loadUrl and setCurrentUrl, then refreshed from the engine during
     * progress. capture compares it with snapshot_url.
     */
    protected String currentUrl = null;

    protected String currentTitle = null;

    /**
     * Only the tab with this flag set drives the shared progress bar and the activity progress.
     */
    protected boolean isCurrent = false;

    /**
     * Last progress value reported by the engine, from 0 to 100.
     */
    protected int nProgress = 5;

    /**
     * Snapshot bitmap, with the URL and title it was taken for. capture keeps the bitmap only
     * while snapshot_url still matches currentUrl.
     */
    protected Bitmap snapshot_bitmap = null;
    protected String snapshot_url = null;
    protected String snapshot_title = null;


    /**
     * Entries are only ever appended. Order in the list is insertion order, and navigation follows
     * the prev/next indices instead.
     */
    private ArrayList<WebviewHistoryObj> linkHistory = new ArrayList<>();
    /**
     * Index of the current entry, or -1 before any page has started in danger mode.
     */
    private int linkHistoryIdx = -1;


    /**
     * prev and next are indices into linkHistory, with -1 meaning none. next is overwritten when a
     * new page starts from this entry, so forward always follows the latest branch.
     */
    private class WebviewHistoryObj {
        String url;
        int prev = -1, next = -1;
    }

    public MyWebView(Context context) {
        super(context);
        cxt = context;

        // start web proxy
        ProxyUtils.setProxy(cxt, "127.0.0.1", ProxyUtils.LOCAL_PROXY_PORT, this);
    }


    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cxt = context;

        // start web proxy
        ProxyUtils.setProxy(cxt, "127.0.0.1", ProxyUtils.LOCAL_PROXY_PORT, this);
    }

    /**
     * Stores currentUrl before loading, so capture and the history code see the requested address
     * before the engine reports one. In danger mode the cache and engine history are wiped before
     * each load.
     */
    public void loadUrl(String url) {
        Log.d(TAG, "loadUrl "+url);
        currentUrl = url;
        if (LaunchPad.bDangerMode) {
            clearCache(true);
            clearHistory();
        }
        super.loadUrl(url);
    }

    @Override
    public void reload() {
        if (LaunchPad.bDangerMode && linkHistoryIdx != -1) {
            // Reload goes through loadUrl so the cache and history are cleared again before the
            // current entry loads. Before any page has started there is no entry, and the
            // WebView reloads itself.
            String url = linkHistory.get(linkHistoryIdx).url;
            loadUrl(url);
        } else {
            super.reload();
        }
    }

    @Override
    public boolean canGoBack() {
        // In danger mode, back is possible only when there is a current entry past index 0 and it
        // has a prev. Example: after A then B, the list is [A(prev -1, next 1), B(prev 0)] with
        // index 1, so this returns true.
        if (LaunchPad.bDangerMode) {
            return !(linkHistoryIdx < 1 || linkHistory.get(linkHistoryIdx).prev == -1);
        } else {
            return super.canGoBack();
        }
    }

    @Override
    public boolean canGoForward() {
        // True only when the current entry has a next link. goBack keeps links intact, so after
        // moving back from B to A, A.next still points to B.
        if (LaunchPad.bDangerMode) {
            return !(linkHistoryIdx == -1 || linkHistory.get(linkHistoryIdx).next == -1);
        } else {
            return super.canGoForward();
        }
    }

    @Override
    public void goBack() {
        // Moves the index to prev before loading. onPageStarted adds a URL only when no entry
        // already matches it ignoring case, so each URL has one entry and its search lands on the
        // same index set here. When there is no prev, nothing loads.
        if (LaunchPad.bDangerMode && linkHistoryIdx != -1) {
            String url = null;
            WebviewHistoryObj ofs = linkHistory.get(linkHistoryIdx);
            if (ofs.prev != -1) {
                linkHistoryIdx = ofs.prev;
                url = linkHistory.get(linkHistoryIdx).url;
            }
            if (url != null) loadUrl(url);
        } else {
            super.goBack();
        }
    }

    @Override
    public void goForward() {
        // Mirror of goBack, following the next link. Example: at A with A.next = 1, the index
        // becomes 1 and B loads again.
        if (LaunchPad.bDangerMode && linkHistoryIdx != -1) {
            String url = null;
            WebviewHistoryObj ofs = linkHistory.get(linkHistoryIdx);
            if (ofs.next != -1) {
                linkHistoryIdx = ofs.next;
                url = linkHistory.get(linkHistoryIdx).url;
            }
            if (url != null) loadUrl(url);
        } else {
            super.goForward();
        }
    }

    /**
     * Returns at once when no URL is known. An existing bitmap is kept when a title is known and
     * the URLs match, either ignoring case or with the current URL containing the snapshot URL.
     * Otherwise the old bitmap is recycled and a new one is built. Any failure is swallowed, which
     * leaves snapshot_bitmap null so the next call tries again; a zero-width or zero-height view
     * makes createBitmap throw.
     */
    protected void capture() {
        Bitmap tmp_bitmap = null;
        ByteArrayOutputStream out = null;

        if (currentUrl == null) return;

        if (snapshot_bitmap != null) {
            // keep the existing snapshot if it belongs to the current page
            if (currentTitle != null && snapshot_url != null &&
                    (snapshot_url.equalsIgnoreCase(currentUrl) || currentUrl.contains(snapshot_url))) {
                return;
            } else {
                snapshot_bitmap.recycle();
                snapshot_bitmap = null;
            }
        }

        try {
            // Recorded before drawing, so the match check on the next call compares against the
            // page this capture belongs to.
            snapshot_url = currentUrl;
            snapshot_title = currentTitle;
            Log.d(TAG, "capturing.. " + currentUrl);

            // Full-size ARGB_8888 copy of the view, 4 bytes per pixel. For example, 1080x1920
            // takes about 8.3 MB, which is why it is freed in the finally block.
            tmp_bitmap = Bitmap.createBitmap(this.getWidth(),
                    this.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmp_canvas = new Canvas(tmp_bitmap);
            this.draw(tmp_canvas);

            out = new ByteArrayOutputStream();
            // Quality 10 shrinks the byte array sharply. Decoding it again with inSampleSize gives
            // a small bitmap without ever scaling the full-size one.
            tmp_bitmap.compress(
                    Bitmap.CompressFormat.JPEG, 10, out);

            byte[] tmp_image = out.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The decoder rounds this down to a power of two. Example: a value of 4 on a 1080x1920
            // view gives about 270x480, or roughly 518 KB at 4 bytes per pixel.
            options.inSampleSize = LaunchPad.snapshot_compress_size;  // 1/n
            options.inScaled = false;
            options.inJustDecodeBounds = false;

            snapshot_bitmap = BitmapFactory.decodeByteArray(tmp_image, 0, tmp_image.length, options);
            Log.d(TAG, "capture webview: arraysize=" + tmp_image.length + "; " +
                    "tmpbit=" + tmp_bitmap.getByteCount() + " bmsize=" + snapshot_bitmap.getByteCount() + " "
            + "width=" + this.getWidth() + " height=" + this.getHeight()+ " " + currentUrl);
        } catch (Throwable e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (IOException e) {
            }

            // The temporary full-size bitmap is recycled on every path. Only the decoded copy in
            // snapshot_bitmap survives.
            if (tmp_bitmap != null) {
                tmp_bitmap.recycle();
                tmp_bitmap = null;
            }
        }
    }

    /**
     * May return null when no URL is set or the capture failed.
     */
    protected Bitmap getSnapshot() {
        capture();
        return snapshot_bitmap;
    }

    public void setCurrentUrl(String url) {
        this.currentUrl = url;
    }


    /**
     * Wires the tab to the activity. It creates the gesture and scale detectors, applies the
     * WebView settings and user agent, and installs the touch, long-press, download, page and
     * chrome handlers.
     */
    public void setParentActivity(LaunchPad act) {
        parentact = act;
        appcontext = act.getApplicationContext();
        mGestureDetector = new GestureDetector(appcontext, new MyOnGestureListener());
        swipeMinDistance = ViewConfiguration.get(parentact).getScaledPagingTouchSlop();
        // Example: a 1080 px screen gives 64.8 px. A 240 px screen gives 14.4, which the next
        // check raises to 20.
        edge = LaunchPad.screenWidthPX * .06f;
        if (edge < 20) {
            edge = 20;
        }
        // Needed so the engine calls onCreateWindow for popups, which opens them as new tabs.
        getSettings().setSupportMultipleWindows(true);
        // On Lollipop and newer, JavaScript, DOM storage, databases and the app cache are turned
        // on. Older versions run with all of these off and without cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setJavaScriptEnabled(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            getSettings().setAllowContentAccess(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setDatabaseEnabled(true);
            getSettings().setAppCachePath(parentact.getCacheDir().getAbsolutePath());
            getSettings().setAppCacheEnabled(true);
        } else {
            getSettings().setJavaScriptEnabled(false);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            getSettings().setPluginState(WebSettings.PluginState.OFF);
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            getSettings().setAllowContentAccess(false);
            getSettings().setDomStorageEnabled(false);
            getSettings().setDatabaseEnabled(false);
            getSettings().setAppCacheEnabled(false);
        }

        getSettings().setSaveFormData(false);
        getSettings().setSavePassword(false);
        getSettings().setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // With the no-image preference, images from the network are blocked while automatic
        // loading stays on.
        if (LaunchPad.sharedPref.getBoolean(WJSettings.PREF_NO_IMAGE, false)) {
            getSettings().setLoadsImagesAutomatically(true);
            getSettings().setBlockNetworkImage(true);
        } else {
            getSettings().setLoadsImagesAutomatically(true);
            getSettings().setBlockNetworkImage(false);
        }
        getSettings().setNeedInitialFocus(false);
        if (MyWebView.USER_AGENT == null) {
            String org_useragent = getSettings().getUserAgentString();
            Log.d(TAG, "orgua="+org_useragent);
            // replace the user agent if its Safari/ version is older than 537.36
            int n = org_useragent.indexOf("Safari/");
            if (n > 0) {
                int n2 = org_useragent.indexOf(" ", n);
                String verstr = null;
                // The Safari token may be the last one in the string, with no space after it.
                if (n2 == -1) {
                    verstr = org_useragent.substring(n+7);
                } else {
                    verstr = org_useragent.substring(n+7, n2);
                }
                // This is a plain string compare. Example: "534.30" sorts before "537.36", so the
                // default agent from Tun replaces the engine's agent; "537.36" itself is kept.
                if (verstr.compareTo("537.36") < 0) {
                    Log.d(TAG, "need to modify ua: "+org_useragent);
                    USER_AGENT = Tun.USER_AGENT_DEFAULT;
                    getSettings().setUserAgentString(USER_AGENT);
                } else {
                    USER_AGENT = org_useragent;
                }
            } else {
                USER_AGENT = org_useragent;
            }
            Log.d(TAG, "ua="+USER_AGENT);
        } else {
            // Later views take the agent that the first one chose.
            getSettings().setUserAgentString(USER_AGENT);
        }

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons and keeps pinch zoom. Newer versions call
        // setDisplayZoomControls through reflection; older ones hide the ZoomButtonsController
        // container. A failure is only logged or ignored, and the buttons stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method zoomMethod = WebSettings.class.getDeclaredMethod(
                        "setDisplayZoomControls", boolean.class);
                zoomMethod.invoke(getSettings(), false);
            } catch (Exception e) {
                Log.d(TAG, "zoomMethod failed " + e.getMessage());
            }
        } else {
            try {
                Object mZoomButtonsController = getClass().getMethod("getZoomButtonsController")
                        .invoke(this, (Object[]) null);
                ((ZoomButtonsController) mZoomButtonsController).getContainer().setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        // With bKeepScale, overview mode and wide viewport are off and the stored level sets the
        // start scale. Example: zoom_level 1.5 gives setInitialScale(150), meaning 150 percent.
        getSettings().setLoadWithOverviewMode(!LaunchPad.bKeepScale);
        getSettings().setUseWideViewPort(!LaunchPad.bKeepScale);

        scaleGestureDetector = new ScaleGestureDetector(appcontext, new ScaleListener());
        if (LaunchPad.bKeepScale) {
            DEFAULT_ZOOM = getDefaultZoom();
            LaunchPad.currScale = DEFAULT_ZOOM;
            setInitialScale((int)(100*LaunchPad.currScale));
        }

        Log.d(TAG, "edge=" + edge + " useragent=" + MyWebView.USER_AGENT
                + " zoom=" + DEFAULT_ZOOM + " bKeepScale=" + LaunchPad.bKeepScale);

        setOnClickListener(null);
        // Each touch hides the keyboard opened for urlText and feeds the scale detector, then the
        // gesture detector. Down and up events also pull focus to the view. The return value from
        // parentact.onTouchEvent decides whether the WebView's own touch handling is skipped.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) appcontext.getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        LaunchPad.urlText.getWindowToken(), 0);

                scaleGestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                mGestureDetector.onTouchEvent(event);

                return parentact.onTouchEvent(event);
            }
        });
        setLongClickable(true);
        // Opens the context menu first. Presses on links, images, email addresses or phone numbers
        // count as handled; any other press returns false and gets the WebView's default
        // long-press.
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                parentact.openContextMenu(MyWebView.this);

                int type = getHitTestResult().getType();

                if (type == WebView.HitTestResult.ANCHOR_TYPE
                        || type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                        || type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.EMAIL_TYPE
                        || type == WebView.HitTestResult.PHONE_TYPE) return true;
                return false;
            }
        });
        setDownloadListener(new PriWebViewDownLoadListener());
        setWebViewClient(new MyWebViewClient());
        setWebChromeClient(new MyWebChromeClient());

        // Danger mode starts each new tab with an empty cache.
        if (LaunchPad.bDangerMode) {
            clearCache(true);
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        result = getHitTestResult();

        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Saving passes the URL, the current user agent and the proxy port to
                // DownloadService. The start is wrapped in a runnable that parentact.saveUrlAsFile
                // receives and decides when to run.
                if (item.getItemId() == ID_SAVEFILE) {
                    final String url = result.getExtra();
                    Runnable saveper = () -> {
                        Intent intent = new Intent(parentact, DownloadService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("userAgent", getSettings().getUserAgentString());
                        intent.putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT);
                        parentact.startService(intent);
                    };
                    parentact.saveUrlAsFile(saveper);
                    return true;
                } else if (item.getItemId() == ID_COPYLINK
                        || item.getItemId() == ID_COPYEMAIL
                        || item.getItemId() == ID_COPYPHONE) {
                    String url = result.getExtra();
                    // Before Honeycomb the text-only clipboard is used. Later versions store a
                    // plain-text ClipData as the primary clip.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) cxt
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(url);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) cxt
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", url);
                        clipboard.setPrimaryClip(clip);
                    }
                    return true;
                }
                return false;
            }
        };

        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, ID_SAVEFILE, 0, cxt.getResources().getText(R.string.savefile).toString())
                    .setOnMenuItemClickListener(handler);
        } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                || result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, ID_COPYLINK, 0, cxt.getResources().getText(R.string.copylink).toString())
                    .setOnMenuItemClickListener(handler);
            menu.add(0, ID_SAVEFILE, 1, cxt.getResources().getText(R.string.savefile).toString())
                    .setOnMenuItemClickListener(handler);
        } else if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, ID_COPYEMAIL, 0, cxt.getResources().getText(R.string.copyemail).toString())
                    .setOnMenuItemClickListener(handler);
        } else if (result.getType() == WebView.HitTestResult.PHONE_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, ID_COPYPHONE, 0, cxt.getResources().getText(R.string.copyphone).toString())
                    .setOnMenuItemClickListener(handler);
        }
    }

    @Override
    public void destroy() {
        // Loading stops and an empty page is loaded before the engine is released.
        stopLoading();
        loadData("", "text/html", null);
        super.destroy();
    }


    /**
     * Downloads the page itself triggers. The file name is guessed from the URL,
     * Content-Disposition and MIME type, and parentact.onDownloadFile receives it with a runnable
     * that starts DownloadService with every request detail and the proxy port.
     */
    private class PriWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mime,
                                    long contentLength) {
            final String filename = URLUtil.guessFileName(url, contentDisposition, mime);
            Runnable saveper = () -> {
                Intent intent = new Intent(parentact, DownloadService.class);
                intent.putExtra("url", url);
                intent.putExtra("userAgent", userAgent);
                intent.putExtra("contentDisposition", contentDisposition);
                intent.putExtra("mimeType", mime);
                intent.putExtra("contentLength", contentLength);
                intent.putExtra("fileName", filename);
                intent.putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT);
                parentact.startService(intent);
            };
            parentact.onDownloadFile(filename, saveper);
        }
    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, String> headers = request.getRequestHeaders();
                headers.put("X-Requested-With", "XMLHttpRequest");
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "webview onPageStarted: " + url);

            // Clears the engine history again at each start, so in danger mode back and forward
            // rely only on linkHistory.
            if (LaunchPad.bDangerMode) clearHistory();

            boolean bFound = false;
            int searchbkidx;

            LaunchPad.switchSearchView(false, url);

            super.onPageStarted(view, url, favicon);

            bHalfPageLoadAction = false;
            // A URL already in the list (ignoring case) only moves the index. A new URL is
            // appended with prev set to the current index, and the old entry's next is linked to
            // it. Example: at B (index 1), starting C adds index 2 with prev 1 and sets B.next =
            // 2; starting A then just sets the index to 0.
            if (LaunchPad.bDangerMode) {
                for (searchbkidx = 0; searchbkidx < linkHistory.size(); searchbkidx++) {
                    if (linkHistory.get(searchbkidx).url.equalsIgnoreCase(url)) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    int prev = linkHistoryIdx;
                    WebviewHistoryObj ofs = new WebviewHistoryObj();
                    ofs.prev = linkHistoryIdx;
                    ofs.url = url;
                    linkHistory.add(ofs);
                    linkHistoryIdx = linkHistory.size() - 1;
                    if (prev > -1) {
                        linkHistory.get(prev).next = linkHistoryIdx;
                    }
                } else {
                    linkHistoryIdx = searchbkidx;
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself, in this tab.
            return false;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "webview onPageFinished in progress 100: " + url);
            super.onPageFinished(view, url);

            // The tag holds the last finished non-blank URL. When about:blank finishes, that URL
            // loads again, so a blank page is replaced by the last real one; with no tag yet,
            // nothing happens.
            if (url.equalsIgnoreCase("about:blank")) {
                Log.d(TAG, "webview onPageFinished blank: ");
                if (view.getTag() != null) view.loadUrl(view.getTag().toString());
            } else {
                view.setTag(url);
            }

            if (LaunchPad.bDangerMode) {
                clearHistory();
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            Log.d(TAG, "zoom oldScale=" + oldScale + " newScale=" + newScale
                    + " LaunchPad.currScale=" + LaunchPad.currScale + " webscale=" + getScale());
            // When LaunchPad.bScaled is true, the new scale is stored into currScale. Otherwise
            // setInitialScale(0) returns the view to its default scale. The flag is cleared after
            // each change, so it covers only one change.
            if (LaunchPad.bKeepScale) {
                if (LaunchPad.bScaled) {
                    LaunchPad.currScale = newScale;
                } else {
                    view.setInitialScale(0);
                }
                LaunchPad.bScaled = false;
            }
        }
    }


    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView view) {
            super.onCloseWindow(view);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new tab must reach the engine through this transport, and sendToTarget hands it
            // over so the popup loads there.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            Log.d(TAG, "tab createnewwindow, url="+view.getOriginalUrl());

            // The tab that opened the popup may not open more windows.
            LaunchPad.webviews.get(LaunchPad.curWebView).getSettings().setSupportMultipleWindows(false);
            LaunchPad.webviews.get(LaunchPad.curWebView).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

            // The new view gets the same parent, settings and proxy, is appended to
            // LaunchPad.webviews, becomes the current tab, and the tab counter shows the new
            // count.
            MyWebView newview = new MyWebView(appcontext);
            newview.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            newview.setParentActivity(parentact);

            // start web proxy
            Log.d(TAG, "start web proxy");
            ProxyUtils.setProxy(appcontext, "127.0.0.1", ProxyUtils.LOCAL_PROXY_PORT, newview);


            LaunchPad.webviews.add(newview);
            LaunchPad.setNewCurWebView(LaunchPad.webviews.size()-1);
            LaunchPad.curWebView = LaunchPad.webviews.size()-1;
            LaunchPad.tabtextview.setText(""+LaunchPad.webviews.size());

            // at the tab limit, stop all tabs from opening new windows
            if (LaunchPad.webviews.size() >= TabActivity.TAB_LIMIT) {
                Toast.makeText(appcontext, R.string.tablimit, Toast.LENGTH_LONG).show();
                for (int i = 0; i<LaunchPad.webviews.size(); i++) {
                    LaunchPad.webviews.get(i).getSettings().setSupportMultipleWindows(false);
                    LaunchPad.webviews.get(i).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                }
            }
            transport.setWebView(newview);
            resultMsg.sendToTarget();

            return true;
        }

        public void onSelectionStart(WebView view) {

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks console messages as handled, so pages log nothing unless the
            // build is debuggable.
            if (!LaunchPad.isDebuggable) {
                return true;
            } else {
                return false;
            }
        }


        @Override
        public void onProgressChanged(WebView view, int progress) {
            nProgress = progress;

            // Only the current tab shows its progress. The activity progress uses a 0 to 10000
            // range, hence the factor of 100.
            if (isCurrent) {
                LaunchPad.progressBar.setVisibility(View.VISIBLE);

                parentact.setProgress(progress * 100);

                LaunchPad.progressBar.setProgress(progress);
                Log.d(TAG, "webview progresschanged in progress: " + progress
                        + " " + view.getUrl() + "; " + view.getTitle());
            }
            // Title and URL are grabbed once per page, after half the page has loaded, so capture
            // and the history code have values before the load finishes.
            if (progress > 50 && !bHalfPageLoadAction) {
                currentTitle = view.getTitle();
                currentUrl = view.getUrl();
                bHalfPageLoadAction = true;
            }


            // At 100 the progress bar hides, the view takes focus, the title and URL are
            // refreshed, the activity title is set, the refresh control is raised and the menu
            // hides. A history row is then written unless Tun ignores the URL; errors from that
            // write are only logged.
            if (progress == 100) {
                if (isCurrent) {
                    LaunchPad.progressBar.setVisibility(View.GONE);
                }
                MyWebView.this.requestFocus(View.FOCUS_DOWN);

                currentTitle = view.getTitle();
                currentUrl = view.getUrl();

                parentact.setTitle(view.getTitle());
                LaunchPad.childToFront(LaunchPad.absLayoutSmall, LaunchPad.refresh);
                if (LaunchPad.menuview.isShown()) LaunchPad.menuview.setVisibility(View.GONE);
                try {
                    String url = view.getUrl();
                    if (!Tun.isIgnoredUrl(url))
                        LaunchPad.db.updateHistory(view.getTitle(), url);
                } catch (Throwable e) {
                    Log.e("History", "got exception:"+e.getMessage());
                }

            }

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            view.setScaleX(100);
            view.setScaleY(100);
            callback.onCustomViewHidden();
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }
    }

    class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true while the menu is shown makes the detector keep delivering scroll
            // events for that gesture.
            if (LaunchPad.menuview.isShown()) return true;

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Deltas are measured from the down event, not step by step, and the event always
            // counts as handled. A positive deltaX means the finger moved left, and a positive
            // deltaY means it moved up.
            float minDelta = swipeMinDistance;
            if (bZooming) {
                return true;
            }

            float pointX = e1.getX();
            float pointY = e1.getY();

            float movingX = e2.getX();
            float movingY = e2.getY();

            float deltaY = pointY - movingY;
            float deltaX = pointX - movingX;

            // menu shown: a swipe to the left hides it
            if (LaunchPad.menuview.isShown()) {
                // Half the slop uses integer division. Example: a slop of 15 gives a horizontal
                // threshold of 7 px.
                if (Math.abs(deltaX) > swipeMinDistance / 2) {
                    if (deltaX > 0) {
                        switchMenuBar();
                    }
                }
                return true;
            }

            // A vertical move takes priority. Dragging down shows the search view and dragging up
            // hides it. Otherwise, a rightward drag that starts inside the left edge strip opens
            // the menu.
            if (Math.abs(deltaY) > minDelta) {
                // search view up/down control
                if (deltaY < 0) {
                    LaunchPad.searchview.setVisibility(View.VISIBLE);

                } else if (deltaY > 0) {
                    LaunchPad.searchview.setVisibility(View.GONE);
                }
            } else if (Math.abs(deltaX) > swipeMinDistance / 2 && deltaX < 0) {
                if (pointX < edge)
                    switchMenuBar();
            }
            return true;
        }

    }

    /**
     * Reads zoom_level from the PREF_WJ preferences. It returns 0 when the level is missing or the
     * read throws.
     */
    private float getDefaultZoom() {
        float retf = 0;

        try {
            retf = appcontext.getSharedPreferences(WJSettings.PREF_WJ, Context.MODE_PRIVATE)
                    .getFloat("zoom_level", 0);
        } catch (Exception e) {
            Log.d(TAG, "******ZOOM Exception GetZoom()  ::" + e.getMessage());
        }
        return retf;
    }

    /**
     * Records the page scale when a pinch begins. With bKeepScale, a pinch that changed the scale
     * multiplies currScale by the detector's factor, clamped to 0.1 to 500; a stored 0 takes the
     * end scale instead. Example: currScale 1.0 with factor 1.8 gives 1.8, and 400 with factor 2
     * gives 500.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float scale_start, scale_end;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d(TAG, "zoom onScaleBegin");
            bZooming = true;
            scale_start = getScale();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d(TAG, "zoom onScale");
            // Returning false tells the detector not to reset its base, so getScaleFactor in
            // onScaleEnd covers the whole gesture.
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scale_end = getScale();
            float sf = detector.getScaleFactor();
            if (LaunchPad.bKeepScale && scale_start != scale_end) {
                //sf is the ratio, the real value is LaunchPad.currScale * sf; 0.1=<xxx<=500
                if (LaunchPad.currScale == 0) {
                    LaunchPad.currScale = scale_end;
                } else {
                    LaunchPad.currScale = Math.max(0.1f, Math.min(LaunchPad.currScale * sf, 500.0f));
                }
                invalidate();
            }
            bZooming = false;
            Log.d(TAG, "zoom onScaleEnd=" + LaunchPad.currScale + " sf=" + sf
                    + " scale_start=" + scale_start + " scale_end=" + scale_end);
        }
    }

    /**
     * Removes script, object, audio, video, applet and embed elements, with their contents, plus
     * the twitter:url meta tag. Matching ignores case, crosses line breaks and stops at the first
     * closing tag. Example: "<p>a</p><SCRIPT>x</script>" becomes "<p>a</p>".
     */
    private static String removeAudioVideo(String string) {

        Pattern o = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);   // remove any javascript code
        string = o.matcher(string).replaceAll("");

        o = Pattern.compile("<object[^>]*>(.*?)</object>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); // remove flash players contents
        string = o.matcher(string).replaceAll("");

        o = Pattern.compile("<audio[^>]*>(.*?)</audio>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);   // remove audio
        string = o.matcher(string).replaceAll("");

        o = Pattern.compile("<video[^>]*>(.*?)</video>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);   // remove video
        string = o.matcher(string).replaceAll("");

        o = Pattern.compile("<applet[^>]*>(.*?)</applet>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);   // remove applet
        string = o.matcher(string).replaceAll("");

        o = Pattern.compile("<embed[^>]*>(.*?)</embed>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); // remove swf contents
        string = o.matcher(string).replaceAll("");

        o = Pattern.compile("<meta name=\"twitter:url\"[^>]*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); // remove twitter:url meta tag
        string = o.matcher(string).replaceAll("");

        return string;
    }

    /**
     * Toggles the shared menu. Hiding it hands focus back to this view. Showing it first clears
     * focus from whatever view held it.
     */
    private void switchMenuBar() {
        if (LaunchPad.menuview.isShown()) {
            LaunchPad.menuview.setVisibility(View.GONE);
            boolean b  = this.requestFocus(View.FOCUS_DOWN);
            Log.d(TAG, "webView focusable="+this.isFocusable()+" bFocus="+b);
        } else {
            if (parentact.getCurrentFocus() != null)
                parentact.getCurrentFocus().clearFocus();
            LaunchPad.menuview.setVisibility(View.VISIBLE);
        }
    }

}
