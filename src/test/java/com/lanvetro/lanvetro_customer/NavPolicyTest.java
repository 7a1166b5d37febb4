/*
 * Unit tests for NavPolicy's two checks. allows(url, mainFrame) decides whether a URL may load in
 * the app, and isSleevePurchase(page, target) decides whether a link from the current page counts
 * as a purchase. Each helper asserts one expected result over several URLs and passes the URL as
 * the failure message, so a failing case names itself.
 */
package com.lanvetro.lanvetro_customer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavPolicyTest {
    private static final String SITE = "https://storefront.example";
    private static final String ZIHASTIN = SITE + "/customer-hub-v1/zihastin.html";

    private static void allowed(boolean expected, String... urls) {
        for (String url : urls) assertTrue(url, NavPolicy.allows(url, true) == expected);
    }

    private static void purchase(boolean expected, String page, String... targets) {
        for (String target : targets) assertTrue(target, NavPolicy.isSleevePurchase(page, target) == expected);
    }

    @Test public void allowsOnlyHttpsOnTheSiteWithoutUserInfoOrOtherPort() {
        // Host matching ignores case and accepts the www prefix and an explicit port 443. Refused
        // are plain http, any other port, user info, another or empty host, and an unescaped
        // space.
        allowed(true, NavPolicy.HOME, "https://WWW.Storefront.Example/customer-hub-v1/bonok.html", SITE + ":443/");
        allowed(false, "http://storefront.example/", SITE + ":8443/", "https://user@storefront.example/",
                "https://other.example/", "https:///", "https://storefront.example/a b");
    }

    @Test public void allowsOnlyListedNormalisedPaths() {
        allowed(true, SITE + "/customer-hub-v1/tape-design.html", ZIHASTIN);
        // Paths must match the list exactly as written. Dot segments, a doubled slash, and
        // percent-encoded slash, backslash or dots are refused rather than normalised.
        allowed(false, SITE + "/customer-hub-v1/other.html", SITE + "/customer-hub-v1/./tape.html",
                SITE + "/x/../customer-hub-v1/tape.html", SITE + "//customer-hub-v1/tape.html",
                SITE + "/uploads%2fa.png", SITE + "/uploads/%5Ca.png", SITE + "/uploads/%2E%2E/a.png");
    }

    @Test public void allowsImagesUnderUploadsWithLowerCaseExtensions() {
        // Image names may be non-ASCII and hold digits, hyphens or underscores. Refused are gif,
        // upper-case extensions, other folders, an encoded space, and an extension with no name.
        allowed(true, SITE + "/uploads/items/a_1.webp", SITE + "/storefront-zih-preview-v1/عکس-1.jpeg");
        allowed(false, SITE + "/uploads/a.gif", SITE + "/uploads/a.PNG", SITE + "/images/a.png",
                SITE + "/uploads/a%20b.png", SITE + "/uploads/.png");
    }

    @Test public void allowsNoSubframe() {
        // Subframes are refused even for URLs that pass as main-frame loads.
        assertFalse(NavPolicy.allows(NavPolicy.HOME, false));
        assertFalse(NavPolicy.allows(SITE + "/uploads/a.png", false));
    }

    @Test public void purchaseNeedsTheAllowedZihastinPage() {
        String buy = SITE + "/s/42/زی‌حآستین";
        // A purchase counts only from the exact https zihastin page; a malformed page string gives
        // false instead of throwing.
        purchase(true, ZIHASTIN, buy);
        purchase(false, NavPolicy.HOME, buy);
        purchase(false, "http://storefront.example/customer-hub-v1/zihastin.html", buy);
        purchase(false, "bad page", buy);
    }

    @Test public void purchaseTargetForm() {
        // The id segment takes up to 15 digits; 16 digits or letters fail. The product word may
        // carry a hyphenated suffix, and the www host and port 443 are accepted. Extra segments,
        // other words, hosts, schemes or ports, user info and encoded dots are refused.
        purchase(true, ZIHASTIN, "https://www.storefront.example:443/s/123456789012345/زی‌حآستین-آبی");
        purchase(false, ZIHASTIN, SITE + "/s/1234567890123456/زی‌حآستین", SITE + "/s/x/زی‌حآستین",
                SITE + "/s/42/a/زی‌حآستین", SITE + "/s/42/", SITE + "/s/42/خرید", "https://other.example/s/42/زی‌حآستین",
                "http://storefront.example/s/42/زی‌حآستین", SITE + ":8443/s/42/زی‌حآستین",
                "https://u@storefront.example/s/42/زی‌حآستین", SITE + "/s/42/%2E%2Eزی‌حآستین");
    }

    @Test public void purchaseRejectsQueryAndFragment() {
        purchase(false, ZIHASTIN, SITE + "/s/42/زی‌حآستین?a=1", SITE + "/s/42/زی‌حآستین#a");
    }

    @Test public void purchaseWordIgnoresSpacesAndZeroWidthNonJoiner() {
        // %E2%80%8C is the UTF-8 encoding of the zero-width non-joiner, so its encoded and literal
        // forms are both ignored, like an encoded space.
        purchase(true, ZIHASTIN, SITE + "/s/42/زیحآستین", SITE + "/s/42/زی%20حآستین", SITE + "/s/42/ز%E2%80%8Cی‌ح‌آستین");
    }
}
