/*
 * Tests the app's rule helpers directly, without launching an activity: LinkRouter's
 * classification and URL building, AppConfig parsing, SoundRules, CatalogLinks, Pkce and
 * SecurityScanner's report. HOSTS and OAUTH are built once from raw lists and shared by every link
 * check, so their normalization is the first thing asserted. Robolectric supplies the Application,
 * settings, package manager and app ops that the config refresh and the scan read. The scan test
 * writes those device states before it scans.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.provider.Settings;

import com.AlreZo.ktmarkeetapk.LinkRouter.Route;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: links, config, sounds, catalog links, PKCE and the scan report. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * hosts() keeps shop.example first. It lowercases "Cho.Example." and drops its trailing dot,
     * and it drops "bad host" because of the space.
     */
    private static final Set<String> HOSTS = LinkRouter.hosts(Arrays.asList("Cho.Example.", "bad host"));
    /**
     * oauthRules keeps both bare hosts and host-plus-path rules, and drops the "//" entry.
     */
    private static final List<String> OAUTH = LinkRouter.oauthRules(
            Arrays.asList("accounts.google.com", "www.facebook.com/v19.0/dialog/oauth", "//"));

    @Test
    public void linksAreClassifiedByHostSchemePortAndPath() {
        assertEquals(Arrays.asList("shop.example", "cho.example"), List.copyOf(HOSTS));
        assertEquals(Arrays.asList("accounts.google.com", "www.facebook.com/v19.0/dialog/oauth"), OAUTH);
        // A subdomain of a trusted host counts as the shop.
        assertRoute(Route.SHOP, "https://m.shop.example/san-pham");
        // http shop links still classify as SHOP; the routing test shows they are then loaded over
        // https.
        assertRoute(Route.SHOP, "http://cho.example/dang-nhap");
        // A path that only starts with the sign-in text ("dang-nhapx") is a plain shop page, so
        // the sign-in match needs a segment boundary.
        assertRoute(Route.SHOP, "https://shop.example/dang-nhapx");
        assertRoute(Route.SHOP_LOGIN, "https://shop.example/dang-ky/google");
        // A non-default port turns a shop host into an outside link.
        assertRoute(Route.EXTERNAL, "https://shop.example:8443/");
        // Host matching needs a dot boundary, so "evilshop.example" is not under "shop.example".
        assertRoute(Route.EXTERNAL, "https://evilshop.example/");
        // A URL with userinfo before the host is blocked outright, not merely treated as external.
        assertRoute(Route.BLOCKED, "https://shop.example@ke-gian.example/");
        assertRoute(Route.OAUTH, "https://accounts.google.com/o/oauth2/auth");
        // An OAuth host with extra labels after it does not match. OAuth links also have to be
        // https, as the next case shows.
        assertRoute(Route.EXTERNAL, "https://accounts.google.com.ke-gian.example/");
        assertRoute(Route.EXTERNAL, "http://accounts.google.com/");
        // A host-plus-path rule matches the path prefix, query allowed; a shorter path falls back
        // to EXTERNAL.
        assertRoute(Route.OAUTH, "https://www.facebook.com/v19.0/dialog/oauth?client_id=1");
        assertRoute(Route.EXTERNAL, "https://www.facebook.com/v19.0/dialog");
        // A store link is PLAY only with a single id. Two id parameters make it an ordinary
        // outside link.
        assertRoute(Route.PLAY, "https://play.google.com/store/apps/details?id=vn.ktmarkeet.sotay");
        assertRoute(Route.EXTERNAL, "https://play.google.com/store/apps/details?id=a&id=b.c");
        assertRoute(Route.SYSTEM, "geo:10.7,106.7");
        assertRoute(Route.INTERNAL, "about:blank");
        assertRoute(Route.BLOCKED, "javascript:alert(1)");
        // A market: URL from a page is blocked; only the app itself builds market links from PLAY
        // routes.
        assertRoute(Route.BLOCKED, "market://details?id=a.b");
        assertRoute(Route.BLOCKED, null);
        // isShopUrl accepts an explicit :443 but never http.
        assertTrue(LinkRouter.isShopUrl("https://shop.example:443/a", HOSTS));
        assertFalse(LinkRouter.isShopUrl("http://shop.example/a", HOSTS));
        // origin lowercases the host, drops path and query, and returns null for schemes other
        // than http or https.
        assertEquals("https://cho.example", LinkRouter.origin("https://CHO.example/x?y"));
        assertNull(LinkRouter.origin("ftp://cho.example/"));
    }

    @Test
    public void pathsQueriesAndTheWarningPageAreGuarded() {
        // A safe path starts with a single "/". Query and fragment are allowed.
        assertTrue(LinkRouter.isSafePath("/don-hang/5?tab=2#muc"));
        // Rejected: "//" and "/\" that could reach another host, spaces, control characters,
        // relative paths and null.
        for (String bad : new String[]{"//ke-gian.example", "/\\ke-gian.example", "/a b", "don-hang", "/a\n", null}) {
            assertFalse(bad, LinkRouter.isSafePath(bad));
        }
        // A 2001-character path is past the length limit.
        assertFalse(LinkRouter.isSafePath("/" + "a".repeat(2000)));
        // addQuery appends after the existing query and before the fragment. It encodes space as
        // %20 and escapes "&" and "=", so the values cannot add parameters.
        assertEquals("https://shop.example/p?x=1&a=b%20c&d=%26%3D#top",
                LinkRouter.addQuery("https://shop.example/p?x=1#top", "a", "b c", "d", "&="));
        String warning = LinkRouter.warningUrl("https://shop.example", "https://tin.example/a?b=1");
        // The whole target is encoded, including its own ? and =, so its query stays inside the
        // url parameter.
        assertEquals("https://shop.example/lien-ket-ngoai?url=https%3A%2F%2Ftin.example%2Fa%3Fb%3D1", warning);
        assertTrue(LinkRouter.isWarningPage(warning, HOSTS));
        // Only the https warning page counts as the warning page.
        assertFalse(LinkRouter.isWarningPage("http://shop.example/lien-ket-ngoai", HOSTS));
    }

    @Test
    public void configFillsDefaultsAndDropsWhatIsOutOfBounds() throws Exception {
        // Input that is not JSON gives the defaults: block for devMode, root and hooks, warn for
        // overlays, overlays hidden and only shop.example trusted.
        AppConfig empty = AppConfig.parseOrDefault("not json");
        assertEquals(Arrays.asList(AppConfig.BLOCK, AppConfig.BLOCK, AppConfig.BLOCK, AppConfig.WARN),
                Arrays.asList(empty.devMode, empty.root, empty.hooks, empty.overlay));
        assertTrue(empty.hideOverlays);
        assertEquals(Collections.singleton("shop.example"), empty.hosts);

        // Levels are trimmed and case-folded, so " WARN " reads as WARN, and the unknown "strict"
        // falls back to BLOCK. Overlay rules drop the bare "*", a package with a space and a
        // non-object entry.
        JSONObject json = new JSONObject()
                .put("security", new JSONObject().put("devMode", " WARN ").put("root", "strict").put("hooks", "off"))
                .put("overlayRules", new org.json.JSONArray()
                        .put(new JSONObject().put("package", "com.rec*").put("action", "EXIT"))
                        .put(new JSONObject().put("package", "*"))
                        .put(new JSONObject().put("package", "com bad"))
                        .put("com.not.an.object")
                        .put(new JSONObject().put("package", "com.bubble").put("action", "ignore")))
                .put("updateUrl", "http://shop.example/tai")
                .put("sounds", new JSONObject()
                        .put("chat", sound("a".repeat(64), "mp3", 10))
                        .put("mail", sound("a".repeat(64), "exe", 10))
                        .put("ads", sound("b".repeat(64), "mp3", 10)));
        AppConfig config = AppConfig.parseOrDefault(json.toString());
        assertEquals(Arrays.asList(AppConfig.WARN, AppConfig.BLOCK, AppConfig.OFF),
                Arrays.asList(config.devMode, config.root, config.hooks));
        // Two rules survive: "com.rec*" with "exit" lowercased, and "com.bubble", whose unknown
        // action "ignore" becomes "warn".
        assertEquals(2, config.overlayRules.size());
        assertEquals("exit", config.overlayRules.get(0).action);
        assertEquals("warn", config.overlayRules.get(1).action);
        assertTrue(config.overlayRules.get(0).matches("com.recorder"));
        // Without "*", a rule matches only the exact package, so "com.bubble" does not match
        // "com.bubbles".
        assertFalse(config.overlayRules.get(1).matches("com.bubbles"));
        // An http update URL is dropped to an empty string.
        assertEquals("", config.updateUrl);
        // Of the three sounds, only chat survives; mail is dropped for its exe type.
        assertEquals(Collections.singleton("chat"), config.sounds.keySet());
        // A sound's file name is its id plus its type as the extension.
        assertEquals("a".repeat(64) + ".mp3", config.sounds.get("chat").fileName());

        // A failed refresh keeps the config in use.
        AppConfig.refresh(RuntimeEnvironment.getApplication());
        // A refresh that fails returns the config already in use.
        assertEquals(AppConfig.get(RuntimeEnvironment.getApplication()),
                AppConfig.refresh(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void soundRulesBoundSizeIdPathAndChannelVariants() {
        // The id is 64 lowercase hex characters: 12 plus 52.
        String id = "0123456789ab" + "c".repeat(52);
        String path = "/api/app/sounds/" + id + ".ogg";
        // A valid sound needs the path /api/app/sounds/<id>.<type> and a size from 1 to MAX_BYTES.
        // Exactly MAX_BYTES passes and one byte more fails.
        assertTrue(SoundRules.isValid(id, "ogg", path, SoundRules.MAX_BYTES));
        assertFalse(SoundRules.isValid(id, "ogg", path, SoundRules.MAX_BYTES + 1));
        assertFalse(SoundRules.isValid(id, "ogg", path, 0));
        // The type has to match the path's extension.
        assertFalse(SoundRules.isValid(id, "mp3", path, 10));
        // Uppercase ids and paths are rejected.
        assertFalse(SoundRules.isValid(id.toUpperCase(), "ogg", path.toUpperCase(), 10));
        // channelId appends "_s" and the id's first 12 characters. A too-short id ("short") leaves
        // the bare channel name.
        assertEquals("chat_s0123456789ab", SoundRules.channelId("chat", id));
        assertEquals("chat", SoundRules.channelId("chat", "short"));
        // A variant is the name, then "_s" and a lowercase tail; "chatter" and uppercase tails do
        // not count.
        assertTrue(SoundRules.isVariantOf("chat_s0123456789ab", "chat"));
        assertFalse(SoundRules.isVariantOf("chat_s0123456789AB", "chat"));
        assertFalse(SoundRules.isVariantOf("chatter", "chat"));
        // hex writes two lowercase digits per byte, taking bytes as unsigned: -1 becomes ff and
        // 127 becomes 7f.
        assertEquals("00ff7f", SoundRules.hex(new byte[]{0, -1, 127}));
        // Channel names are normalized ("order" becomes "orders"), and null falls back to
        // "general".
        assertEquals("orders", Notifier.normalizeChannel("order"));
        assertEquals("general", Notifier.normalizeChannel(null));
    }

    @Test
    public void catalogLinksAcceptOnlyTheStoreOriginAndItsPages() throws Exception {
        // A package needs at least two segments, each starting with a letter; underscores are
        // allowed.
        assertTrue(CatalogLinks.validPackage("vn.ktmarkeet.so_tay"));
        assertFalse(CatalogLinks.validPackage("app"));
        assertFalse(CatalogLinks.validPackage("com.1x"));
        // Hashes have to be lowercase, so 64 uppercase hex characters fail.
        assertFalse(CatalogLinks.validHash("A".repeat(64)));
        // Unlike LinkRouter, the catalog origin takes only the exact host over https on the
        // default port. Subdomains, other ports, userinfo and http all give null.
        assertEquals("https://shop.example", CatalogLinks.origin("https://shop.example:443/kho-ung-dung/a", HOSTS));
        assertNull(CatalogLinks.origin("https://m.shop.example/", HOSTS));
        assertNull(CatalogLinks.origin("https://shop.example:8443/", HOSTS));
        assertNull(CatalogLinks.origin("https://u@shop.example/", HOSTS));
        assertNull(CatalogLinks.origin("http://shop.example/", HOSTS));
        // From the purchased-apps page, the slug maps to its /kho-ung-dung/<slug>/tai-apk path. A
        // page of another app gives null, and so does a slug with a double hyphen.
        assertEquals("/kho-ung-dung/so-tay/tai-apk",
                CatalogLinks.downloadPath("https://shop.example/tai-khoan/ung-dung-da-mua", "so-tay"));
        assertNull(CatalogLinks.downloadPath("https://shop.example/kho-ung-dung/khac", "so-tay"));
        assertNull(CatalogLinks.downloadPath("https://shop.example/kho-ung-dung/so--tay", "so--tay"));
        // A store host with extra labels after it gives no package.
        assertNull(CatalogLinks.playPackage(new URL("https://play.google.com.ke-gian.example/store/apps/details?id=a.b")));
    }

    @Test
    public void pkceChallengeIsTheVerifiersSha256() {
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                Pkce.challengeOf("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        Pkce pkce = Pkce.create();
        // The verifier is 43 base64url characters, and the challenge is derived from it. Two
        // creates give different verifiers.
        assertTrue(pkce.verifier.matches("[A-Za-z0-9_-]{43}"));
        assertEquals(Pkce.challengeOf(pkce.verifier), pkce.challenge);
        assertFalse(pkce.verifier.equals(Pkce.create().verifier));
    }

    @Test
    public void scanReportsOverlayHitsByRuleAndFlagsOnlyTraces() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // ADB is turned on so that the report has an "adb: on" finding.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        AppTestBase.install(app, "com.rec.pro", 10_100, true);
        AppTestBase.install(app, "com.rec.lite", 10_101, false);
        // Only com.rec.pro's uid, 10_100, gets the overlay permission.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                10_100, "com.rec.pro", AppOpsManager.MODE_ALLOWED);
        // com.rec.lite is an enabled accessibility service; the "/bad" entry has no package and
        // adds nothing.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.rec.lite/.Reader:/bad");
        // Root and hook checks are off, so only overlays and adb can show. Rules: com.rec* with a
        // label, exit for com.rec.pro, a rule for an uninstalled package, and one for the app's
        // own package.
        AppConfig config = AppConfig.parseOrDefault(new JSONObject()
                .put("security", new JSONObject().put("root", "off").put("hooks", "off"))
                .put("overlayRules", new org.json.JSONArray()
                        .put(new JSONObject().put("package", "com.rec*").put("label", "Ghi"))
                        .put(new JSONObject().put("package", "com.rec.pro").put("action", "exit"))
                        .put(new JSONObject().put("package", "com.missing").put("action", "exit"))
                        .put(new JSONObject().put("package", app.getPackageName()))).toString());
        SecurityScanner.Report report = SecurityScanner.scan(app, config);
        assertTrue(report.rootTraces.isEmpty());
        // Two overlays are reported, one per installed match. The uninstalled package and the app
        // itself are not reported.
        assertEquals(2, report.overlays.size());
        JSONObject json = report.toJson();
        String findings = json.getJSONArray("findings").toString();
        // com.rec.pro is caught through the overlay permission and takes the exit action of its
        // exact rule, even though com.rec* comes first.
        assertTrue(findings, findings.contains("overlay: com.rec.pro (overlay, exit)"));
        // com.rec.lite is caught as an accessibility service and gets the default warn.
        assertTrue(findings, findings.contains("overlay: com.rec.lite (accessibility, warn)"));
        assertTrue(findings.contains("adb: on"));
        assertFalse(json.getBoolean("root"));

        // A root app on its own does not set the root flag; only a root trace does.
        report.rootApps.add("Magisk");
        assertFalse(report.toJson().getBoolean("root"));
        report.rootTraces.add("su /sbin/su");
        assertTrue(report.toJson().getBoolean("root"));
    }

    /**
     * Builds a sound entry whose url is exactly the path SoundRules expects for that id and type.
     */
    private static JSONObject sound(String id, String type, long bytes) throws Exception {
        return new JSONObject().put("id", id).put("type", type)
                .put("url", "/api/app/sounds/" + id + "." + type).put("bytes", bytes);
    }

    /**
     * The URL is the assertion message, so a failure names the link that was misrouted.
     */
    private static void assertRoute(Route expected, String url) {
        assertEquals(url, expected, LinkRouter.classify(url, HOSTS, OAUTH));
    }
}
