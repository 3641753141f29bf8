/*
 * Robolectric tests that drive the app's web screen the way a page would and check which poster
 * downloads end up queued. Each test starts a screen, reports the home page as finished through
 * its page client, and posts addresses on the first created message port. It then reads the shadow
 * download manager's queued requests. The permission test also lowers SDK_INT to 28 and answers
 * the storage request by hand, using request code 617.
 */
package com.nornerix.cinema;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.nornerix.cinema.CinemaScreen.HOME;
import static com.nornerix.cinema.CinemaScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class PosterGalleryTest {
    @Test
    public void postersPostedByThePageAreSavedIntoPictures() {
        // The cookie is set before the screen starts, and the header check further down expects it
        // to be sent with the download.
        CookieManager.getInstance().setCookie("https://cinema.example/", "sid=abc");
        CinemaScreen screen = CinemaScreen.start();
        screen.client().onPageFinished(screen.webView(), HOME);
        post(screen, "https://cinema.example/posters/a.jpg");
        post(screen, "posters/b.jpg");

        ShadowDownloadManager downloads = screen.downloads();
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        assertEquals("https://cinema.example/posters/a.jpg", first.getUri().toString());
        // The expected path is the Pictures directory, then a 36-character folder of hex digits
        // and dashes (the length of a UUID string), then the file's own name.
        assertTrue(first.getDestination().getPath().matches(".*/"
                + Environment.DIRECTORY_PICTURES + "/[0-9a-f-]{36}/a\\.jpg"));
        assertTrue(first.getRequestHeaders().toString().contains("sid=abc"));
        assertEquals("https://cinema.example/posters/b.jpg",
                shadowOf(downloads.getRequest(1)).getUri().toString());
    }

    @Test
    public void oldPagesAndScriptAddressesSaveNothing() {
        CinemaScreen screen = CinemaScreen.start();
        screen.client().onPageFinished(screen.webView(), HOME);
        post(screen, "javascript:alert(1)");
        // A new page starting before the second post is expected to make the next post save
        // nothing, the same as the script address.
        screen.client().onPageStarted(screen.webView(), "https://cinema.example/next", null);
        post(screen, "https://cinema.example/posters/a.jpg");
        assertEquals(0, screen.downloads().getRequestCount());
    }

    @Test
    public void belowApi29TheStoragePermissionIsAskedFirst() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection, so the finally block must restore it or later tests in
        // the same run would see 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            CinemaScreen screen = CinemaScreen.start();
            shadowOf(screen.activity).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.client().onPageFinished(screen.webView(), HOME);
            post(screen, "https://cinema.example/posters/a.jpg");
            // The download waits until the permission is answered. 617 must match the code that
            // answer() replies with.
            assertEquals(617, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
            assertEquals(0, screen.downloads().getRequestCount());
            answer(screen, PackageManager.PERMISSION_GRANTED);
            assertEquals(1, screen.downloads().getRequestCount());

            post(screen, "https://cinema.example/posters/b.jpg");
            // A denial keeps the count at one and is expected to show the toast below.
            answer(screen, PackageManager.PERMISSION_DENIED);
            assertEquals(1, screen.downloads().getRequestCount());
            assertEquals("沒有儲存權限，無法儲存海報", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Posts an address the way the page does, on the port handed to the first connected page.
     */
    private static void post(CinemaScreen screen, String address) {
        WebMessagePort[] ports = shadowOf(screen.webView()).getCreatedPorts().get(0);
        // Posting on one end of the pair delivers the message to the other end.
        ports[1].postMessage(new WebMessage(address));
        // Runs the pending work so the message is handled before the caller asserts.
        idle();
    }

    /**
     * Stands in for the system's reply to the storage permission request.
     */
    private static void answer(CinemaScreen screen, int result) {
        screen.activity.onRequestPermissionsResult(617,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        idle();
    }
}
