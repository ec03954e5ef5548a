/*
 * Robolectric tests drive MainActivity.onCatalogApk for the catalog app "so-tay" with the actions
 * state, install, open and remove, and check each JSON reply captured in the shared answer field.
 * catalogPage loads the catalog page, signs in, and registers a fake system package installer so
 * that install and delete intents resolve to it. confirmation waits for that installer screen, and
 * receiveResult then replays the installer's outcome so the activity re-checks the package.
 * installed puts a package with a chosen signer into the shadow package manager, which lets a test
 * present either the catalog's own signer or a foreign one. The last test swaps the shop for a
 * local HTTPS server to vary the APK's headers.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Catalog APKs for the page: state, install, open and remove, and what is refused. */
public class CatalogTest extends AppTestBase {
    /**
     * Page loaded before every catalog request; the requests themselves pass only the origin and
     * the slug "so-tay".
     */
    private static final String PAGE = "https://shop.example/kho-ung-dung/so-tay";
    /**
     * Package that the stub APK declares and that the shop's catalog headers name.
     */
    private static final String SOTAY = "vn.ktmarkeet.sotay";
    /**
     * Last reply from onCatalogApk; reply() clears it before each request, so null means no reply
     * has arrived.
     */
    private JSONObject answer;

    @Test
    public void catalogAppInstallsOpensAndIsRemoved() throws Exception {
        MainActivity main = catalogPage();
        ask(main, "state");
        // On a fresh device the catalog package is not installed yet.
        assertFalse(answer.getBoolean("installed"));

        // Without this grant, install opens the unknown-sources settings screen instead, as the
        // second test shows.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowActivity.IntentForResult install = confirmation(main, "install");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        // The install intent must target the system installer that catalogPage registered, and its
        // URI must come from the app's own file provider authority.
        assertEquals("com.android.packageinstaller", install.intent.getComponent().getPackageName());
        assertEquals("com.AlreZo.ktmarkeetapk.files", install.intent.getData().getAuthority());
        // The system installer installs the downloaded APK, then reports back.
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(
                new File(System.getProperty("shop.stub.apks"), "so-tay.apk").getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // The installed package gets the first signer read from the stub APK itself, so it matches
        // what the catalog serves.
        installed(SOTAY, archive.signingInfo.getApkContentsSigners()[0]);
        // Replaying RESULT_OK on the same intent makes the activity check the package again and
        // send the install message into answer.
        shadowOf(main).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertEquals("Đã cài đặt ứng dụng.", answer.getString("message"));
        // Both flags must hold at once: installed and removable.
        assertTrue(answer.getBoolean("installed") && answer.getBoolean("removable"));

        // A MAIN/LAUNCHER filter on this component is what open resolves; without it there is
        // nothing to start.
        ComponentName launcher = new ComponentName(SOTAY, SOTAY + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ask(main, "open");
        // A successful open replies without any message.
        assertFalse(answer.has("message"));
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());

        ShadowActivity.IntentForResult remove = confirmation(main, "remove");
        // Remove asks the installer with a package: URI, which matches the delete filter from
        // catalogPage.
        assertEquals("package:" + SOTAY, remove.intent.getDataString());
        // The package is deleted before the result arrives, so the re-check finds it gone.
        shadowOf(app.getPackageManager()).deletePackage(SOTAY);
        shadowOf(main).receiveResult(remove.intent, Activity.RESULT_OK, null);
        assertEquals("Đã gỡ cài đặt ứng dụng.", answer.getString("message"));
    }

    @Test
    public void catalogRequestsAreRefusedWhenTheyDoNotCheckOut() throws Exception {
        MainActivity main = catalogPage();
        // "delete" is not one of the actions, so the request is dropped; after one await pass
        // answer is still null.
        main.onCatalogApk("https://shop.example", "so-tay", "delete", reply());
        await(() -> true);
        assertNull(answer);
        // An unknown slug gets no reply either.
        main.onCatalogApk("https://shop.example", "app-khac", "state", reply());
        assertNull(answer);

        ask(main, "install");
        // Without the install grant, install starts the unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        // The same package from another signer is not the catalog's app.
        installed(SOTAY, new Signature(new byte[]{1, 2, 3}));
        ask(main, "install");
        // Install refuses because the signer on the device differs from the APK's.
        assertEquals("Ứng dụng trên máy dùng khóa ký khác với APK trong kho.", answer.getString("message"));
        ask(main, "remove");
        // Remove refuses too: a package signed by someone else is not counted as the catalog's
        // app.
        assertEquals("Chưa tìm thấy ứng dụng của kho trên thiết bị.", answer.getString("message"));

        // Signed out, the shop refuses the APK.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        ask(main, "state");
        // Only the prefix is checked, since the rest of the message can vary.
        assertTrue(answer.getString("message").startsWith("Không tải được thông tin APK."));

        // While the installer is open, other actions wait.
        signIn("session-lan-42");
        // Signing back in and deleting the foreign package lets install reach the installer, whose
        // result is then left pending.
        shadowOf(app.getPackageManager()).deletePackage(SOTAY);
        confirmation(main, "install");
        // There is no await here: the busy reply is expected to come back synchronously.
        main.onCatalogApk("https://shop.example", "so-tay", "open", reply());
        assertEquals("Hãy hoàn tất thao tác đang mở trên Android.", answer.getString("message"));
    }

    @Test
    public void apksWhoseHeadersOrBytesDoNotMatchAreRefused() throws Exception {
        MainActivity main = catalogPage();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // One 64-character value serves as both the signer header and the quoted ETag.
        String hash = "a".repeat(64);
        // One-element arrays let the handler lambda read the current value on each request.
        String[] etag = {"\"" + hash + "\""};
        String[] type = {"application/vnd.android.package-archive"};
        HttpsServer server = replaceShop();
        server.createContext("/kho-ung-dung/so-tay/tai-apk", exchange -> {
            exchange.getResponseHeaders().set("X-KT-Catalog-Package", SOTAY);
            exchange.getResponseHeaders().set("X-KT-Catalog-Signer", hash);
            exchange.getResponseHeaders().set("ETag", etag[0]);
            exchange.getResponseHeaders().set("Content-Type", type[0]);
            exchange.getResponseHeaders().set("Content-Length", "4");
            // A length of -1 sends no body, so HEAD gets headers only and GET gets the four bytes.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        ask(main, "state");
        // State needs only the headers, so it passes without a message.
        assertFalse(answer.has("message"));
        ask(main, "install");
        // Install downloads the four bytes, which do not check out against the headers, and the
        // APK is refused.
        assertTrue(answer.getString("message").startsWith("Không tải được thông tin APK."));
        // An ETag without quotes is refused.
        etag[0] = hash;
        ask(main, "state");
        assertTrue(answer.getString("message").startsWith("Không tải được thông tin APK."));
        etag[0] = "\"" + hash + "\"";
        // Restoring the quoted ETag isolates the next case, a Content-Type that is not an APK.
        type[0] = "text/html";
        ask(main, "state");
        assertTrue(answer.getString("message").startsWith("Không tải được thông tin APK."));
    }

    /**
     * Returns a signed-in activity on the catalog page whose package manager resolves installer
     * intents.
     */
    private MainActivity catalogPage() throws Exception {
        MainActivity main = launchShop(null);
        web(main).loadUrl(PAGE);
        signIn("session-lan-42");
        // The fake installer is flagged FLAG_SYSTEM and accepts ACTION_INSTALL_PACKAGE on content
        // URIs and ACTION_DELETE on package URIs.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "Installer");
        PackageInfo system = new PackageInfo();
        system.packageName = installer.getPackageName();
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = installer.getPackageName();
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter install = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, install);
        IntentFilter delete = new IntentFilter(Intent.ACTION_DELETE);
        delete.addCategory(Intent.CATEGORY_DEFAULT);
        delete.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, delete);
        return main;
    }

    /**
     * Clears answer, then returns a callback that stores the next reply there.
     */
    private AppBridge.Reply reply() {
        answer = null;
        return response -> answer = response;
    }

    /**
     * Sends the action and blocks until a reply is stored; use it only when a reply is expected.
     */
    private void ask(MainActivity main, String action) {
        main.onCatalogApk("https://shop.example", "so-tay", action, reply());
        await(() -> answer != null);
    }

    /** Asks for action and waits until the system's confirmation screen is started. */
    private ShadowActivity.IntentForResult confirmation(MainActivity main, String action) {
        main.onCatalogApk("https://shop.example", "so-tay", action, reply());
        // A one-element array lets the polling lambda hand back the matching intent.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> {
            // Each poll consumes one started activity; those not aimed at the installer package
            // are skipped and lost.
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && "com.android.packageinstaller".equals(next.intent.getComponent().getPackageName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Registers pkg as installed with signer as its only signature.
     */
    private void installed(String pkg, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{signer});
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
