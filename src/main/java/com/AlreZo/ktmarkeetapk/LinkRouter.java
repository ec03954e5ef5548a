/*
 * Decides where a link belongs. classify sorts a URL into the shop (and its login pages), an
 * allowed OAuth provider, a Google Play listing, another web site, a system app, a page-internal
 * URL or a blocked link. The helpers parse and normalise hosts, build the allowed host set and
 * OAuth rules from the config, guard shop-relative paths and add query parameters.
 */
package com.AlreZo.ktmarkeetapk;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Phân loại liên kết: cửa hàng, đăng nhập, OAuth, Play, trang ngoài, ứng dụng hệ thống hoặc chặn. */
final class LinkRouter {
    /** The app's own shop; it stays allowed whatever the config lists. */
    static final String SHOP_HOST = "shop.example";
    /** The shop page that warns before an outside link; its url parameter is the target. */
    static final String WARNING_PATH = "/lien-ket-ngoai";
    /** Sign-in pages, which open in the browser tab rather than the WebView. */
    private static final String[] LOGIN_PATHS = {"/dang-nhap", "/dang-ky"};

    private static final Pattern HOST = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)*");
    /** Printable ASCII other than space and backslash. */
    private static final Pattern SAFE_PATH = Pattern.compile("/[!-\\[\\]-~]*");

    enum Route { SHOP, SHOP_LOGIN, OAUTH, PLAY, EXTERNAL, SYSTEM, INTERNAL, BLOCKED }

    private LinkRouter() {
    }

    /** Null for null text or text that is no URL. */
    static URL parse(String text) {
        if (text == null) return null;
        try {
            return new URL(text.trim());
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /** Lower case without a trailing dot, e.g. "Shop.Example." gives "shop.example"; null if invalid. */
    static String normalizeHost(String host) {
        if (host == null) return null;
        String value = host.trim().toLowerCase(Locale.ROOT);
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        return value.length() <= 253 && HOST.matcher(value).matches() ? value : null;
    }

    /** "scheme://host[:port]" of an http or https URL, else null. */
    static String origin(String url) {
        URL parsed = parse(url);
        if (parsed == null || !isWeb(parsed)) return null;
        String host = normalizeHost(parsed.getHost());
        if (host == null) return null;
        return parsed.getProtocol() + "://" + host
                + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
    }

    /** The shop host followed by every valid configured host. */
    static Set<String> hosts(List<String> configured) {
        Set<String> hosts = new LinkedHashSet<>();
        hosts.add(SHOP_HOST);
        for (String value : configured) {
            String host = normalizeHost(value);
            if (host != null) hosts.add(host);
        }
        return Collections.unmodifiableSet(hosts);
    }

    /**
     * Each rule is a host with an optional path prefix, e.g. "accounts.google.com" or
     * "www.facebook.com/dialog/oauth"; invalid entries are dropped.
     */
    static List<String> oauthRules(List<String> configured) {
        List<String> rules = new ArrayList<>();
        for (String value : configured) {
            int slash = value.indexOf('/');
            String host = normalizeHost(slash < 0 ? value : value.substring(0, slash));
            String path = slash < 0 ? "" : value.substring(slash);
            if (host != null && (path.isEmpty() || isSafePath(path))) rules.add(host + path);
        }
        return rules;
    }

    /** A shop host or any subdomain of one. */
    static boolean isShopHost(String host, Set<String> hosts) {
        String value = normalizeHost(host);
        if (value == null) return false;
        for (String shop : hosts) {
            if (value.equals(shop) || value.endsWith("." + shop)) return true;
        }
        return false;
    }

    /** Only https on the default port counts; a plain-http shop link is not a shop URL. */
    static boolean isShopUrl(String url, Set<String> hosts) {
        URL parsed = parse(url);
        return parsed != null && "https".equals(parsed.getProtocol())
                && parsed.getUserInfo() == null
                && (parsed.getPort() == -1 || parsed.getPort() == 443)
                && isShopHost(parsed.getHost(), hosts);
    }

    static Route classify(String url, Set<String> hosts, List<String> oauth) {
        if (url == null) return Route.BLOCKED;
        String lower = url.trim().toLowerCase(Locale.ROOT);
        if (lower.startsWith("about:") || lower.startsWith("data:") || lower.startsWith("blob:")) {
            return Route.INTERNAL;
        }
        if (lower.startsWith("mailto:") || lower.startsWith("tel:") || lower.startsWith("sms:")
                || lower.startsWith("smsto:") || lower.startsWith("geo:")) {
            return Route.SYSTEM;
        }
        URL parsed = parse(url);
        // Links with user info ("https://shop.example@evil.test") and bad hosts are refused.
        if (parsed == null || !isWeb(parsed) || parsed.getUserInfo() != null
                || normalizeHost(parsed.getHost()) == null) {
            return Route.BLOCKED;
        }
        int port = parsed.getPort();
        boolean defaultPort = port == -1
                || port == ("https".equals(parsed.getProtocol()) ? 443 : 80);
        if (defaultPort && isShopHost(parsed.getHost(), hosts)) {
            // A plain-http login link is first reloaded over https, then sorted again.
            return "https".equals(parsed.getProtocol()) && isShopLoginPath(parsed.getPath())
                    ? Route.SHOP_LOGIN : Route.SHOP;
        }
        if (CatalogLinks.playPackage(parsed) != null) return Route.PLAY;
        if ("https".equals(parsed.getProtocol()) && defaultPort) {
            String target = normalizeHost(parsed.getHost()) + parsed.getPath();
            for (String rule : oauth) {
                if (rule.indexOf('/') < 0 ? target.startsWith(rule + "/") || target.equals(rule)
                        : target.startsWith(rule)) {
                    return Route.OAUTH;
                }
            }
        }
        return Route.EXTERNAL;
    }

    static boolean isShopLoginPath(String path) {
        if (path == null) return false;
        for (String login : LOGIN_PATHS) {
            if (path.equals(login) || path.startsWith(login + "/")) return true;
        }
        return false;
    }

    static boolean isWarningPage(String url, Set<String> hosts) {
        URL parsed = parse(url);
        return parsed != null && isShopUrl(url, hosts) && WARNING_PATH.equals(parsed.getPath());
    }

    /** The shop's warning page at origin for the outside url. */
    static String warningUrl(String origin, String url) {
        return addQuery(origin + WARNING_PATH, "url", url);
    }

    /**
     * A shop-relative path with an optional query, e.g. "/don-hang/12?tab=1": it starts with one
     * slash, has no space, control character or backslash, and is at most 2000 characters, so
     * appending it to an origin cannot change the host.
     */
    static boolean isSafePath(String path) {
        return path != null && path.length() <= 2000 && !path.startsWith("//")
                && SAFE_PATH.matcher(path).matches();
    }

    /** Adds key/value pairs, URL-encoded, before any fragment. */
    static String addQuery(String url, String... pairs) {
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        StringBuilder out = new StringBuilder(hash < 0 ? url : url.substring(0, hash));
        char separator = out.indexOf("?") < 0 ? '?' : '&';
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            out.append(separator).append(encode(pairs[index])).append('=')
                    .append(encode(pairs[index + 1]));
            separator = '&';
        }
        return out.append(fragment).toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static boolean isWeb(URL url) {
        return "https".equals(url.getProtocol()) || "http".equals(url.getProtocol());
    }
}
