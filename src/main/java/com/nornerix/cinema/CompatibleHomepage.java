/*
 * The compatible homepage, https://<route host>/compat/, which the app fetches itself instead of
 * the WebView: shouldInterceptRequest passes every request to load, which answers only GET
 * requests for this page, with the app's user agent and the WebView's cookies and without any
 * cache, and returns null for everything else so the WebView loads it normally.
 */
package com.nornerix.cinema;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CompatibleHomepage {
    private static final String PATH = "/compat/";

    private CompatibleHomepage() {
    }

    static boolean accepts(Uri address) {
        String path = address.getPath();
        return "https".equalsIgnoreCase(address.getScheme())
                && SiteRoutes.contains(address.getHost())
                && path != null && path.startsWith(PATH);
    }

    static WebResourceResponse load(WebResourceRequest request, String agent) {
        Uri address = request.getUrl();
        if (!accepts(address) || !"GET".equalsIgnoreCase(request.getMethod())) return null;
        String page = address.toString();
        HttpURLConnection connection = null;
        try {
            CookieManager cookies = CookieManager.getInstance();
            connection = (HttpURLConnection) new URL(page).openConnection();
            // showPage loads this page with LOAD_NO_CACHE, so no cache answers on the way either.
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            connection.setRequestProperty("User-Agent", agent);
            connection.setRequestProperty("Cache-Control", "no-cache");
            String stored = cookies.getCookie(page);
            if (stored != null && !stored.isEmpty()) connection.setRequestProperty("Cookie", stored);

            int status = connection.getResponseCode();
            // The status line has a null key and is not a header.
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() == null) continue;
                if ("Set-Cookie".equalsIgnoreCase(field.getKey()))
                    for (String cookie : field.getValue()) cookies.setCookie(page, cookie);
                headers.put(field.getKey(), String.join(", ", field.getValue()));
            }
            // For example, text/html; charset=UTF-8 gives text/html and UTF-8.
            String mimeType = null;
            String charset = null;
            String contentType = connection.getContentType();
            if (contentType != null) {
                String[] parts = contentType.split(";");
                mimeType = parts[0].trim();
                for (int index = 1; index < parts.length; index++) {
                    String part = parts[index].trim();
                    if (part.regionMatches(true, 0, "charset=", 0, 8))
                        charset = part.substring(8).replace("\"", "");
                }
            }
            InputStream body = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            // WebResourceResponse refuses redirect statuses, which are left unfollowed here.
            return new WebResourceResponse(mimeType, charset, status,
                    connection.getResponseMessage(), headers, body);
        } catch (IOException | IllegalArgumentException error) {
            // A null answer lets the WebView's own load report the failure through
            // onReceivedError.
            if (connection != null) connection.disconnect();
            return null;
        }
    }
}
