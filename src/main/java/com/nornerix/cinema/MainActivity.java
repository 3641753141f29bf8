/*
 * Hosts the site in one WebView inside a full-screen frame, with a recovery panel on top that
 * shows progress, errors and retry buttons. A load runs through showPage, which creates the
 * browser if needed, arms an open timeout and loads lastPage. The WebViewClient callbacks then
 * either call pageDisplayed, which hides the panel and remembers the host, or connectionFailed,
 * which asks routes for an alternate host before showing the panel. Home pages are also polled
 * with JavaScript until their source tabs report ready, with one automatic reload before failure.
 * The fields pendingAddress, pageFailed and homeProbeGeneration keep callbacks from an older load
 * or WebView from acting on the current one.
 */
package com.nornerix.cinema;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final String MAIN_HOST = "cinema.example";
    private static final String LAST_PAGE = "lastPage";
    private static final String SAVED_VERSION = "savedVersion";
    private static final String LAST_WORKING_HOST = "lastWorkingHost";
    private static final String APK_DOWNLOAD_NAME = "xuexi.APK";
    private static final String LIVE_POSTER_PATH = "/open/161-live";
    private static final String LIVE_APP_PACKAGE = "com.yellowduck161.live";
    /**
     * Script that evaluates to one string: 'loading' while the DOM is still parsing, 'stale' when
     * the body lacks the expected data-home-revision value, and 'error' when there is no tabs
     * element. Otherwise it maps the tabs' data-source-state: 'empty' or 'ready' give 'ready',
     * 'error' gives 'error', and anything else gives 'loading'. evaluateJavascript returns it
     * JSON-encoded, so watchHome compares against quoted forms.
     */
    private static final String HOME_STATE =
            "(function()" +
            "{if(document.readyState==='loading')return 'loading';" +
            "if(!document.body||document.body.getAttribute('data-home-revision')!==" +
            "'source-recovery-2')return 'stale';" +
            "var tabs=document.getElementById('tabs');" +
            "if(!tabs)return 'error';" +
            "var sources=tabs.getAttribute('data-source-state');" +
            "if(sources==='empty'||sources==='ready')return 'ready';" +
            "return sources==='error'?'error':'loading';})()";
    private static final int PAGE_BACKGROUND = Color.rgb(11, 11, 10);
    /**
     * Limit for a main-frame load to become visible; pages that CompatibleHomepage accepts get
     * COMPAT_OPEN_TIMEOUT_MS instead.
     */
    private static final long OPEN_TIMEOUT_MS = 10_000L;
    /**
     * Total wait for the home page's sources; with probes every HOME_POLL_MS, that is about 40
     * probes (18000 / 450) before homeFailed runs.
     */
    private static final long HOME_SOURCES_TIMEOUT_MS = 18_000L;
    private static final long HOME_POLL_MS = 450L;
    private static final long COMPAT_OPEN_TIMEOUT_MS = 23_000L;
    /**
     * Minimum gap between automatic renderer recoveries.
     */
    private static final long RECOVERY_COOLDOWN_MS = 30_000L;
    private static final String LOG_TAG = "NightCinema";
    // 以單一序列佇列在背景寫入 Cookie。
    private static final Executor COOKIE_STORAGE =
            Executors.newSingleThreadExecutor();

    /**
     * Connected in onPageFinished and disconnected whenever the current WebView starts a page or
     * the browser is torn down.
     */
    private final PosterGallery posterGallery = new PosterGallery(this);
    private FrameLayout activityFrame;
    private FrameLayout browserFrame;
    private LinearLayout recoveryPanel;
    private TextView recoveryMessage;
    private Button retryButton;
    private Button compatibilityButton;
    private WebView webView;
    private CookieManager cookies;
    private String lastPage;
    /**
     * Set by connectionFailed and cleared by showLoadedPage; when non-null, retryPreferredHost and
     * tryAlternateHost reopen this page's path on another host.
     */
    private Uri failedAddress;
    /**
     * Address currently being opened; the open timeout, SSL errors and onPageFinished act only
     * while a load matches it. showLoadedPage clears it.
     */
    private Uri pendingAddress;
    private Runnable openTimeout;
    private Runnable homeProbe;
    private Runnable homeTimeout;
    private View fullscreenVideo;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Last host known to work, restored by retryPreferredHost.
     */
    private String preferredHost = MAIN_HOST;
    /**
     * Host currently being loaded, which tryAlternateHost may move away from preferredHost; every
     * loaded address is rewritten onto it.
     */
    private String siteHost = MAIN_HOST;
    private int previousSystemUiVisibility;
    private boolean modernSystemBars;
    private int previousSystemBarsBehavior;
    /**
     * Incremented by every cancelHomeProbe; each probe captures the value, so callbacks from a
     * cancelled probe see a mismatch and stop.
     */
    private int homeProbeGeneration;
    /**
     * True once a failure has been reported; error and finish callbacks are ignored until
     * showPage, onPageStarted or goBack clears it.
     */
    private boolean pageFailed;
    /**
     * Allows exactly one automatic reload of the home page before homeFailed reports a failure.
     */
    private boolean retriedHome;
    /**
     * Starting at minus the cooldown means the first crash always passes the check: now - (-30000)
     * is at least 30000 for any elapsedRealtime value.
     */
    private long lastRecovery = -RECOVERY_COOLDOWN_MS;
    private final SiteRoutes routes = new SiteRoutes();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        configureWindow();
        // The panel is built before cookies are set up, so showBrowserUnavailable has views to
        // fill in if CookieManager throws.
        recoveryPanel = createRecoveryPanel();

        // CookieManager.getInstance can throw when no WebView provider is usable; onCreate then
        // stops, leaving the unavailable message and retry button.
        try {
            initializeCookies();
        } catch (RuntimeException | LinkageError error) {
            showBrowserUnavailable(error);
            return;
        }

        String savedPage = saved == null ? null : saved.getString(LAST_PAGE);
        Uri stored = savedPage == null ? null : Uri.parse(savedPage);
        Uri requested = null;
        // 其他版本留下的相容首頁不沿用，並捨棄其 WebView 狀態。
        if (stored != null && CompatibleHomepage.accepts(stored)
                && !"1.0.19".equals(saved.getString(SAVED_VERSION))) {
            // Clearing saved also skips webView.restoreState in showPage, so the stale
            // compatibility page's history is not restored.
            saved = null;
        } else {
            requested = stored;
        }
        // A stored address on any known route host is moved onto the current siteHost; anything
        // else falls back to the home URL.
        lastPage = requested != null && isSiteAddress(requested)
                ? siteAddress(requested).toString() : homeUrl();
        showPage(saved);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 從桌面重新進入且頁面失敗或瀏覽器不存在時重試。
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && (pageFailed || webView == null))
            retryPreferredHost();
    }

    private void initializeCookies() {
        // Guard so the repeat call from createBrowser keeps the host choice made in onCreate.
        if (cookies != null) return;
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        cookies = manager;
        String remembered = getPreferences(MODE_PRIVATE)
                .getString(LAST_WORKING_HOST, MAIN_HOST);
        // The remembered host is used only if it is still a known route, and either it has a sid
        // login cookie or the main host has none.
        if (SiteRoutes.contains(remembered)
                && (hasLoginCookie(remembered) || !hasLoginCookie(MAIN_HOST))) {
            // 記住的網址沒有登入 Cookie 而主站有時，維持主站。
            preferredHost = remembered;
        }
        siteHost = preferredHost;
        // Restarts the route sequence from the chosen host, so later routes.next() calls walk the
        // alternates after it.
        routes.begin(siteHost);
    }

    private void configureWindow() {
        // activityFrame holds browserFrame, and fullscreen video is added to activityFrame
        // directly, so the video is not affected by the inset padding applied to browserFrame.
        activityFrame = new FrameLayout(this);
        activityFrame.setBackgroundColor(Color.BLACK);
        browserFrame = new FrameLayout(this);
        browserFrame.setBackgroundColor(PAGE_BACKGROUND);
        getWindow().setStatusBarColor(PAGE_BACKGROUND);
        getWindow().setNavigationBarColor(PAGE_BACKGROUND);
        activityFrame.addView(browserFrame, matchFrame());
        setContentView(activityFrame);
        configureSystemBars();
        // Requests insets so applySafeInsets pads the frame on the first layout pass.
        browserFrame.requestApplyInsets();
        configureBackGesture();
    }

    private void configureSystemBars() {
        // Below API 30 nothing is set here and the window keeps its default system bar fitting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            browserFrame.setOnApplyWindowInsetsListener(this::applySafeInsets);
            getWindow().setDecorFitsSystemWindows(false);
            // Set only after both calls succeed; onShowCustomView, hideVideoSystemBars and
            // exitVideoFullscreen use it to choose between the insets controller and legacy
            // visibility flags.
            modernSystemBars = true;
        } catch (RuntimeException | LinkageError error) {
            // 無法使用新式 insets 時改用舊式避讓。
            Log.w(LOG_TAG, "Using legacy system bars.", error);
            browserFrame.setOnApplyWindowInsetsListener(null);
            browserFrame.setFitsSystemWindows(true);
            return;
        }
        try {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Clearing both light-appearance flags keeps light bar icons against the dark
                // PAGE_BACKGROUND.
                controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } catch (RuntimeException | LinkageError error) {
            Log.w(LOG_TAG, "Using default system bar appearance.", error);
        }
    }

    private WindowInsets applySafeInsets(View root, WindowInsets insets) {
        try {
            // Pads by the combined system bars, display cutout and keyboard so the WebView and
            // panel sit inside them.
            Insets safe = insets.getInsets(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            root.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            // Consuming the insets stops children from applying the same space again.
            return WindowInsets.CONSUMED;
        } catch (RuntimeException | LinkageError error) {
            // Fallback to the deprecated system-window getters when the typed API fails at
            // runtime.
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        }
    }

    private void configureBackGesture() {
        // The SDK check runs first so BackDispatcherHelper is not touched on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            OnBackInvokedDispatcher dispatcher =
                    BackDispatcherHelper.backDispatcher(this);
            if (dispatcher != null) {
                // Once registered, back gestures go to goBack, the same path onBackPressed uses on
                // older releases.
                dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::goBack);
            }
        } catch (RuntimeException | LinkageError error) {
            // 預測式返回屬於平台增強；失效時退回舊式實體/手勢返回，不能阻斷啟動。
            Log.w(LOG_TAG, "Using legacy back navigation.", error);
        }
    }

    private LinearLayout createRecoveryPanel() {
        // 24 dp converted to pixels; for example, a density of 2.75 gives 66 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackgroundColor(PAGE_BACKGROUND);
        // Starts hidden; showRecovery makes it visible.
        panel.setVisibility(View.GONE);

        recoveryMessage = new TextView(this);
        recoveryMessage.setGravity(Gravity.CENTER);
        recoveryMessage.setTextColor(Color.WHITE);
        recoveryMessage.setTextSize(16);
        panel.addView(recoveryMessage);

        retryButton = new Button(this);
        retryButton.setText("重新載入");
        retryButton.setOnClickListener(view -> retryPreferredHost());
        panel.addView(retryButton);

        compatibilityButton = new Button(this);
        compatibilityButton.setText("開啟相容首頁");
        compatibilityButton.setOnClickListener(view -> openCompatibility());
        panel.addView(compatibilityButton);

        // Added first, so createBrowser's insert at index 0 keeps the WebView underneath the
        // panel.
        browserFrame.addView(panel, matchFrame());
        return panel;
    }

    private FrameLayout.LayoutParams matchFrame() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void showRecovery(String message, boolean retryable) {
        recoveryMessage.setText(message);
        // Non-retryable calls are progress messages, so both buttons are hidden.
        retryButton.setVisibility(retryable ? View.VISIBLE : View.GONE);
        compatibilityButton.setVisibility(retryable ? View.VISIBLE : View.GONE);
        recoveryPanel.setVisibility(View.VISIBLE);
    }

    private void retryPreferredHost() {
        // Returns to the last working host and restarts its routes; lastPage changes only when a
        // failed page is known.
        siteHost = preferredHost;
        routes.begin(siteHost);
        retriedHome = false;
        if (failedAddress != null) lastPage = siteAddress(failedAddress).toString();
        showPage(null);
    }

    private boolean tryAlternateHost() {
        // Returns false when nothing has failed or routes has no host left, so connectionFailed
        // shows its message instead.
        if (failedAddress == null) return false;
        String alternate = routes.next();
        if (alternate == null) return false;
        siteHost = alternate;
        retriedHome = false;
        // 在備用網址重開失敗的同一頁。
        lastPage = siteAddress(failedAddress).toString();
        showRecovery("正在連線到備用網址…", false);
        WebView current = webView;
        // Stops the current load before switching hosts.
        if (current != null) current.stopLoading();
        // Posted so showPage runs after the WebView callback that reported the failure has
        // returned.
        browserFrame.post(() -> showPage(null));
        return true;
    }

    private boolean isCurrentHost(Uri address) {
        // Callbacks for the previous host after a switch fail this check and are ignored.
        return isSiteAddress(address) && siteHost.equalsIgnoreCase(address.getHost());
    }

    private void connectionFailed(Uri address, String message, boolean allowAlternate) {
        // Both timers are cancelled so neither reports the same failure again.
        cancelOpenTimeout();
        cancelHomeProbe();
        // Set before tryAlternateHost; the showPage it posts clears it again for the new load.
        pageFailed = true;
        failedAddress = address;
        if (allowAlternate && tryAlternateHost()) return;
        // After a switch to an alternate route, with alternates allowed, the panel shows a generic
        // unreachable message instead of the passed detail.
        showRecovery(routes.switched() && allowAlternate
                ? "暫時連不上 161 AV，請重新載入。" : message, true);
    }

    private String readNetworkError(WebResourceError error) {
        CharSequence described = error.getDescription();
        String description = described == null ? "" : described.toString();
        // Only descriptions of the form net::ERR_ followed by 1 to 64 capitals, digits or
        // underscores are shown; anything else becomes the label plus the numeric code, so an
        // error with code -2 shows 網路錯誤 -2.
        return description.matches("net::ERR_[A-Z0-9_]{1,64}")
                ? description : "網路錯誤 " + error.getErrorCode();
    }

    private void createBrowser() {
        // Covers a WebView created after onCreate's cookie setup failed and was later retried.
        initializeCookies();
        webView = new WebView(this);
        webView.setBackgroundColor(PAGE_BACKGROUND);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Third-party cookies are enabled per WebView, so this runs for each new instance.
        cookies.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Blocks http subresources on https pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        String normalAgent = settings.getUserAgentString();
        // Markers appended to the default agent; the same string goes to CinemaWebViewClient for
        // CompatibleHomepage.load.
        String agent = normalAgent + " NightCinemaApp/1.0.19 NightCinemaLivePoster/1 NightCinemaPosterGallery/3";
        settings.setUserAgentString(agent);

        webView.setWebChromeClient(new CinemaChromeClient(webView));
        webView.setWebViewClient(new CinemaWebViewClient(agent));
        webView.setDownloadListener(new BrowserDownloadListener());
        // Index 0 keeps the recovery panel drawn above the WebView.
        browserFrame.addView(webView, 0, matchFrame());
    }

    private void showPage(Bundle saved) {
        // Posted calls can arrive after the activity has begun finishing, when no new load should
        // start.
        if (isFinishing() || isDestroyed()) return;
        cancelHomeProbe();
        // The panel stays over the page until showLoadedPage hides it.
        showRecovery(routes.switched() ? "正在連線到備用網址…" : "正在開啟 161 AV…", false);
        try {
            if (webView == null) createBrowser();
            pageFailed = false;

            String initial = lastPage == null ? homeUrl() : lastPage;
            pendingAddress = Uri.parse(initial);
            WebSettings settings = webView.getSettings();
            // Home and compatibility pages load without the HTTP cache; pageDisplayed and the home
            // probe return other pages to LOAD_DEFAULT.
            settings.setCacheMode(isHomeAddress(pendingAddress)
                    || CompatibleHomepage.accepts(pendingAddress)
                    ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

            // restoreState returns null on failure. The restored URL is used only when it already
            // equals its siteAddress form, that is https on exactly the current siteHost; reload
            // then keeps the restored back history.
            if (saved != null && webView.restoreState(saved) != null) {
                String restored = webView.getUrl();
                Uri restoredUri = restored == null ? null : Uri.parse(restored);
                if (restoredUri != null && isSiteAddress(restoredUri)
                        && restored.equals(siteAddress(restoredUri).toString())) {
                    pendingAddress = restoredUri;
                    settings.setCacheMode(isHomeAddress(restoredUri)
                            ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
                    watchOpening(webView);
                    webView.reload();
                    return;
                }
            }

            watchOpening(webView);
            webView.loadUrl(initial);
        } catch (RuntimeException | LinkageError error) {
            destroyBrowser();
            showBrowserUnavailable(error);
        }
    }

    private void showBrowserUnavailable(Throwable error) {
        Log.w(LOG_TAG, "Unable to start WebView (W01).", error);
        pageFailed = true;
        pendingAddress = null;
        showRecovery("此裝置的網頁元件暫時無法啟動（W01）。", true);
        // Only the retry button remains, which goes through showPage and creates a fresh WebView.
        compatibilityButton.setVisibility(View.GONE);
    }

    private void destroyBrowser() {
        posterGallery.disconnect();
        // Fullscreen video is detached first so its callback is told before the WebView goes away.
        exitVideoFullscreen();
        cancelOpenTimeout();
        cancelHomeProbe();
        WebView old = webView;
        // webView is nulled before destroy, so any callback from the old view fails the view ==
        // webView checks.
        webView = null;
        if (old == null) return;
        browserFrame.removeView(old);
        try {
            old.destroy();
        } catch (RuntimeException | LinkageError error) {
            Log.w(LOG_TAG, "Unable to release the WebView.", error);
        }
    }

    private void watchOpening(WebView current) {
        cancelOpenTimeout();
        openTimeout = () -> {
            // Acts only if the same WebView is still loading something that has not failed;
            // showLoadedPage clears pendingAddress once a page is visible.
            if (current != webView || pageFailed || pendingAddress == null
                    || isFinishing() || isDestroyed()) return;
            connectionFailed(pendingAddress, "連線逾時，請重新載入 161 AV", true);
            // Called after connectionFailed, so pageFailed is already true when callbacks caused
            // by stopping the load arrive.
            current.stopLoading();
        };
        // For example, the compatibility page gets 23 s and every other page 10 s.
        browserFrame.postDelayed(openTimeout,
                CompatibleHomepage.accepts(pendingAddress)
                        ? COMPAT_OPEN_TIMEOUT_MS : OPEN_TIMEOUT_MS);
    }

    private void cancelOpenTimeout() {
        if (openTimeout == null) return;
        browserFrame.removeCallbacks(openTimeout);
        openTimeout = null;
    }

    private void showLoadedPage() {
        cancelOpenTimeout();
        // A visible page means the earlier failure is resolved, which disables alternate-host
        // retries until the next failure.
        failedAddress = null;
        pendingAddress = null;
        recoveryPanel.setVisibility(View.GONE);
        saveCookies();
    }

    private void pageDisplayed(WebView current, Uri address) {
        showLoadedPage();
        // The home page is not remembered as working here; only the probe does that once sources
        // are ready.
        if (isHomeAddress(address)) watchHome(current, address);
        else {
            rememberWorkingHost();
            if (!CompatibleHomepage.accepts(address))
                current.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    private void rememberWorkingHost() {
        // Restarting routes from the working host makes later failures try alternates after it.
        routes.begin(siteHost);
        preferredHost = siteHost;
        // Preferences are written only when the stored host differs.
        if (!preferredHost.equals(getPreferences(MODE_PRIVATE).getString(LAST_WORKING_HOST, MAIN_HOST)))
            getPreferences(MODE_PRIVATE).edit().putString(LAST_WORKING_HOST, siteHost).apply();
    }

    private void cancelHomeProbe() {
        // Incremented even when nothing is scheduled, which still invalidates any
        // evaluateJavascript result already in flight.
        homeProbeGeneration++;
        if (homeProbe != null) browserFrame.removeCallbacks(homeProbe);
        if (homeTimeout != null) browserFrame.removeCallbacks(homeTimeout);
        homeProbe = null;
        homeTimeout = null;
    }

    private void watchHome(WebView current, Uri homeAddress) {
        cancelHomeProbe();
        // Captured after the cancel above, so this probe owns the newest generation.
        int generation = homeProbeGeneration;

        homeTimeout = () -> homeFailed(current, homeAddress, generation);
        homeProbe = new Runnable() {
            @Override
            public void run() {
                // Checked before each poll and again in the JavaScript callback, because the page
                // or WebView can change while the script runs.
                if (current != webView || pageFailed || generation != homeProbeGeneration
                        || isFinishing() || isDestroyed()) return;
                current.evaluateJavascript(HOME_STATE, result -> {
                    if (current != webView || pageFailed || generation != homeProbeGeneration) return;
                    // evaluateJavascript returns JSON, so the string ready arrives with its
                    // quotes.
                    if ("\"ready\"".equals(result)) {
                        cancelHomeProbe();
                        current.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        retriedHome = false;
                        rememberWorkingHost();
                    } else if ("\"stale\"".equals(result) || "\"error\"".equals(result)) {
                        homeFailed(current, homeAddress, generation);
                    } else {
                        // 片源仍在載入，稍後再查。
                        browserFrame.postDelayed(this, HOME_POLL_MS);
                    }
                });
            }
        };
        // Both runnables share browserFrame's queue: the probe runs at 0, 450, 900 ms and so on
        // until it gets a result other than loading or the 18 s timeout fires.
        browserFrame.postDelayed(homeTimeout, HOME_SOURCES_TIMEOUT_MS);
        browserFrame.post(homeProbe);
    }

    private void homeFailed(WebView current, Uri home, int generation) {
        // Ignored when the probe that scheduled it was cancelled or superseded, or the page
        // already failed.
        if (current != webView || pageFailed || generation != homeProbeGeneration
                || isFinishing() || isDestroyed()) return;
        cancelHomeProbe();
        // The first failure reloads once; a second failure is reported through connectionFailed.
        if (!retriedHome) {
            retriedHome = true;
            String reported = current.getUrl();
            // Reloads the WebView's current URL when it is still a home address on siteHost,
            // otherwise the original home address.
            Uri reloadAddress = reported == null ? home : Uri.parse(reported);
            lastPage = siteAddress(isHomeAddress(reloadAddress) ? reloadAddress : home).toString();
            current.stopLoading();
            // Posted so the reload starts after this callback and the stopped load have settled.
            browserFrame.post(() -> showPage(null));
            return;
        }
        connectionFailed(home, "片源暫時無法載入，請重新載入或切換網址。", true);
    }

    private String homeUrl() {
        return "https://" + siteHost + "/?av_android=1.0.19";
    }

    private String compatibilityUrl() {
        return "https://" + siteHost + "/compat/";
    }

    private void openCompatibility() {
        lastPage = compatibilityUrl();
        browserFrame.post(() -> showPage(null));
    }

    private boolean isHomeAddress(Uri address) {
        // Only / and /index.html on the current host count as home.
        return isCurrentHost(address)
                && ("/".equals(address.getPath()) || "/index.html".equals(address.getPath()));
    }

    private boolean hasLoginCookie(String host) {
        try {
            // Splits the cookie string on semicolons and looks for a sid entry with a value; a
            // bare sid= has length 4 and does not count, while a=1; sid=xyz does.
            String stored = cookies.getCookie("https://" + host + "/");
            if (stored != null) for (String entry : stored.split(";"))
                if (entry.trim().startsWith("sid=") && entry.trim().length() > 4) return true;
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
        return false;
    }

    // Flushes cookies on the background queue instead of the UI thread.
    private void saveCookies() {
        // Captured locally so the background task uses the manager that existed when it was
        // queued.
        CookieManager manager = cookies;
        if (manager != null) COOKIE_STORAGE.execute(() -> {
            try {
                manager.flush();
            } catch (RuntimeException | LinkageError error) {
                Log.w(LOG_TAG, "WebView could not persist cookies.");
            }
        });
    }

    @Override
    protected void onPause() {
        WebView current = webView;
        // Pauses page scripts and media while the activity is in the background.
        if (current != null) current.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView current = webView;
        // A failure to resume is handled like a startup failure: the WebView is dropped and the
        // unavailable message is shown.
        if (current != null) try {
            current.onResume();
        } catch (RuntimeException | LinkageError error) {
            destroyBrowser();
            showBrowserUnavailable(error);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 全螢幕影片期間重新取得焦點時再隱藏系統列。
        if (hasFocus && fullscreenVideo != null) hideVideoSystemBars();
    }

    @Override
    protected void onStop() {
        // Flushes cookies whenever the activity leaves the screen.
        saveCookies();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyBrowser();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for the poster gallery's storage request reach it; an empty grant array, as
        // when the request is cancelled, counts as denied.
        if (requestCode == PosterGallery.STORAGE_REQUEST)
            posterGallery.onStoragePermissionResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(LAST_PAGE, lastPage);
        // Stored so onCreate can discard compatibility pages saved by any other version.
        state.putString(SAVED_VERSION, "1.0.19");
        WebView current = webView;
        // The WebView history goes into the same bundle that showPage later passes to
        // restoreState.
        if (current != null) current.saveState(state);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // Back first leaves fullscreen video, then steps through page history.
        if (fullscreenVideo != null) {
            exitVideoFullscreen();
            return;
        }
        WebView current = webView;
        if (current == null || !current.canGoBack()) {
            // With no history the task is sent to the background instead of finishing, so the
            // WebView and its page are kept.
            moveTaskToBack(true);
            return;
        }
        // Timers from the page being left are cancelled, and the panel is hidden, before history
        // navigation.
        cancelOpenTimeout();
        cancelHomeProbe();
        pageFailed = false;
        recoveryPanel.setVisibility(View.GONE);
        current.goBack();
    }

    private boolean isSiteAddress(Uri address) {
        String host = address.getHost();
        String scheme = address.getScheme();
        return host != null
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && SiteRoutes.contains(host)
                && (address.getPort() == -1 || address.getPort() == 80 || address.getPort() == 443)
                && address.getUserInfo() == null;
    }

    private Uri siteAddress(Uri address) {
        return address.buildUpon().scheme("https").encodedAuthority(siteHost).build();
    }

    private boolean openExternal(Uri address) {
        String scheme = address.getScheme();
        // Only these schemes are handed to other apps; any other scheme is consumed without
        // opening anything.
        if (!("https".equalsIgnoreCase(scheme)
                || "http".equalsIgnoreCase(scheme)
                || "tg".equalsIgnoreCase(scheme)
                || "mailto".equalsIgnoreCase(scheme)
                || "tel".equalsIgnoreCase(scheme))) return true;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, address));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, "無法開啟這個連結", Toast.LENGTH_SHORT).show();
        }
        // Always returns true, so the WebView itself never loads the link.
        return true;
    }

    private boolean openLivePoster(WebView source, Uri address) {
        String origin = source == webView ? source.getUrl() : null;
        // Only a tap from the current home page to exactly the live poster path on the current
        // host over https, with no query or fragment, is handled here.
        if (origin == null || !isHomeAddress(Uri.parse(origin))
                || !isCurrentHost(address) || !"https".equals(address.getScheme())
                || !LIVE_POSTER_PATH.equals(address.getPath())
                || address.getQuery() != null || address.getFragment() != null) return false;
        // Launches the live app if it is installed; otherwise, or if launching fails, the link
        // opens externally.
        Intent nativeApp = getPackageManager().getLaunchIntentForPackage(LIVE_APP_PACKAGE);
        if (nativeApp != null) try {
            startActivity(nativeApp);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // 無法啟動 App 時改由外部開啟連結。
        }
        return openExternal(address);
    }

    private final class CinemaWebViewClient extends WebViewClient {
        private final String agent;

        CinemaWebViewClient(String agent) {
            this.agent = agent;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // Every request is passed to CompatibleHomepage.load; a null response lets the WebView
            // load the resource normally.
            return CompatibleHomepage.load(request, agent);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri address = request.getUrl();
            // Subframe navigations are left to the WebView.
            if (!request.isForMainFrame()) return false;
            if (request.hasGesture() && openLivePoster(view, address)) return true;
            if (isSiteAddress(address)) {
                Uri siteUri = siteAddress(address);
                // An address already in canonical form loads in place; other site addresses are
                // reloaded on the current host.
                if (siteUri.equals(address)) return false;
                view.loadUrl(siteUri.toString());
                return true;
            }
            // Off-site main-frame navigation without a user gesture is blocked; with a gesture it
            // opens externally.
            return !request.hasGesture() || openExternal(address);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String address) {
            // The string overload acts only below API N, where the request overload is not called.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    && openLivePoster(view, Uri.parse(address));
        }

        @Override
        public void onPageStarted(WebView view, String address, Bitmap icon) {
            Uri visible = Uri.parse(address);
            // Any start in the current WebView disconnects the gallery, even before the host
            // check.
            if (view == webView) posterGallery.disconnect();
            if (view != webView || !isCurrentHost(visible)) return;
            exitVideoFullscreen();
            cancelHomeProbe();
            pageFailed = false;
            // Redirects and in-page navigations replace pendingAddress, so the matching
            // onPageFinished still calls pageDisplayed.
            pendingAddress = visible;
            // Pages other than home and compatibility go back to normal caching.
            if (!isHomeAddress(visible) && !CompatibleHomepage.accepts(visible))
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        @Override
        public void onPageCommitVisible(WebView view, String address) {
            // 首屏可見時即隱藏載入畫面；首頁再等待片源就緒，最多 18 秒。
            if (view == webView && !pageFailed && isCurrentHost(Uri.parse(address)))
                pageDisplayed(view, Uri.parse(address));
        }

        @Override
        public void onPageFinished(WebView view, String address) {
            Uri loaded = Uri.parse(address);
            if (view != webView || pageFailed || !isCurrentHost(loaded)) return;
            // 只有網址與 WebView 目前頁面一致時才連接海報圖庫。
            if (address.equals(view.getUrl())) posterGallery.connect(view, loaded);
            // Kept in canonical form for saving state and for retries.
            lastPage = siteAddress(loaded).toString();
            // If onPageCommitVisible already cleared pendingAddress, only cookies are flushed
            // here.
            if (loaded.equals(pendingAddress)) pageDisplayed(view, loaded);
            else saveCookies();
        }

        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            Uri failed = request.getUrl();
            if (view != webView || pageFailed || !request.isForMainFrame()
                    || !isCurrentHost(failed)) return;
            String detail = readNetworkError(error);
            // An aborted load counts only when it is the page being opened.
            if ("net::ERR_ABORTED".equals(detail) && !failed.equals(pendingAddress)) return;
            int code = error.getErrorCode();
            // Retryable errors may switch to an alternate host; others show the panel at once.
            boolean retryable = code == ERROR_HOST_LOOKUP
                    || code == ERROR_CONNECT
                    || code == ERROR_TIMEOUT
                    || code == ERROR_FAILED_SSL_HANDSHAKE
                    || code == ERROR_IO
                    || detail.startsWith("net::ERR_CONNECTION_")
                    || "net::ERR_ADDRESS_UNREACHABLE".equals(detail);
            String title;
            if (code == ERROR_FAILED_SSL_HANDSHAKE) title = "無法建立安全連線";
            else if (code == ERROR_HOST_LOOKUP) title = "找不到 161 AV 的網域";
            else title = "暫時連不上 161 AV";
            // Title and raw detail go on separate lines of the panel.
            connectionFailed(failed, title + "\n" + detail, retryable);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelled before any check, so every certificate error blocks the resource.
            handler.cancel();
            String failedUrl = error.getUrl();
            if (view != webView || pageFailed || failedUrl == null) return;
            Uri failedAddress = Uri.parse(failedUrl);
            // Only a failure of the pending main address on the current host is reported.
            if (!isCurrentHost(failedAddress) || !failedAddress.equals(pendingAddress)) return;
            connectionFailed(failedAddress, "安全憑證驗證失敗\nTLS " + error.getPrimaryError(), true);
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Uri address = request.getUrl();
            int status = errorResponse.getStatusCode();
            if (view != webView || pageFailed || !request.isForMainFrame()
                    || !isCurrentHost(address)
                    || !(status == 403 || status == 429 || status >= 500)) return;
            // A 429 is reported without trying alternate hosts, while 403 or 503 may switch.
            boolean retryable = status == 403 || status >= 500;
            connectionFailed(address, "161 AV 暫時無法載入\nHTTP " + status, retryable);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true marks the crash as handled so the app process is not killed; a
            // WebView other than the current one is ignored.
            if (view != webView) return true;
            destroyBrowser();
            if (isFinishing() || isDestroyed()) return true;
            long now = SystemClock.elapsedRealtime();
            // If one crash is at 100000 ms and another at 120000 ms, the gap of 20000 is under
            // 30000, so the second waits for a manual retry.
            if (now - lastRecovery >= RECOVERY_COOLDOWN_MS) {
                lastRecovery = now;
                showRecovery("正在恢復畫面…", false);
                browserFrame.post(() -> showPage(null));
            } else {
                showRecovery("播放畫面已中斷，請重新載入。", true);
            }
            return true;
        }
    }

    private final class CinemaChromeClient extends WebChromeClient {
        private final WebView owner;

        CinemaChromeClient(WebView owner) {
            this.owner = owner;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Video from a replaced WebView gets no URL here and is rejected.
            String address = owner == webView ? owner.getUrl() : null;
            // Rejected when a video is already fullscreen, the page is off the current host, the
            // activity is ending or the view already has a parent; the callback is told at once.
            if (fullscreenVideo != null || address == null
                    || !isCurrentHost(Uri.parse(address))
                    || isFinishing() || isDestroyed()
                    || view.getParent() != null) {
                callback.onCustomViewHidden();
                return;
            }
            // modernSystemBars 只在 API 30 以上為 true，才可呼叫 getInsetsController()。
            if (modernSystemBars) {
                WindowInsetsController controller = getWindow().getInsetsController();
                // The previous bar state is saved so exitVideoFullscreen can restore it.
                if (controller != null) previousSystemBarsBehavior = controller.getSystemBarsBehavior();
            } else {
                previousSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            }
            fullscreenVideo = view;
            fullscreenCallback = callback;
            // 全螢幕期間隱藏底下網頁的輔助功能焦點。
            browserFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Added to activityFrame above browserFrame, outside its inset padding.
            activityFrame.addView(view, matchFrame());
            hideVideoSystemBars();
        }

        @Override
        public void onHideCustomView() {
            if (owner == webView) exitVideoFullscreen();
        }

    }

    @SuppressWarnings("deprecation")
    private void hideVideoSystemBars() {
        if (modernSystemBars) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            // Swiping shows the bars briefly without leaving fullscreen.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
            return;
        }
        // Adds the immersive flags to the state saved in onShowCustomView.
        getWindow().getDecorView().setSystemUiVisibility(previousSystemUiVisibility
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @SuppressWarnings("deprecation")
    private void exitVideoFullscreen() {
        View video = fullscreenVideo;
        // Nothing to do when no video is fullscreen, so repeated calls are harmless.
        if (video == null) return;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        // Fields are cleared before the callback, so a nested onHideCustomView finds no video and
        // returns.
        fullscreenVideo = null;
        fullscreenCallback = null;
        activityFrame.removeView(video);
        browserFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (modernSystemBars) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(previousSystemBarsBehavior);
                controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(previousSystemUiVisibility);
        }
        // 系統列恢復後重新套用安全區域內距。
        browserFrame.requestApplyInsets();
        // The WebView is told last, after the views and bars are back in place.
        callback.onCustomViewHidden();
    }

    private final class BrowserDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String address, String userAgent, String contentDisposition,
                                    String mimeType, long contentLength) {
            Uri source = Uri.parse(address);
            String path = source.getPath();
            // Only .apk paths on site hosts are downloaded; any other download is ignored without
            // a message.
            if (!isSiteAddress(source) || path == null || !path.endsWith(".apk")) return;

            Uri download = siteAddress(source);
            // 下載失敗時只提示，不影響網頁。
            try {
                DownloadManager downloads = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (downloads == null) throw new IllegalStateException("Download service unavailable");
                DownloadManager.Request request = new DownloadManager.Request(download);
                request.setTitle(APK_DOWNLOAD_NAME);
                request.setDescription("下載完成後從通知開啟安裝包");
                request.setMimeType("application/vnd.android.package-archive");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // 每次下載放在唯一的 UUID 資料夾，避免檔名衝突。
                // Android 10 以上存到公共 Download；舊版存到 App 的外部下載區。
                String target = UUID.randomUUID() + "/" + APK_DOWNLOAD_NAME;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, target);
                } else {
                    request.setDestinationInExternalFilesDir(
                            MainActivity.this, Environment.DIRECTORY_DOWNLOADS, target);
                }
                // Sends the WebView's cookies for the rewritten URL, so the download carries the
                // same session as the page.
                String stored = cookies.getCookie(download.toString());
                if (stored != null && !stored.isEmpty()) {
                    request.addRequestHeader("Cookie", stored);
                }
                downloads.enqueue(request);
                // Stops the navigation that produced the download.
                if (webView != null) webView.stopLoading();
                Toast.makeText(MainActivity.this, "下載已開始，完成後可從通知安裝", Toast.LENGTH_LONG).show();
            } catch (RuntimeException ignored) {
                Toast.makeText(MainActivity.this, "暫時無法下載，請稍後再試", Toast.LENGTH_LONG).show();
            }
        }
    }
}
