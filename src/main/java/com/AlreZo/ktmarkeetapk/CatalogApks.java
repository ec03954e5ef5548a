/*
 * Fetches catalog APK metadata or files for a store page, checks them against server headers, then
 * installs, opens or uninstalls the matching app through the Android system installer. request
 * filters the action and runs load on the worker executor. It returns to the UI thread to call act
 * or to reply with state. act either finishes at once or passes to confirm, which stores a Pending
 * for onConfirmationResult. Every non-probe request ends in finish, which clears busy, deletes the
 * file and sends the JSON from result.
 */
package com.AlreZo.ktmarkeetapk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

final class CatalogApks {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Download size ceiling of 100 × 1024 × 1024 = 104,857,600 bytes; a larger Content-Length is
     * rejected before any body is read.
     */
    private static final int MAX_BYTES = 100 * 1024 * 1024;
    /**
     * Either flag marks a preinstalled app; used both to choose the installer activity and to
     * refuse uninstalls.
     */
    private static final int SYSTEM_FLAGS =
            ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

    private final Activity activity;
    private final PackageManager packages;
    private final Executor worker;
    private final Consumer<Intent> launchConfirmation;
    /**
     * Set by confirm just before the system dialog starts, and cleared by onConfirmationResult or
     * by the failure path in act.
     */
    private Pending pending;
    /**
     * True from the start of a non-probe request until finish or a failed or discarded load; while
     * set, install, open and remove are turned away but state probes still run.
     */
    private boolean busy;

    CatalogApks(Activity activity, Executor worker, Consumer<Intent> launchConfirmation) {
        this.activity = activity;
        packages = activity.getPackageManager();
        this.worker = worker;
        this.launchConfirmation = launchConfirmation;
    }

    /**
     * Only the four action strings are handled; anything else returns without a reply.
     */
    void request(String filesUrl, String action, Predicate<String> pathStillActive, AppBridge.Reply reply) {
        var install = "install".equals(action);
        var probe = "state".equals(action);
        if (!install && !probe && !"open".equals(action) && !"remove".equals(action)) return;
        if (!probe && busy) {
            reply.send(result(null, "Hãy hoàn tất thao tác đang mở trên Android."));
            return;
        }
        // From API 26 the user must allow this app as an install source, so the settings screen
        // opens and the request ends without setting busy.
        if (install && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !packages.canRequestPackageInstalls()) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", activity.getPackageName(), null)));
                reply.send(result(null,
                        "Cho phép KTMarkeet cài ứng dụng từ nguồn này, rồi quay lại bấm Cài đặt."));
            } catch (ActivityNotFoundException | SecurityException e) {
                reply.send(result(null, "Thiết bị chưa cho phép KTMarkeet cài APK."));
            }
            return;
        }
        if (!probe) busy = true;
        // Read before switching threads so the worker sends the current session, and so it can be
        // compared again when the result arrives.
        var cookie = CookieManager.getInstance().getCookie(filesUrl);
        worker.execute(() -> {
            try {
                var artifact = load(filesUrl, cookie, install);
                activity.runOnUiThread(() -> {
                    // The result is used only if the requesting page is still active and the
                    // session cookie has not changed; otherwise the file is dropped and no reply
                    // is sent.
                    if (pathStillActive.test(filesUrl) && Objects.equals(cookie,
                            CookieManager.getInstance().getCookie(filesUrl))) {
                        if (probe) reply.send(result(artifact, ""));
                        else act(action, artifact, reply);
                    } else {
                        delete(artifact.file);
                        if (!probe) busy = false;
                    }
                });
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                activity.runOnUiThread(() -> {
                    if (!probe) busy = false;
                    if (!activity.isDestroyed()) {
                        reply.send(result(null,
                                "Không tải được thông tin APK. Kiểm tra kết nối và quyền tải rồi thử lại."));
                    }
                });
            }
        });
    }

    /**
     * Uses HEAD for a probe or GET for a download and validates the metadata headers. On download
     * it streams the body to a cache file that must match the advertised size, SHA-256, package
     * name and signer. Any failure throws IOException and leaves no file.
     */
    private Artifact load(String url, String cookie, boolean download) throws IOException {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(download ? "GET" : "HEAD");
        // An unencoded body keeps Content-Length equal to the bytes written to disk.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("APK unavailable");
            }
            var packageName = connection.getHeaderField("X-KT-Catalog-Package");
            var signer = connection.getHeaderField("X-KT-Catalog-Signer");
            var etag = connection.getHeaderField("ETag");
            // A 66-char ETag made of a quote, 64 characters and a quote yields substring(1, 65),
            // the 64 inner characters; any other shape gives null and fails validHash.
            var sha = (etag != null && etag.length() == 66 && etag.startsWith("\"")
                    && etag.endsWith("\"")) ? etag.substring(1, 65) : null;
            // getContentLength is -1 when the header is absent or too large for an int, which size
            // <= 0 rejects.
            var size = connection.getContentLength();
            if (!CatalogLinks.validPackage(packageName) || !CatalogLinks.validHash(signer)
                    || !CatalogLinks.validHash(sha) || size <= 0 || size > MAX_BYTES
                    || !APK_TYPE.equals(connection.getContentType())) {
                throw new IOException("Invalid APK headers");
            }
            if (!download) return new Artifact(packageName, signer, null);

            var directory = new File(activity.getCacheDir(), "catalog-apks");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create APK cache");
            }
            // Drop cached APKs older than one day.
            var maxAge = 24L * 60 * 60 * 1000;
            // Runs before every download; with maxAge of 86,400,000 ms, a file last modified 25
            // hours ago is removed.
            var stale = directory.listFiles(file -> file.getName().endsWith(".apk")
                    && System.currentTimeMillis() - file.lastModified() > maxAge);
            if (stale != null) for (var old : stale) delete(old);
            var apk = File.createTempFile("catalog-", ".apk", directory);
            // Stays false until every check passes, so the finally block deletes a partial or
            // rejected file.
            var valid = false;
            try {
                var digest = sha256();
                var transferStartedAt = SystemClock.elapsedRealtime();
                int read;
                var received = 0;
                try (var input = connection.getInputStream();
                     var output = new FileOutputStream(apk)) {
                    var buffer = new byte[65_536];
                    while ((read = input.read(buffer)) != -1) {
                        received += read;
                        // Aborts as soon as the body exceeds the header size, the worker is
                        // interrupted, or the transfer passes 240,000 ms of elapsed realtime.
                        if (received > size || Thread.currentThread().isInterrupted()
                                || SystemClock.elapsedRealtime() - transferStartedAt > 240_000) {
                            throw new IOException("Invalid APK transfer");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                if (received != size || !sha.equals(hex(digest.digest()))) {
                    throw new IOException("APK checksum mismatch");
                }
                // Parsed with the same signing flag as installed packages so matchesSigner reads
                // both the same way.
                var archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlag());
                if (archive == null || !packageName.equals(archive.packageName)
                        || !matchesSigner(archive, signer)) {
                    throw new IOException("APK package or signer mismatch");
                }
                valid = true;
                return new Artifact(packageName, signer, apk);
            } finally {
                if (!valid) delete(apk);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs on the UI thread with a fully checked download. Open and remove act only on an
     * installed app whose signer matches the catalog hash, so a same-named app from another signer
     * counts as not found.
     */
    private void act(String action, Artifact artifact, AppBridge.Reply reply) {
        try {
            var installed = installed(artifact.name);
            if ("install".equals(action)) {
                // An app installed under another key cannot be updated by this APK, so the request
                // ends with a message instead of a dialog.
                if (installed != null && !matchesSigner(installed, artifact.signer)) {
                    finish(artifact, reply,
                            "Ứng dụng trên máy dùng khóa ký khác với APK trong kho.");
                    return;
                }
                // getUriForFile throws IllegalArgumentException when no provider under this
                // authority covers the file, which the catch below turns into a message.
                var uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".files", artifact.file);
                confirm(new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), artifact, reply, true);
            } else if (installed != null && matchesSigner(installed, artifact.signer)) {
                if ("open".equals(action)) {
                    var intent = packages.getLaunchIntentForPackage(artifact.name);
                    if (intent == null) {
                        finish(artifact, reply, "Ứng dụng này không có màn hình để mở.");
                    } else {
                        activity.startActivity(intent);
                        finish(artifact, reply, "");
                    }
                } else if (removable(installed)) {
                    confirm(new Intent(Intent.ACTION_DELETE,
                            Uri.fromParts("package", artifact.name, null)),
                            artifact, reply, false);
                } else {
                    finish(artifact, reply,
                            "Ứng dụng này không thể gỡ từ kho KTMarkeet.");
                }
            } else {
                finish(artifact, reply, "Chưa tìm thấy ứng dụng của kho trên thiết bị.");
            }
        } catch (ActivityNotFoundException | SecurityException
                 | IllegalArgumentException e) {
            // confirm may already have stored a Pending before launching failed; clearing it stops
            // a later result from finishing this request twice.
            pending = null;
            finish(artifact, reply, "Android không mở được thao tác này trên thiết bị.");
        }
    }

    /**
     * Pins the intent to the first matching activity from a system or updated-system app and asks
     * for a result code; if none qualifies, nothing is stored and the request finishes with a
     * message.
     */
    private void confirm(Intent intent, Artifact artifact, AppBridge.Reply reply, boolean install) {
        for (var candidate : packages.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if ((candidate.activityInfo.applicationInfo.flags & SYSTEM_FLAGS) != 0) {
                intent.setClassName(candidate.activityInfo.packageName,
                        candidate.activityInfo.name);
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                pending = new Pending(artifact, reply, install);
                launchConfirmation.accept(intent);
                return;
            }
        }
        finish(artifact, reply, "Không tìm thấy trình cài đặt hệ thống Android.");
    }

    /**
     * Installs count as done only with RESULT_OK and the package now present under the catalog
     * signer; removals count as done when the package is gone, whatever the resultCode.
     */
    void onConfirmationResult(int resultCode) {
        var completed = pending;
        pending = null;
        if (completed == null) return;
        var installed = installed(completed.artifact.name);
        var success = installed != null && matchesSigner(installed, completed.artifact.signer);
        var message = completed.install
                ? resultCode == Activity.RESULT_OK && success
                ? "Đã cài đặt ứng dụng." : "Android chưa hoàn tất thao tác."
                : installed == null ? "Đã gỡ cài đặt ứng dụng." : "Android chưa hoàn tất thao tác.";
        finish(completed.artifact, completed.reply, message);
    }

    private void finish(Artifact artifact, AppBridge.Reply reply, String message) {
        busy = false;
        delete(artifact.file);
        reply.send(result(artifact, message));
    }

    /**
     * Flags are added only with an artifact and the message only when non-empty, so a probe gives
     * just the flags and an early refusal just a message.
     */
    private JSONObject result(Artifact artifact, String message) {
        var result = new JSONObject();
        try {
            if (artifact != null) {
                var installed = installed(artifact.name);
                result.put("installed", installed != null && matchesSigner(installed, artifact.signer))
                        .put("removable", installed != null && matchesSigner(installed, artifact.signer)
                                && removable(installed));
            }
            if (!message.isEmpty()) result.put("message", message);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Refuses this app itself, packages without application info, and system or updated-system
     * apps.
     */
    private boolean removable(PackageInfo info) {
        return !activity.getPackageName().equals(info.packageName)
                && info.applicationInfo != null
                && (info.applicationInfo.flags & SYSTEM_FLAGS) == 0;
    }

    private PackageInfo installed(String packageName) {
        try {
            return packages.getPackageInfo(packageName, signingFlag());
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * From API 28 signer data lives in signingInfo; matchesSigner reads whichever field this flag
     * fills.
     */
    private static int signingFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * True when any current signer certificate hashes to expected as lowercase SHA-256 hex;
     * missing signer data means no match.
     */
    private static boolean matchesSigner(PackageInfo info, String expected) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var signingInfo = info.signingInfo;
            signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null) return false;
        for (var signature : signatures) {
            if (expected.equals(hex(sha256().digest(signature.toByteArray())))) return true;
        }
        return false;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lowercase chars per byte; masking with 255 makes byte -89 (0xa7) give indexes 10 and 7,
     * producing "a7".
     */
    private static String hex(byte[] bytes) {
        var value = new char[bytes.length << 1];
        for (var i = 0; i < bytes.length; i++) {
            value[i << 1] = "0123456789abcdef".charAt((bytes[i] & 255) >>> 4);
            value[(i << 1) + 1] = "0123456789abcdef".charAt(bytes[i] & 15);
        }
        return new String(value);
    }

    private static void delete(File file) {
        if (file != null) file.delete();
    }

    /**
     * Tries the Play Store app first, then any browser for the HTTPS page, then shows a toast;
     * links that playPackage rejects are ignored.
     */
    static void openPlay(Activity activity, String target) {
        var packageName = CatalogLinks.playPackage(LinkRouter.parse(target));
        if (packageName == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName))
                    .setPackage("com.android.vending"));
        } catch (ActivityNotFoundException | SecurityException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(PLAY_URL + packageName))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException | SecurityException fallback) {
                Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * file is null for probe results and set only after a download passes every check.
     */
    private static final class Artifact {
        final String name;
        final String signer;
        final File file;

        Artifact(String name, String signer, File file) {
            this.name = name;
            this.signer = signer;
            this.file = file;
        }
    }

    /**
     * Keeps a request's reply and artifact while the system dialog is open; install selects the
     * outcome test in onConfirmationResult.
     */
    private static final class Pending {
        final Artifact artifact;
        final AppBridge.Reply reply;
        final boolean install;

        Pending(Artifact artifact, AppBridge.Reply reply, boolean install) {
            this.artifact = artifact;
            this.reply = reply;
            this.install = install;
        }
    }
}
