/*
 * Test helper: starts the real MainActivity under Robolectric, as the launcher would, and reads its
 * screen the way the user sees it. Requests are built as the WebView hands them to its client.
 */
package com.nornerix.cinema;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

final class CinemaScreen {
    /**
     * Tests compare loaded addresses with this whole string, so the query parameter and version
     * are part of each match.
     */
    static final String HOME = "https://cinema.example/?av_android=1.0.19";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    CinemaScreen(Bundle saved) {
        // Runs create, start, resume and visible so the window and its views exist before any
        // lookup; saved goes to onCreate and is null for a fresh launch.
        controller = Robolectric.buildActivity(MainActivity.class)
                .create(saved).start().resume().visible();
        activity = controller.get();
    }

    static CinemaScreen start() {
        return new CinemaScreen(null);
    }

    /**
     * The first WebView found in the walk; after a renderer crash it returns the replacement view,
     * so callers should not keep the old one.
     */
    WebView webView() {
        return views(WebView.class).get(0);
    }

    /**
     * The shadow records the client set on the view, letting tests call its callbacks directly.
     */
    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /**
     * The last address given to loadUrl, which tooManyRequests and failure helpers report errors
     * against.
     */
    String loaded() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * The recovery panel's message, or null while the panel is hidden.
     */
    String message() {
        // Button extends TextView, so buttons are skipped; the first other TextView is the
        // message, and null comes back when it is hidden rather than searching further.
        for (TextView text : views(TextView.class))
            if (!(text instanceof Button)) return text.isShown() ? text.getText().toString() : null;
        return null;
    }

    Button button(String label) {
        // A missing label fails the test at once instead of returning null.
        for (Button button : views(Button.class))
            if (label.contentEquals(button.getText())) return button;
        throw new AssertionError("no button " + label);
    }

    /**
     * The site answers the page with HTTP 429, which shows the panel with both buttons.
     */
    void tooManyRequests() {
        // Sends a main-frame error with no gesture, no headers and no body for the page last
        // loaded.
        client().onReceivedHttpError(webView(), request(loaded(), false),
                new WebResourceResponse("text/html", "utf-8", 429, "Too Many Requests", null, null));
        if (!button("開啟相容首頁").isShown()) throw new AssertionError("no compatible homepage button");
    }

    ShadowDownloadManager downloads() {
        // The shadow lets tests count and inspect the requests the activity queued.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    static void idle() {
        // Runs main-looper tasks that are due now; delayed tasks wait until the clock is advanced,
        // as the timeout test does.
        ShadowLooper.idleMainLooper();
    }

    static WebResourceRequest request(String address, boolean gesture) {
        return request(address, "GET", gesture);
    }

    static WebResourceRequest request(String address, String method, boolean gesture) {
        Uri url = Uri.parse(address);
        // Every request reports a main frame and never a redirect; only the address, method and
        // gesture vary.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return gesture;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                // load copies these headers onto its connection, so the test server receives
                // Accept besides the agent and cookie.
                return Collections.singletonMap("Accept", "text/html");
            }
        };
    }

    /**
     * Walks from the decor view, so the view order decides which WebView and TextView come first.
     */
    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A parent is added before its children, giving a depth-first pre-order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), type, found);
    }
}
