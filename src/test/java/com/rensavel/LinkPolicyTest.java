/*
 * Plain JUnit tests, with no Robolectric runner, of LinkPolicy's static URL rules. URL parts are
 * given only when a "://" separator is present. Host and path checks decide payment hand-offs, own
 * hosts, HTTPS upgrades, offline pages and retry targets, and a separate rule picks the outside
 * browser package.
 */
package com.rensavel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The navigation rules the WebView client, the Browser plugin and the in-app links rest on. */
public class LinkPolicyTest {
    private static final String SERVER = "https://localhost";
    /**
     * The null and empty entries sit beside the real patterns and must match nothing.
     */
    private static final String[] ALLOWED = { "localhost", "*.localhost", null, "" };

    @Test
    public void urlPartsAreReadOnlyBehindASchemeSeparator() {
        // Schemes are lowercased; an empty scheme, or a colon not followed by "//" as in mailto:,
        // gives null.
        assertEquals("https", LinkPolicy.schemeOf("HTTPS://Localhost/"));
        assertNull(LinkPolicy.schemeOf("://localhost/"));
        assertNull(LinkPolicy.schemeOf("mailto:shop@localhost"));

        // The host is lowercased and stripped of user info and port; the part after @ wins, and a
        // query ends the host.
        assertEquals("m.localhost", LinkPolicy.hostOf("https://user:pw@M.Localhost:8443/p?q=1#f"));
        assertEquals("other.example", LinkPolicy.hostOf("https://localhost@other.example/"));
        assertEquals("localhost", LinkPolicy.hostOf("https://localhost?next=//other.example"));
        assertNull(LinkPolicy.hostOf("file:///sdcard/a.html"));

        // A missing path is "/", query and fragment never count as path, and the path is
        // lowercased.
        assertEquals("/", LinkPolicy.pathOf("https://localhost"));
        assertEquals("/", LinkPolicy.pathOf("https://localhost?to=/mid-payment"));
        assertEquals("/", LinkPolicy.pathOf("https://localhost#/application"));
        assertEquals("/mid-payment/7", LinkPolicy.pathOf("https://localhost/Mid-Payment/7?x=/a#/b"));
    }

    @Test
    public void paymentPagesAreWholePathSegmentsOnOurWebHosts() {
        // Accepted: a payment name such as application or mid-payment as the whole first segment,
        // over http or https, on the server host or a subdomain, in any case, with a trailing
        // slash, more segments or a query.
        for (String url : asList("https://localhost/application", "http://localhost/application/7",
                "https://pay.localhost/mid-payment/", "https://localhost/MID-APPLICATION?order=7")) {
            assertTrue(url, LinkPolicy.isPaymentHandOff(url, "localhost", ALLOWED));
        }
        // Rejected: a longer segment, a later segment, a foreign host, a non-web scheme, and the
        // name appearing only in a query.
        for (String url : asList("https://localhost/applications", "https://localhost/shop/application",
                "https://other.example/mid-payment", "rensavel://localhost/application", "https://localhost/?p=/application")) {
            assertFalse(url, LinkPolicy.isPaymentHandOff(url, "localhost", ALLOWED));
        }
    }

    @Test
    public void ownHostsAreTheServerHostAndAllowedEntries() {
        // Matching against the server host ignores case; *. patterns cover subdomains at any depth
        // but neither a bare suffix nor the base host itself; null and empty hosts do not match.
        assertTrue(LinkPolicy.isOwnHost("LOCALHOST", "localhost", null));
        assertTrue(LinkPolicy.isOwnHost("a.b.localhost", "shop.example", ALLOWED));
        assertFalse(LinkPolicy.isOwnHost("evillocalhost", "shop.example", ALLOWED));
        assertFalse(LinkPolicy.isOwnHost("localhost", "shop.example", new String[] { "*.localhost" }));
        assertFalse(LinkPolicy.isOwnHost(null, "localhost", ALLOWED));
        assertFalse(LinkPolicy.isOwnHost("", null, new String[] { "" }));
    }

    @Test
    public void onlyPlainHttpOnOurHostIsUpgradedWhileTheServerIsHttps() {
        // Only the scheme changes. Null means no upgrade, as for an https link, an http server or
        // a foreign host.
        assertEquals("https://m.localhost:8080/cart?x=1", LinkPolicy.httpsUpgrade("HTTP://m.localhost:8080/cart?x=1", SERVER, ALLOWED));
        assertNull(LinkPolicy.httpsUpgrade("https://localhost/cart", SERVER, ALLOWED));
        assertNull(LinkPolicy.httpsUpgrade("http://localhost/cart", "http://localhost", ALLOWED));
        assertNull(LinkPolicy.httpsUpgrade("http://other.example/cart", SERVER, ALLOWED));
    }

    @Test
    public void sameDocumentIgnoresOnlyTheFragment() {
        // Fragments are ignored but queries count, and a null second URL is not the same document.
        assertTrue(LinkPolicy.sameDocument("https://localhost/p#a", "https://localhost/p#b"));
        assertTrue(LinkPolicy.sameDocument("https://localhost/p", "https://localhost/p#top"));
        assertFalse(LinkPolicy.sameDocument("https://localhost/p?x=1", "https://localhost/p?x=2"));
        assertFalse(LinkPolicy.sameDocument("https://localhost/p", null));
    }

    @Test
    public void offlinePageOnlyForMainFrameWebFailuresAndRetryStaysOnOurHosts() {
        // The offline page needs a main-frame failure on an http or https URL, on any host, with a
        // code other than the two named constants.
        assertTrue(LinkPolicy.showsOfflinePage(true, -2, "https://localhost/"));
        assertTrue(LinkPolicy.showsOfflinePage(true, -6, "http://other.example/"));
        assertFalse(LinkPolicy.showsOfflinePage(false, -2, "https://localhost/logo.png"));
        assertFalse(LinkPolicy.showsOfflinePage(true, LinkPolicy.ERROR_UNSUPPORTED_SCHEME, "https://localhost/"));
        assertFalse(LinkPolicy.showsOfflinePage(true, LinkPolicy.ERROR_UNSAFE_RESOURCE, "https://localhost/"));
        assertFalse(LinkPolicy.showsOfflinePage(true, -2, "intent://scan"));

        // Retry keeps an own-host URL, http included, and gives "/" for a foreign host, a non-web
        // scheme or null.
        assertEquals("http://m.localhost/c?a=1", LinkPolicy.retryUrl("http://m.localhost/c?a=1", SERVER, ALLOWED));
        assertEquals("/", LinkPolicy.retryUrl("https://other.example/c", SERVER, ALLOWED));
        assertEquals("/", LinkPolicy.retryUrl("javascript://localhost/%0aalert(1)", SERVER, ALLOWED));
        assertEquals("/", LinkPolicy.retryUrl(null, SERVER, ALLOWED));
    }

    @Test
    public void browserIsTheDefaultOrTheFallbackButNeverThisApp() {
        List<String> browsers = asList("com.rensavel", "org.example.browser", SystemBrowserPlugin.CHROME);
        String own = "com.rensavel";
        // The installed default is kept unless it is this app, in which case the fallback is used;
        // null comes back when the fallback is not installed or is this app.
        assertEquals("org.example.browser", LinkPolicy.browserPackage("org.example.browser", browsers, own, SystemBrowserPlugin.CHROME));
        assertEquals(SystemBrowserPlugin.CHROME, LinkPolicy.browserPackage(own, browsers, own, SystemBrowserPlugin.CHROME));
        assertEquals(SystemBrowserPlugin.CHROME, LinkPolicy.browserPackage("org.example.gone", browsers, own, SystemBrowserPlugin.CHROME));
        assertEquals(SystemBrowserPlugin.CHROME, LinkPolicy.browserPackage(null, browsers, own, SystemBrowserPlugin.CHROME));
        assertNull(LinkPolicy.browserPackage(null, asList("org.example.browser"), own, SystemBrowserPlugin.CHROME));
        assertNull(LinkPolicy.browserPackage(own, browsers, own, own));
    }
}
