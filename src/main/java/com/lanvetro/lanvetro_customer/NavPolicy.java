/*
 * Decides which URLs the WebView may load and which taps count as purchase links to hand to an
 * outside browser. Both checks parse with java.net.URI, return false on any
 * IllegalArgumentException from URI.create, require https on one of two host names with no user
 * info and port 443 or none, and reject a raw path holding encoded slash, backslash or dot (%2f,
 * %5c, %2e).
 */
package com.lanvetro.lanvetro_customer;

import java.net.URI;
import java.util.Locale;

final class NavPolicy {
    /**
     * Start page, also used by MainActivity's home button and as the first lastPage.
     */
    static final String HOME = "https://storefront.example/";

    static boolean isSleevePurchase(String pageUrl, String targetUrl) {
        try {
            // The current page must itself pass allows and be the zihastin page; links tapped on
            // any other page go through allows instead.
            if (!allows(pageUrl, true)
                    || !URI.create(pageUrl).getPath().equals("/customer-hub-v1/zihastin.html")) return false;
            URI u = URI.create(targetUrl);
            String host = u.getHost(), path = u.getPath(), rawPath = u.getRawPath();
            // The target must be /s/, 1 to 15 digits, then one non-empty segment, with no query or
            // fragment; spaces and U+200C are removed before the word check, so a decoded path
            // such as "/s/42/زی حآستین" still matches.
            return "https".equalsIgnoreCase(u.getScheme())
                    && ("storefront.example".equalsIgnoreCase(host) || "www.storefront.example".equalsIgnoreCase(host))
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && u.getUserInfo() == null && u.getQuery() == null && u.getFragment() == null
                    && path != null && path.matches("/s/[0-9]{1,15}/[^/]+")
                    && !path.contains("\\\\") && !rawPath.toLowerCase(Locale.ROOT).matches(".*%(?:2f|5c|2e).*")
                    && path.replaceAll("[\\s\\u200c]+", "").contains("زیحآستین");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Only the listed site pages and image paths on the site may load, and only in the main frame.
    static boolean allows(String url, boolean mainFrame) {
        try {
            URI u = URI.create(url);
            String host = u.getHost();
            if (host == null || !"https".equalsIgnoreCase(u.getScheme()) || u.getUserInfo() != null
                    || (u.getPort() != -1 && u.getPort() != 443)) return false;
            host = host.toLowerCase(Locale.ROOT);
            String path = u.getPath(), rawPath = u.getRawPath();
            // The path must equal its normalized form, so "/a/../b" or "/./b" fail, as do doubled
            // slashes and backslashes.
            if (path == null || !path.equals(u.normalize().getPath())
                    || path.contains("\\") || path.contains("//")
                    || (rawPath != null && rawPath.toLowerCase(Locale.ROOT).matches(".*%(?:2f|5c|2e).*"))) return false;
            // Any frame other than the main frame is rejected here, whatever its URL.
            if (!mainFrame || !(host.equals("storefront.example") || host.equals("www.storefront.example"))) return false;
            boolean top = path.equals("/") || path.equals("/customer-hub-v1/tape.html")
                    || path.equals("/customer-hub-v1/bonok.html")
                    || path.equals("/customer-hub-v1/tape-design.html")
                    || path.equals("/customer-hub-v1/zihastin.html");
            // Images must sit under uploads or storefront-zih-preview-v1 and use ASCII letters,
            // digits, dot, underscore, slash, hyphen or any non-ASCII character;
            // "/uploads/items/a.webp" passes, while "/uploads/a.gif" and "/uploads/a.PNG" fail
            // because the extension match is case-sensitive.
            return top || (path.matches("/(?:uploads|storefront-zih-preview-v1)/(?:[A-Za-z0-9._/-]|[^\\x00-\\x7F])+\\.(?:png|webp|jpg|jpeg)")
                    && !path.contains("/../") && !path.contains("/./"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
