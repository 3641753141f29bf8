package com.nornerix.cinema;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static com.nornerix.cinema.CinemaScreen.idle;
import static com.nornerix.cinema.CinemaScreen.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public final class CompatibleHomepageTest {
    /**
     * Port of this machine's server that the route hosts' https requests go to in these tests.
     */
    private static final String SERVER_PORT = "cinema.test.serverPort";
    /**
     * The compatible page on the main host; accepts takes it and every path below it.
     */
    private static final String COMPAT = "https://cinema.example/compat/";
    private HttpServer server;

    @BeforeClass
    public static void routeHostsToThisMachine() throws IOException {
        // The factory can be set once a JVM; other https addresses keep the JDK's own handler.
        if (System.getProperty(SERVER_PORT) != null) return;
        // Setting the property marks the factory as installed, so later classes in the same JVM
        // skip this block; the 0 stands only until serve stores a real port.
        System.setProperty(SERVER_PORT, "0");
        // Built before the factory exists, so it holds the JDK's own https handler; resolving
        // another address against it reuses that handler instead of calling back into this
        // factory.
        URL plainHttps = new URL("https://localhost/");
        // Returning null for every other protocol leaves those protocols on their default
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL address) throws IOException {
                        // SiteRoutes.contains ignores case, so CINEMA3.EXAMPLE is redirected just
                        // like cinema3.example.
                        if (!SiteRoutes.contains(address.getHost()))
                            return new URL(plainHttps, address.toExternalForm()).openConnection();
                        // getFile keeps the path and query only; Integer.getInteger is read on
                        // each connection, so it picks up the port of whichever server serve
                        // started last.
                        return new URL("http", "127.0.0.1",
                                Integer.getInteger(SERVER_PORT), address.getFile()).openConnection();
                    }
                });
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once; server is null when a test already stopped it itself.
        if (server != null) server.stop(0);
    }

    @Test
    public void compatButtonPageIsFetchedWithTheAppAgentAndCookies() throws IOException {
        Map<String, String> seen = new HashMap<>();
        // The handler records the request headers it receives and answers with a UTF-8 page that
        // sets its own cookie.
        serve(exchange -> {
            seen.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            seen.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] page = "<p>相容首頁</p>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.getResponseHeaders().add("Set-Cookie", "seen=1; Path=/");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        CinemaScreen screen = CinemaScreen.start();
        // A 429 shows the panel with its buttons and keeps the main host.
        screen.tooManyRequests();
        // Set on the main host's root path, so getCookie for the compat address returns it and
        // load sends it.
        CookieManager.getInstance().setCookie("https://cinema.example/", "sid=abc");
        screen.button("開啟相容首頁").performClick();
        idle();
        // The click posts the navigation; idle runs it, after which the last loaded address is the
        // compat page.
        assertEquals(COMPAT, screen.loaded());

        // Feeds the compat address to the client as the WebView would, so the answer comes through
        // the activity's interception path into load.
        WebResourceResponse answer = screen.client().shouldInterceptRequest(
                screen.webView(), request(screen.loaded(), false));
        assertEquals(200, answer.getStatusCode());
        // The reason phrase is whatever the JDK server puts on its status line, passed through
        // getResponseMessage.
        assertEquals("OK", answer.getReasonPhrase());
        assertEquals("text/html", answer.getMimeType());
        // Content-Type text/html; charset=UTF-8 splits into mime type text/html and encoding
        // UTF-8.
        assertEquals("UTF-8", answer.getEncoding());
        assertEquals("<p>相容首頁</p>",
                new String(answer.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The server saw exactly the WebView's user agent string, so the activity passes that
        // string as the agent.
        assertEquals(screen.webView().getSettings().getUserAgentString(), seen.get("agent"));
        assertTrue(seen.get("cookie").contains("sid=abc"));
        // The response's Set-Cookie was stored in CookieManager under the compat address.
        assertTrue(CookieManager.getInstance().getCookie(COMPAT).contains("seen=1"));
    }

    @Test
    public void acceptsOnlyTheCompatPathOverHttpsOnRouteHosts() {
        // Upper-case hosts pass, and any path beginning with /compat/ is accepted.
        assertTrue(CompatibleHomepage.accepts(Uri.parse("https://CINEMA3.EXAMPLE/compat/list")));
        assertFalse(CompatibleHomepage.accepts(Uri.parse("http://cinema.example/compat/")));
        assertFalse(CompatibleHomepage.accepts(Uri.parse("https://other.example/compat/")));
        assertFalse(CompatibleHomepage.accepts(Uri.parse("https://cinema.example/")));
    }

    @Test
    public void loadLeavesOtherRequestsAndFailedFetchesToTheWebView() throws IOException {
        // Refused by accepts before any connection opens, so no server is needed yet.
        assertNull(CompatibleHomepage.load(request("https://other.example/compat/", false), "agent"));
        // The server answers every request with 200, so the null for the POST below can come only
        // from the method check.
        serve(exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        assertNull(CompatibleHomepage.load(request(COMPAT, "POST", false), "agent"));
        // The property still names the closed port, so the GET's connection fails with an
        // IOException and load returns null; clearing server keeps stopServer from stopping it
        // twice.
        server.stop(0);
        server = null;
        assertNull(CompatibleHomepage.load(request(COMPAT, false), "agent"));
    }

    /**
     * Binds an ephemeral loopback port and publishes it through the property; the root context
     * makes the handler serve every path.
     */
    private void serve(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty(SERVER_PORT, String.valueOf(server.getAddress().getPort()));
    }
}
