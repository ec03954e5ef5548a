/*
 * Validates strings the catalog code receives and derives the URLs it may use: package names,
 * lowercase SHA-256 hex, allowed HTTPS origins, APK download paths and Play package ids. Each
 * check returns false or null instead of throwing, and CatalogApks relies on validPackage and
 * validHash for its server headers.
 */
package com.AlreZo.ktmarkeetapk;

import java.net.URL;
import java.util.Collection;
import java.util.regex.Pattern;

/** Keeps native catalog transfers tied to an allowed HTTPS store. */
final class CatalogLinks {
    static final String PATH = "/kho-ung-dung/";
    static final String LIBRARY = "/tai-khoan/ung-dung-da-mua";

    /**
     * Lowercase words joined by single hyphens, such as "my-app"; leading, trailing or doubled
     * hyphens fail.
     */
    private static final Pattern SLUG = Pattern.compile("[a-z0-9]+(?:-[a-z0-9]+)*");
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example.app"
     * passes, while "app" and "com.1x" fail.
     */
    private static final Pattern PACKAGE = Pattern.compile(
            "[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    private CatalogLinks() {
    }

    static boolean validPackage(String value) {
        return value != null && value.length() <= 255 && PACKAGE.matcher(value).matches();
    }

    static boolean validHash(String value) {
        return value != null && HASH.matcher(value).matches();
    }

    /** Returns the HTTPS origin of the URL only if its host is in the allowed set. */
    static String origin(String currentUrl, Collection<String> allowedHosts) {
        var current = currentUrl == null ? null : LinkRouter.parse(currentUrl);
        // Port -1 means none was given; apart from that, only an explicit 443 is accepted.
        if (current == null || !"https".equals(current.getProtocol()) ||
            current.getUserInfo() != null ||
            current.getPort() != -1 && current.getPort() != 443) {
            return null;
        }
        var host = LinkRouter.normalizeHost(current.getHost());
        return host == null || !allowedHosts.contains(host) ? null : "https://" + host;
    }

    /** Builds the download path after checking both the slug and source page. */
    static String downloadPath(String currentUrl, String slug) {
        if (slug == null || slug.length() > 100 || !SLUG.matcher(slug).matches()) {
            return null;
        }
        var current = currentUrl == null ? null : LinkRouter.parse(currentUrl);
        // Slug "my-app" requested from page "/kho-ung-dung/my-app" or from the library page gives
        // "/kho-ung-dung/my-app/tai-apk"; any other page gives null.
        return current == null || !(PATH + slug).equals(current.getPath()) &&
            !LIBRARY.equals(current.getPath()) ? null : PATH + slug + "/tai-apk";
    }

    /** Extracts only package ids from normal Google Play HTTPS detail links. */
    static String playPackage(URL url) {
        if (url == null || !"https".equals(url.getProtocol()) ||
            !"play.google.com".equalsIgnoreCase(url.getHost()) ||
            url.getUserInfo() != null ||
            url.getPort() != -1 && url.getPort() != 443 ||
            !"/store/apps/details".equals(url.getPath()) || url.getQuery() == null) {
            return null;
        }
        String result = null;
        // The query is split without URL decoding; a second id= parameter or an invalid one
        // rejects the whole link.
        for (var part : url.getQuery().split("&")) {
            if (part.startsWith("id=")) {
                var candidate = part.substring(3);
                if (result != null || !validPackage(candidate)) return null;
                result = candidate;
            }
        }
        return result;
    }
}
