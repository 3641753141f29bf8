/*
 * Tests MainActivity through CinemaScreen, calling the WebView client, chrome client and download
 * listener by hand in the order the WebView would. Each test then checks the last loaded address,
 * the panel message and buttons, started intents, queued downloads or saved preferences. Failover
 * tests chain fail and idle: every retryable main-frame error is expected to move the same path to
 * the next route host in SiteRoutes order. Once no host is left, the panel offers reload and the
 * compatible homepage. Cookies are cleared first because they decide which host a launch opens.
 */
package com.nornerix.cinema;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.nornerix.cinema.CinemaScreen.HOME;
import static com.nornerix.cinema.CinemaScreen.idle;
import static com.nornerix.cinema.CinemaScreen.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * The second route host's home address; a failure on HOME is expected to land here.
     */
    private static final String ALTERNATE_HOME = "https://cinema2.example/?av_android=1.0.19";
    /**
     * Panel message expected once every route host has failed or the home stays stale.
     */
    private static final String UNREACHABLE = "暫時連不上 161 AV，請重新載入。";

    @Before
    public void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void startOpensTheHomePageWithTheAppMarkers() {
        CinemaScreen screen = CinemaScreen.start();
        assertEquals(HOME, screen.loaded());
        assertEquals("正在開啟 161 AV…", screen.message());
        assertFalse(screen.button("重新載入").isShown());
        // The agent must end with all three markers, the last being PosterGallery's bridge name.
        assertTrue(screen.webView().getSettings().getUserAgentString().endsWith(
                " NightCinemaApp/1.0.19 NightCinemaLivePoster/1 NightCinemaPosterGallery/3"));
    }

    @Test
    public void rememberedHostOpensOnlyWithItsLoginCookie() {
        // getPreferences names its file after the activity class, so this writes the same file and
        // key that readyHomeHidesThePanelAndRemembersTheHost reads back.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("lastWorkingHost", "cinema2.example").commit();
        CookieManager.getInstance().setCookie("https://cinema2.example/", "sid=alternate");
        // A remembered host that holds its own cookie is opened instead of the main host.
        assertEquals(ALTERNATE_HOME, CinemaScreen.start().loaded());

        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie("https://cinema.example/", "sid=main");
        // With a cookie only on the main host, the remembered alternate is ignored and HOME loads.
        assertEquals(HOME, CinemaScreen.start().loaded());
    }

    @Test
    public void readyHomeHidesThePanelAndRemembersTheHost() {
        CinemaScreen screen = CinemaScreen.start();
        // The error only schedules the switch; idle runs it before the loaded address is checked.
        fail(screen, HOME);
        idle();
        assertEquals(ALTERNATE_HOME, screen.loaded());
        showHome(screen, ALTERNATE_HOME);
        // evaluateJavascript hands back a JSON-encoded value, hence the quotes; ready hides the
        // panel and records the host that worked.
        shadowOf(screen.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready\"");
        assertNull(screen.message());
        assertEquals("cinema2.example", screen.activity.getPreferences(Activity.MODE_PRIVATE)
                .getString("lastWorkingHost", null));
    }

    @Test
    public void staleHomeReloadsOnceThenFails() {
        CinemaScreen screen = CinemaScreen.start();
        // On the last route host, so the second stale result has no alternate left.
        fail(screen, HOME);
        idle();
        fail(screen, ALTERNATE_HOME);
        idle();
        // Two failures have moved the load to the third and last route host.
        String last = "https://cinema3.example/?av_android=1.0.19";
        showHome(screen, last);
        shadowOf(screen.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"stale\"");
        // After the first stale answer, the same host is reloaded rather than switched, and the
        // connecting message shows.
        idle();
        assertEquals(last, screen.loaded());
        assertEquals("正在連線到備用網址…", screen.message());
        showHome(screen, last);
        shadowOf(screen.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"stale\"");
        // A second stale answer on the same host gives up and shows the full panel.
        assertEquals(UNREACHABLE, screen.message());
        assertTrue(screen.button("重新載入").isShown());
        assertTrue(screen.button("開啟相容首頁").isShown());
    }

    @Test
    public void failoverWalksTheRoutesAndRetryReturnsToThePreferredHost() {
        CinemaScreen screen = CinemaScreen.start();
        String page = "https://cinema.example/movies/7";
        // Starting from a deeper page shows that failover keeps the path, with only the host
        // changing.
        screen.webView().loadUrl(page);
        fail(screen, page);
        // The message is already set before idle runs the posted switch.
        assertEquals("正在連線到備用網址…", screen.message());
        idle();
        assertEquals("https://cinema2.example/movies/7", screen.loaded());
        fail(screen, "https://cinema2.example/movies/7");
        idle();
        assertEquals("https://cinema3.example/movies/7", screen.loaded());
        fail(screen, "https://cinema3.example/movies/7");
        idle();
        // Three failures exhaust the three hosts, so no further switch is loaded.
        assertEquals(UNREACHABLE, screen.message());
        assertTrue(screen.button("重新載入").isShown());
        assertTrue(screen.button("開啟相容首頁").isShown());

        screen.button("重新載入").performClick();
        // Reload goes back to the original page on the main host, not to the last host tried.
        assertEquals(page, screen.loaded());
        assertEquals("正在開啟 161 AV…", screen.message());
        screen.tooManyRequests();
        idle();
        // An HTTP 429 shows the status in the message and does not fail over, so the loaded page
        // stays the same.
        assertEquals("161 AV 暫時無法載入\nHTTP 429", screen.message());
        assertEquals(page, screen.loaded());
    }

    @Test
    public void openTimeoutRunsTheFailurePath() {
        CinemaScreen screen = CinemaScreen.start();
        // Nothing happens after 9 900 ms of looper time; the extra 100 ms reaches 10 000 ms, when
        // the open timeout runs the same failover as an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertEquals(HOME, screen.loaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ALTERNATE_HOME, screen.loaded());
    }

    @Test
    public void compatibleHomepageButtonOpensTheCompatPage() {
        CinemaScreen screen = CinemaScreen.start();
        screen.tooManyRequests();
        screen.button("開啟相容首頁").performClick();
        idle();
        // After the 429 on the main host, the compat page opens on that host.
        assertEquals("https://cinema.example/compat/", screen.loaded());
    }

    @Test
    public void livePosterLaunchesTheLiveAppOrOpensTheLink() {
        CinemaScreen screen = CinemaScreen.start();
        String poster = "https://cinema.example/open/161-live";
        // With the live app absent, a gestured tap on the live link is consumed and opened as an
        // ACTION_VIEW intent.
        assertTrue(screen.client().shouldOverrideUrlLoading(screen.webView(), request(poster, true)));
        Intent opened = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(poster), opened.getData());

        ComponentName live = new ComponentName("com.yellowduck161.live", "com.yellowduck161.live.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for that package makes the same tap start its component
        // instead.
        shadowOf(screen.activity.getPackageManager()).addActivityIfNotPresent(live);
        shadowOf(screen.activity.getPackageManager()).addIntentFilterForActivity(live, launcher);
        assertTrue(screen.client().shouldOverrideUrlLoading(screen.webView(), request(poster, true)));
        assertEquals(live, shadowOf(screen.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void externalLinksOpenOnlyWithAGesture() {
        CinemaScreen screen = CinemaScreen.start();
        // Foreign https, tg, mailto and tel links each go to ACTION_VIEW when the user tapped
        // them.
        for (String link : new String[]{"https://other.example/", "tg://resolve?domain=x",
                "mailto:help@cinema.example", "tel:123"}) {
            assertTrue(screen.client().shouldOverrideUrlLoading(screen.webView(), request(link, true)));
            Intent opened = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(link), opened.getData());
        }
        // Without a gesture the link is still consumed, but no activity is started.
        assertTrue(screen.client().shouldOverrideUrlLoading(screen.webView(),
                request("https://other.example/", false)));
        assertNull(shadowOf(screen.activity).getNextStartedActivity());

        // checkActivities makes startActivity throw when nothing resolves the intent, driving the
        // activity's failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.client().shouldOverrideUrlLoading(screen.webView(), request("tg://resolve", true));
        assertEquals("無法開啟這個連結", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteApkIsDownloadedWithThePageCookies() {
        CinemaScreen screen = CinemaScreen.start();
        CookieManager.getInstance().setCookie("https://cinema.example/", "sid=abc");
        ShadowDownloadManager downloads = screen.downloads();
        // The mp4 on a route host is not queued, so the single queued request is the apk.
        shadowOf(screen.webView()).getDownloadListener().onDownloadStart(
                "https://cinema.example/movie.mp4", "agent", "", "video/mp4", 1);
        shadowOf(screen.webView()).getDownloadListener().onDownloadStart(
                "https://CINEMA2.example/files/app.apk", "agent", "", "application/octet-stream", 1);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest apk = shadowOf(downloads.getRequest(0));
        // The apk from the upper-case alternate host is fetched from the main host, under a fixed
        // title and with the main host's cookie.
        assertEquals("https://cinema.example/files/app.apk", apk.getUri().toString());
        assertEquals("xuexi.APK", apk.getTitle().toString());
        assertTrue(apk.getRequestHeaders().toString().contains("sid=abc"));
    }

    @Test
    public void backLeavesVideoThenStepsThroughHistoryThenLeavesTheTask() {
        CinemaScreen screen = CinemaScreen.start();
        AtomicBoolean hidden = new AtomicBoolean();
        View video = new FrameLayout(screen.activity);
        WebChromeClient chrome = shadowOf(screen.webView()).getWebChromeClient();
        // The custom view is attached and visible; the first back press must run the hide callback
        // and detach it.
        chrome.onShowCustomView(video, () -> hidden.set(true));
        assertTrue(video.isShown());

        screen.activity.onBackPressed();
        assertTrue(hidden.get());
        assertNull(video.getParent());
        shadowOf(screen.webView()).setCanGoBack(true);
        // With history present, back calls goBack once; with none, the task moves to the back
        // instead of finishing.
        screen.activity.onBackPressed();
        assertEquals(1, shadowOf(screen.webView()).getGoBackInvocations());
        shadowOf(screen.webView()).setCanGoBack(false);
        screen.activity.onBackPressed();
        assertTrue(shadowOf(screen.activity).isTaskMovedToBack());
    }

    @Test
    public void savedPageReopensOnTheCurrentHostButAnOldCompatPageIsDropped() {
        Bundle saved = new Bundle();
        saved.putString("lastPage", "https://cinema3.example/movies/7");
        // A saved page on another route host reopens with the same path on the host the activity
        // starts from, here the main host.
        assertEquals("https://cinema.example/movies/7", new CinemaScreen(saved).loaded());

        saved.putString("lastPage", "https://cinema.example/compat/");
        saved.putString("savedVersion", "1.0.18");
        // A saved compat page from an older savedVersion is dropped, and the home page loads
        // instead.
        assertEquals(HOME, new CinemaScreen(saved).loaded());
    }

    @Test
    public void rendererCrashRecoversOnceWithinTheCooldown() {
        CinemaScreen screen = CinemaScreen.start();
        WebView crashed = screen.webView();
        // The first crash shows the recovery message; idle builds a new WebView that reloads HOME.
        screen.client().onRenderProcessGone(crashed, null);
        assertEquals("正在恢復畫面…", screen.message());
        idle();
        assertNotSame(crashed, screen.webView());
        assertEquals(HOME, screen.loaded());

        // A second crash soon after gets no further rebuild, only the interrupted message and the
        // reload button.
        screen.client().onRenderProcessGone(screen.webView(), null);
        assertEquals("播放畫面已中斷，請重新載入。", screen.message());
        assertTrue(screen.button("重新載入").isShown());
    }

    @Test
    public void relaunchAfterAFailureLoadsAgain() {
        CinemaScreen screen = CinemaScreen.start();
        screen.tooManyRequests();
        // A launcher intent after a failure resets the message and loads HOME again.
        screen.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("正在開啟 161 AV…", screen.message());
        assertEquals(HOME, screen.loaded());
    }

    /**
     * The WebView's own calls when a home page has become visible; the probe is then waiting for
     * the page's answer.
     */
    private static void showHome(CinemaScreen screen, String home) {
        // Started, then commit-visible, then idle, so the activity has evaluated its probe and the
        // test can answer through the recorded callback.
        screen.client().onPageStarted(screen.webView(), home, null);
        screen.client().onPageCommitVisible(screen.webView(), home);
        idle();
    }

    /**
     * A retryable main-frame error, as the WebView reports a host it cannot look up.
     */
    private static void fail(CinemaScreen screen, String address) {
        // Built with request, so the error is main-frame and has no gesture; ERROR_HOST_LOOKUP is
        // the code the tests treat as retryable.
        screen.client().onReceivedError(screen.webView(), request(address, false),
                new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return "net::ERR_NAME_NOT_RESOLVED";
                    }
                });
    }
}
