/*
 * Collects what the provider clients share: request body media types, a cookie jar that bridges
 * OkHttp to the WebView CookieManager, a client builder that always installs it, and small helpers
 * for bodies, cookie removal, the device address and the user agent. Because every built client
 * reads and writes the same CookieManager store, cookies set in a web view are sent by the
 * clients, and cookies the clients receive show up in web views.
 */
package de.mirezo.deliveries.network;

import android.webkit.CookieManager;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * HTTP client defaults, body media types and network helpers of the providers.
 */
public final class HttpDefaults {

    public static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final MediaType XML = MediaType.get("text/xml; charset=utf-8");

    /**
     * The app's stored cookies: those of the WebView's CookieManager, which the captcha dialogs
     * fill and whose web views load the captcha images.
     */
    public static final CookieJar STORED_COOKIES = new CookieJar() {
        @Override
        public void saveFromResponse(final HttpUrl url, final List<Cookie> cookies) {
            // Each cookie is stored in Set-Cookie form, with its attributes, under the full
            // request URL.
            for (final Cookie cookie : cookies) CookieManager.getInstance().setCookie(url.toString(), cookie.toString());
        }

        @Override
        public List<Cookie> loadForRequest(final HttpUrl url) {
            final List<Cookie> cookies = new ArrayList<>();
            // getCookie returns only name=value pairs joined by semicolons, or null when the URL
            // has none.
            final String header = CookieManager.getInstance().getCookie(url.toString());
            if (header == null) return cookies;
            for (final String pair : header.split(";")) {
                // Parsed against the request URL, so each pair becomes a cookie for that host;
                // pairs Cookie.parse rejects are skipped, e.g. "a=1; b" gives only a, since a pair
                // without = is rejected.
                final Cookie cookie = Cookie.parse(url, pair.trim());
                if (cookie != null) cookies.add(cookie);
            }
            return cookies;
        }
    };

    /**
     * Client builder with the app's stored cookies, the timeouts in ms (null keeps the library
     * default) and the interceptor, if any. The two flags (false for eBay and the Amazon login
     * clients, and true for the ACS providers only) have no effect shown by any caller.
     */
    public static OkHttpClient.Builder newClientBuilder(final Integer connectTimeout, final Integer readTimeout, final boolean unused3, final boolean unused4, final Interceptor interceptor) {
        // Every client starts with the shared WebView cookie jar.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(STORED_COOKIES);
        if (connectTimeout != null) builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        if (readTimeout != null) builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        if (interceptor != null) builder.addInterceptor(interceptor);
        return builder;
    }

    public static String readBody(final Response response) throws IOException {
        // string() reads the whole body into memory and closes it, so a response can be read this
        // way only once.
        return response.body().string();
    }

    /**
     * Expires every WebView cookie of the domain.
     */
    public static void clearCookies(final CookieManager manager, final String domain) {
        final String url = "https://" + StringUtils.removeStart(domain, ".");
        final String cookies = manager.getCookie(url);
        if (cookies == null) return;
        for (final String cookie : cookies.split(";")) {
            final String name = StringUtils.substringBefore(cookie, "=").trim();
            // An empty value with Max-Age=0 expires the cookie; it only replaces a stored cookie
            // with the same domain and path /.
            manager.setCookie(url, name + "=; Max-Age=0; Domain=" + domain + "; Path=/");
        }
        // flush writes the expiries to persistent storage at once.
        manager.flush();
    }

    /**
     * First address of this device that is not a loopback address, IPv4 or IPv6; null if none.
     */
    public static String getIpAddress(final boolean ipv4) {
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // instanceof binds tighter than ==, so true selects IPv4 addresses and false
                    // any address that is not IPv4; link-local addresses are not excluded.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address == ipv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (final SocketException e) {
            // no interfaces readable
        }
        return null;
    }

    /**
     * The platform's default user agent.
     */
    public static String getUserAgent() {
        // Null when the system property is not set.
        return System.getProperty("http.agent");
    }

    /**
     * A WebView cookie scope: the URL the cookies are read for, their domain and path.
     */
    public static final class CookieSpec {
        public final String url;
        public final String domain;
        public final String path;

        public CookieSpec(final String url, final String domain, final String path) {
            this.url = url;
            this.domain = domain;
            this.path = path;
        }
    }
}
