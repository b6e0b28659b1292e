/*
 * Parses URLs by hand into scheme, host and path, then applies the app's navigation rules to them.
 * These rules cover payment hand-off detection, matching against the server host and
 * allowNavigation patterns, http-to-https upgrades, fragment-only changes, offline-page decisions
 * and the choice of browser package. Every host and path helper checks schemeOf first, so a URL
 * without a readable "://" never counts as ours. All comparisons are lower-cased with Locale.ROOT,
 * so letter case never changes a verdict.
 */
package com.rensavel;

import java.util.List;
import java.util.Locale;

/**
 * The rules for deciding what a WebView navigation is allowed to do: which
 * links are payment hand-offs, which hosts count as ours, and when an
 * outbound address is really the server upgrading itself to HTTPS.
 *
 * String-level and static, so these rules need no Android types.
 */
final class LinkPolicy {

    // WebViewClient error code for a URL scheme WebView does not support.
    static final int ERROR_UNSUPPORTED_SCHEME = -10;
    // WebViewClient error code for a resource blocked by Safe Browsing.
    static final int ERROR_UNSAFE_RESOURCE = -16;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private LinkPolicy() {}

    /** Lower-cased scheme, or null when the URL has no "://" to trust. */
    static String schemeOf(String url) {
        if (url == null) return null;
        int sep = url.indexOf("://");
        if (sep <= 0) return null;
        return url.substring(0, sep).toLowerCase(Locale.ROOT);
    }

    /** Lower-cased host with userinfo and port stripped, or null. */
    static String hostOf(String url) {
        // Reuses schemeOf as the gate, so a URL without a usable scheme never yields a host.
        if (schemeOf(url) == null) return null;
        int sep = url.indexOf("://");
        int start = sep + 3;
        int end = url.length();
        // The authority ends at the first '/', '?' or '#' after "://", or at the end of the
        // string.
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String authority = url.substring(start, end);
        int at = authority.lastIndexOf('@');
        if (at >= 0) authority = authority.substring(at + 1);
        int colon = authority.indexOf(':');
        if (colon >= 0) authority = authority.substring(0, colon);
        return authority.isEmpty() ? null : authority.toLowerCase(Locale.ROOT);
    }

    /**
     * The lower-cased path of a URL, query and fragment excluded, "/" when the
     * URL ends at the authority, or null when there is no "://" to trust.
     */
    static String pathOf(String url) {
        if (schemeOf(url) == null) return null;
        int start = url.indexOf("://") + 3;
        int slash = -1;
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '?' || c == '#') break;
            if (c == '/') {
                slash = i;
                break;
            }
        }
        if (slash < 0) return "/";
        int end = url.length();
        for (int i = slash; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return url.substring(slash, end).toLowerCase(Locale.ROOT);
    }

    /** Path prefixes of the payment hand-off pages. */
    private static final String[] PAYMENT_PATHS = {
        "/mid-application", "/application", "/mid-payment"
    };

    /**
     * True when the URL is an http(s) page on our own host under one of the
     * payment paths, either exactly or below it.
     */
    static boolean isPaymentHandOff(String url, String serverHost, String[] allowedHosts) {
        String scheme = schemeOf(url);
        // Only http and https qualify, so a custom-scheme link never counts as a payment page,
        // even on our host. This also makes pathOf non-null below.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        if (!isOwnHost(hostOf(url), serverHost, allowedHosts)) return false;
        String path = pathOf(url);
        for (String payment : PAYMENT_PATHS) {
            // Matching is by whole segments: "/application" and "/application/7" match, but
            // "/applications" does not, because the prefix must end the path or be followed by
            // '/'.
            if (path.equals(payment) || path.startsWith(payment + "/")) return true;
        }
        return false;
    }

    /**
     * Which browser to open a link in: the default package when it is among the
     * known browsers, else the fallback package under the same condition. This
     * app's own package is never returned; null when neither qualifies.
     */
    static String browserPackage(
        String defaultPackage,
        List<String> browsers,
        String ownPackage,
        String fallbackPackage
    ) {
        // Excluding ownPackage means a link is never handed back to this app, even when it is the
        // default or is listed in browsers. browsers and fallbackPackage are dereferenced without
        // a check, so both must be non-null.
        if (defaultPackage != null
            && !defaultPackage.equals(ownPackage)
            && browsers.contains(defaultPackage)) {
            return defaultPackage;
        }
        if (!fallbackPackage.equals(ownPackage) && browsers.contains(fallbackPackage)) {
            return fallbackPackage;
        }
        return null;
    }

    /**
     * True when the host is ours: the server's own host or any declared
     * allowNavigation host (exact, or *.example subdomain wildcard).
     */
    static boolean isOwnHost(String host, String serverHost, String[] allowedHosts) {
        if (host == null || host.isEmpty()) return false;
        // Lower-casing here as well lets callers pass hosts that did not come from hostOf.
        host = host.toLowerCase(Locale.ROOT);
        if (serverHost != null && host.equals(serverHost.toLowerCase(Locale.ROOT))) return true;
        if (allowedHosts == null) return false;
        for (String allowed : allowedHosts) {
            if (allowed == null || allowed.isEmpty()) continue;
            allowed = allowed.toLowerCase(Locale.ROOT);
            // A "*.shop.example" entry is compared as the suffix ".shop.example", so
            // "m.shop.example" matches but "shop.example" itself does not. Any other entry needs
            // an exact match, and null or empty entries are skipped.
            if (allowed.startsWith("*.") ? host.endsWith(allowed.substring(1)) : host.equals(allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The HTTPS equivalent of an http address requested on our own host while
     * the server itself is served over https, or null when there is no upgrade
     * to make.
     */
    static String httpsUpgrade(String requested, String serverUrl, String[] allowedHosts) {
        // Both tests must pass: only a plain-http request is upgraded, and only while the server
        // URL is https. An https request, or an http server, gives null.
        if (!"http".equals(schemeOf(requested)) || !"https".equals(schemeOf(serverUrl))) return null;
        if (!isOwnHost(hostOf(requested), hostOf(serverUrl), allowedHosts)) return null;
        return "https" + requested.substring(4); // swap the scheme, keep everything after it
    }

    /**
     * True when two URLs point at the same document — they differ at most in
     * their #fragment.
     */
    static boolean sameDocument(String a, String b) {
        if (a == null || b == null) return false;
        // Only the text before the first '#' is compared, exactly and case-sensitively. So "/p#a"
        // and "/p#b" are the same document, while "/p?x=1" and "/p?x=2" are not.
        return stripFragment(a).equals(stripFragment(b));
    }

    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    /**
     * True when a navigation failure should render the offline page: a main-frame
     * failure on an http(s) address that is not an unsupported scheme or a
     * Safe Browsing block.
     */
    static boolean showsOfflinePage(boolean isMainFrame, int errorCode, String publicUrl) {
        if (!isMainFrame) return false;
        if (errorCode == ERROR_UNSUPPORTED_SCHEME
            || errorCode == ERROR_UNSAFE_RESOURCE) return false;
        // A failing address with any other scheme, or with none that schemeOf can read, never gets
        // the offline page.
        String scheme = schemeOf(publicUrl);
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * Where the offline page sends you: back to the given http(s) page when it
     * is on our host; anything else falls back to the app root.
     */
    static String retryUrl(String publicUrl, String serverUrl, String[] allowedHosts) {
        String scheme = schemeOf(publicUrl);
        if (("http".equals(scheme) || "https".equals(scheme))
            && isOwnHost(hostOf(publicUrl), hostOf(serverUrl), allowedHosts)) {
            return publicUrl;
        }
        // The relative "/" sends the offline page back to the app root. A foreign host, a non-web
        // scheme or a null publicUrl all land here.
        return "/";
    }
}
