/*
 * The page's poster-gallery bridge. Each finished page on the current host gets one end of a
 * WebMessageChannel under the name NightCinemaPosterGallery/3; every poster address the page posts
 * on it is saved with DownloadManager into the phone's public Pictures directory. Below API 29 that
 * directory needs WRITE_EXTERNAL_STORAGE, so the address waits while the activity asks for it.
 */
package com.nornerix.cinema;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URI;
import java.util.UUID;

final class PosterGallery {
    private static final String BRIDGE_NAME = "NightCinemaPosterGallery/3";
    static final int STORAGE_REQUEST = 617;
    private final Activity activity;
    /**
     * The app's end of the current page's channel; null while no page is connected.
     */
    private WebMessagePort port;
    /**
     * Poster waiting for the storage permission answer.
     */
    private Uri pendingPoster;

    PosterGallery(Activity activity) {
        this.activity = activity;
    }

    void connect(WebView view, Uri page) {
        disconnect();
        // WebView has message channels from API 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        WebMessagePort[] ports = view.createWebMessageChannel();
        WebMessagePort own = ports[0];
        own.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort source, WebMessage message) {
                // A port that was disconnected saves nothing for the old page.
                if (own == port) receive(page, message.getData());
            }
        });
        port = own;
        view.postWebMessage(new WebMessage(BRIDGE_NAME, new WebMessagePort[]{ports[1]}),
                Uri.parse(page.getScheme() + "://" + page.getHost()));
    }

    void disconnect() {
        WebMessagePort old = port;
        port = null;
        if (old != null) old.close();
    }

    private void receive(Uri page, String address) {
        if (address == null) return;
        Uri poster;
        try {
            // Relative addresses are resolved against the page that posted them.
            poster = Uri.parse(URI.create(page.toString()).resolve(address.trim()).toString());
        } catch (IllegalArgumentException malformed) {
            return;
        }
        // 只儲存 http 與 https 的海報。
        if (!"https".equalsIgnoreCase(poster.getScheme())
                && !"http".equalsIgnoreCase(poster.getScheme())) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingPoster = poster;
            activity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            return;
        }
        save(poster);
    }

    void onStoragePermissionResult(boolean granted) {
        Uri poster = pendingPoster;
        pendingPoster = null;
        if (poster == null) return;
        if (granted) save(poster);
        else Toast.makeText(activity, "沒有儲存權限，無法儲存海報", Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    private void save(Uri poster) {
        // 儲存失敗時只提示，不影響網頁。
        try {
            DownloadManager downloads =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloads == null) throw new IllegalStateException("Download service unavailable");
            DownloadManager.Request request = new DownloadManager.Request(poster);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // 每張海報放在唯一的 UUID 資料夾，避免檔名衝突。
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                    UUID.randomUUID() + "/" + poster.getLastPathSegment());
            // From API 29 on, the media store picks up public downloads by itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) request.allowScanningByMediaScanner();
            String stored = CookieManager.getInstance().getCookie(poster.toString());
            if (stored != null && !stored.isEmpty()) request.addRequestHeader("Cookie", stored);
            downloads.enqueue(request);
            Toast.makeText(activity, "海報開始儲存到相簿", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException failed) {
            Toast.makeText(activity, "暫時無法儲存海報，請稍後再試", Toast.LENGTH_LONG).show();
        }
    }
}
