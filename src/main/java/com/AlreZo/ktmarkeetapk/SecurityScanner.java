/*
 * Gathers local signs that the device is rooted or that code is injected into this process, plus
 * installed packages from a configured list that hold accessibility or overlay access, into one
 * Report. scan drives the full pass. It reads two settings flags, runs scanRoot and then
 * scanHooks, and then scanOverlays, and each step appends to the lists of the shared Report. The
 * low-level helpers (exists, readLines, exec, installed) swallow their failures and return false,
 * an empty list or null, so a denied read gives no finding instead of an exception. Report.toJson
 * flattens every list into prefixed strings plus summary flags.
 */
package com.AlreZo.ktmarkeetapk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passive device-security scanner. Collects root traces, installed root/hook apps, hook traces,
 * weak-build notices and overlay/accessibility hits into a {@link Report}.
 */
public final class SecurityScanner {

    /** Classic su binary locations. */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/su",
            "/system/bin/.ext/.su", "/system/usr/we-need-root/su", "/vendor/bin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/sbin/su",
            "/cache/su", "/dev/su", "/system/xbin/daemonsu", "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk", "/system/app/SuperSU/SuperSU.apk"
    };

    /** Magisk / KernelSU / APatch / LSPosed artifacts. */
    private static final String[] ROOT_FILES = {
            "/sbin/.magisk", "/sbin/.core/mirror", "/sbin/.core/img", "/cache/.disable_magisk",
            "/dev/.magisk.unblock", "/cache/magisk.log", "/data/adb/magisk", "/data/adb/magisk.db",
            "/data/adb/ksu", "/data/adb/ksud", "/data/adb/ap", "/data/adb/apd",
            "/data/adb/modules", "/system/etc/init/magisk", "/debug_ramdisk/magisk",
            "/data/adb/lspd"
    };

    /** Root & hook management apps: {package, display name}. */
    static final String[][] ROOT_APPS = {
            // Magisk family
            {"com.topjohnwu.magisk", "Magisk"},
            {"io.github.huskydg.magisk", "Magisk Delta"},
            {"io.github.vvb2060.magisk", "Magisk Alpha"},
            {"io.github.1q23lyc45.magisk", "Kitsune Mask"},
            // KernelSU family
            {"me.weishu.kernelsu", "KernelSU"},
            {"com.rifsxd.ksunext", "KernelSU Next"},
            {"com.sukisu.ultra", "SukiSU Ultra"},
            // APatch family
            {"me.bmax.apatch", "APatch"},
            {"me.garfieldhan.apatch.next", "APatch Next"},
            // Superuser apps
            {"eu.chainfire.supersu", "SuperSU"},
            {"com.koushikdutta.superuser", "Superuser"},
            {"com.noshufou.android.su", "Superuser"},
            {"com.noshufou.android.su.elite", "Superuser Elite"},
            {"com.thirdparty.superuser", "Superuser"},
            {"com.yellowes.su", "Root Checker su"},
            // Root installers / utilities
            {"com.kingroot.kinguser", "KingRoot"},
            {"com.kingo.root", "Kingo Root"},
            {"com.smedialink.oneclickroot", "One Click Root"},
            {"com.zhiqupk.root.global", "Root Master"},
            {"com.alephzain.framaroot", "Framaroot"},
            // Xposed family and other hooking frameworks
            {"org.lsposed.manager", "LSPosed"},
            {"org.lsposed.lspatch", "LSPatch"},
            {"org.meowcat.edxposed.manager", "EdXposed"},
            {"de.robv.android.xposed.installer", "Xposed Installer"},
            {"io.va.exposed", "VirtualXposed"},
            {"io.va.exposed64", "VirtualXposed"},
            {"me.weishu.exp", "TaiChi"},
            {"com.saurik.substrate", "Cydia Substrate"},
            // Root-hiding / cloaking tools
            {"com.devadvance.rootcloak", "RootCloak"},
            {"com.devadvance.rootcloakplus", "RootCloak Plus"},
            {"com.amphoras.hidemyroot", "Hide My Root"},
            {"com.amphoras.hidemyrootadfree", "Hide My Root"},
            {"com.formyhm.hiderootPremium", "Hide Root"},
            {"com.formyhm.hideroot", "Hide Root"},
            {"com.tsng.hidemyapplist", "Hide My Applist"},
            // App patchers & quarantine
            {"com.android.vending.billing.InAppBillingService.COIN", "Lucky Patcher"},
            {"com.chelpus.lackypatch", "Lucky Patcher"},
            {"com.dimonvideo.luckypatcher", "Lucky Patcher"},
            {"com.chelpus.luckypatcher", "Lucky Patcher"},
            {"com.ramdroid.appquarantine", "App Quarantine"},
            {"com.ramdroid.appquarantinepro", "App Quarantine Pro"},
            {"com.zachspong.temprootremovejb", "Temp Root Remove"}
    };

    /** Known injection-framework classes. */
    private static final String[] HOOK_CLASSES = {
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XposedHelpers",
            "com.saurik.substrate.MS"
    };

    /** Hook-framework signatures searched for in stack frames. */
    private static final String[] HOOK_FRAMES = {
            "de.robv.android.xposed", "com.saurik.substrate", "lsphooker", "edhooker", "org.lsposed",
            "top.canyie.pine", "me.weishu.epic"
    };

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private SecurityScanner() { }

    /** Reads developer-options and adb state, runs the root/hook scans unless both
     * {@code config.root} and {@code config.hooks} are "off", and the overlay scan unless
     * {@code config.overlay} is "off". */
    public static Report scan(Context context, AppConfig config) {
        // Each scan step fills this Report in place, in order. scanHooks de-duplicates rootTraces
        // at its end, which also covers entries that scanRoot added before it.
        Report r = new Report();
        ContentResolver cr = context.getContentResolver();
        r.devMode = settingOn(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
        r.adb = settingOn(cr, Settings.Global.ADB_ENABLED);

        // Both scans run if either value is anything but "off", including null, because
        // "off".equals(null) is false. Example: root="off" with hooks="on" still runs scanRoot as
        // well as scanHooks.
        if (!"off".equals(config.root) || !"off".equals(config.hooks)) {
            scanRoot(context, r);
            scanHooks(r);
        }
        // A null or empty overlayRules makes scanOverlays return an empty list, so nothing is
        // added here.
        if (!"off".equals(config.overlay)) {
            r.overlays.addAll(scanOverlays(context, config.overlayRules));
        }
        return r;
    }

    /**
     * A 1 in Settings.Global wins at once. Otherwise Settings.Secure is consulted, so a 0 or a
     * missing key in Global does not hide a 1 in Secure. A missing key defaults to 0, and a
     * SecurityException at either step counts as off.
     */
    private static boolean settingOn(ContentResolver cr, String key) {
        try {
            if (Settings.Global.getInt(cr, key, 0) == 1) return true;
        } catch (SecurityException ignored) { }
        try {
            return Settings.Secure.getInt(cr, key, 0) == 1;
        } catch (SecurityException ignored) { return false; }
    }

    // ---------------- root ----------------

    private static void scanRoot(Context context, Report r) {
        // A LinkedHashSet keeps first-seen order and drops repeats. Example: if /system/xbin/su is
        // both in SU_PATHS and on PATH, it is recorded once as "su /system/xbin/su".
        Set<String> traces = new LinkedHashSet<>();
        for (String p : SU_PATHS) if (exists(p)) traces.add("su " + p);
        // su binaries in any PATH directory, and whatever `which su` resolves to.
        String path = System.getenv("PATH");
        if (path != null) {
            // Empty segments from "::" or a leading colon are skipped, since they would otherwise
            // probe "/su" at the filesystem root.
            for (String dir : path.split(":")) {
                if (dir.isEmpty()) continue;
                if (exists(dir + "/su")) traces.add("su " + dir + "/su");
            }
        }
        // Waits at most 1500 ms and keeps only the first output line. Because stderr is merged
        // into that output, an error message can come back too, and the startsWith("/") check
        // discards anything that is not an absolute path.
        String which = exec(1500, "which", "su");
        if (which != null && which.trim().startsWith("/")) traces.add("su " + which.trim());

        for (String p : ROOT_FILES) if (exists(p)) traces.add("file " + p);

        // Mount-table artefacts (Magisk / KernelSU / APatch). "ksu" is matched only as a whole
        // token so that it does not hit unrelated names that merely contain it.
        for (String src : new String[]{"/proc/self/mounts", "/proc/self/mountinfo"}) {
            // Each mount file is read up to 5000 lines. Every check below adds a fixed label, so
            // many matching lines still give one trace per label.
            for (String m : readLines(src, 5000)) {
                String lm = m.toLowerCase(Locale.ROOT);
                if (lm.contains("magisk")) traces.add("mount magisk");
                // The surrounding spaces require /debug_ramdisk to appear as a whole path field.
                // The second form also catches mounts below that directory.
                if (lm.contains(" /debug_ramdisk ") || lm.contains(" /debug_ramdisk/"))
                    traces.add("mount /debug_ramdisk");
                // Example: "ksu /data/adb/modules overlay ro 0 0" splits into tokens that include
                // "ksu" and matches, while a token such as "tksuite" does not.
                if (lm.contains("kernelsu") || hasToken(lm, "ksu")) traces.add("mount KernelSU");
                if (lm.contains("apatch")) traces.add("mount APatch");
                if (lm.contains("/sbin/.core")) traces.add("mount /sbin/.core");
            }
        }

        // Insecure build properties.
        if ("1".equals(prop("ro.debuggable"))) traces.add("ro.debuggable=1");
        // Each prop call spawns a process bounded by its own 1500 ms wait. A null result from a
        // failure matches neither "1" nor "0", so an unreadable property adds no trace.
        if ("0".equals(prop("ro.secure"))) traces.add("ro.secure=0");
        String tags = Build.TAGS;
        // test-keys goes to weak rather than rootTraces, so by itself it never sets the "root"
        // flag in toJson.
        if (tags != null && tags.contains("test-keys")) r.weak.add("test-keys build");

        // scanHooks may later append more entries to this same list and then collapse repeats.
        r.rootTraces.addAll(traces);

        PackageManager pm = context.getPackageManager();
        Set<String> apps = new LinkedHashSet<>();
        // Several packages share one display name, and the set keeps that name once. Example: two
        // of the patcher packages installed give a single entry.
        for (String[] app : ROOT_APPS) {
            if (installed(pm, app[0])) apps.add(app[1]);
        }
        r.rootApps.addAll(apps);       // display names of installed root/hook apps
    }

    /** Whole-token containment over comma/whitespace-separated mount lines. */
    private static boolean hasToken(String line, String token) {
        // Splits on runs of whitespace and commas, which separate both the mount fields and the
        // mount options.
        for (String t : line.split("[\\s,]+")) {
            if (t.equals(token)) return true;
        }
        return false;
    }

    // ---------------- hooks ----------------

    private static void scanHooks(Report r) {
        // Hook traces are gathered locally and copied into the report at the end. The two root
        // labels found in the maps scan go straight into r.rootTraces instead.
        Set<String> traces = new LinkedHashSet<>();

        // Injection classes visible to the system or this class's loader; looked up without
        // initialising them.
        for (String cls : HOOK_CLASSES) {
            // Checking both loaders covers classes on the system class path and classes loaded
            // alongside this one. classVisible treats a null loader as not visible.
            if (classVisible(cls, ClassLoader.getSystemClassLoader())
                    || classVisible(cls, SecurityScanner.class.getClassLoader())) {
                traces.add("class " + cls);
            }
        }

        // Injected stack frames on the current thread and the main thread.
        List<StackTraceElement> stacks = new ArrayList<>();
        // A fresh Throwable captures the calling thread's stack at this point. The main looper
        // thread's stack is then sampled separately. When called on the main thread, both lists
        // hold the same frames, and the set absorbs the repeats.
        Collections.addAll(stacks, new Throwable().getStackTrace());
        Collections.addAll(stacks, Looper.getMainLooper().getThread().getStackTrace());
        for (StackTraceElement e : stacks) {
            String cn = e.getClassName().toLowerCase(Locale.ROOT);
            // Class names are lowercased before matching, so only lowercase markers can ever
            // match. Each marker is recorded once, however many frames carry it.
            for (String marker : HOOK_FRAMES) if (cn.contains(marker)) traces.add("stack " + marker);
        }

        // Frida / Xposed / Substrate / Zygisk / Riru mappings in this process (first 200000 lines).
        for (String m : readLines("/proc/self/maps", 200000)) {
            // Reads up to 200000 lines of this process's memory map. Each line is lowercased once
            // and tested against several substrings, each of which adds at most one label.
            String lm = m.toLowerCase(Locale.ROOT);
            if (lm.contains("frida") || lm.contains("gum-js-loop") || lm.contains("gadget.so")) {
                traces.add("maps frida");
            }
            if (lm.contains("xposed") || lm.contains("lspd") || lm.contains("lsposed")
                    || lm.contains("edxp")) {
                traces.add("maps xposed");
            }
            if (lm.contains("substrate")) traces.add("maps substrate");
            // Zygisk and Riru are reported as root traces.
            if (lm.contains("zygisk")) r.rootTraces.add("zygisk in process");
            // These two labels go into rootTraces once for every matching line, which is why that
            // list is de-duplicated at the end of this method.
            if (lm.contains("riru")) r.rootTraces.add("riru in process");
        }

        // Frida named threads inside the process.
        File taskDir = new File("/proc/self/task");
        // Each entry is one thread of this process. listFiles returns null when the directory
        // cannot be listed, and that case is skipped below.
        File[] tasks = taskDir.listFiles();
        if (tasks != null) {
            for (File t : tasks) {
                // Only the first line of each thread's name file is read. An unreadable file
                // yields an empty list and is skipped.
                List<String> comm = readLines(new File(t, "comm").getPath(), 1);
                if (!comm.isEmpty()) {
                    String c = comm.get(0).toLowerCase(Locale.ROOT);
                    if (c.contains("gum-js-loop") || c.contains("frida")) traces.add("thread frida");
                }
            }
        }

        // frida-server binary and its default ports.
        if (exists("/data/local/tmp/frida-server") || exists("/data/local/tmp/re.frida.server")) {
            traces.add("file frida-server");
        }
        // Each probe is a loopback connect with a 150 ms timeout, so a silent port costs at most
        // that long. The second port is tried only when the first probe fails.
        if (portOpen(27042) || portOpen(27043)) traces.add("frida-server port");

        r.hookTraces.addAll(traces);
        // The maps scan may have appended repeats to rootTraces; collapse them, keeping order.
        LinkedHashSet<String> dedup = new LinkedHashSet<>(r.rootTraces);
        // Rebuilding from a LinkedHashSet keeps each entry's first occurrence in its original
        // position. Example: [su /sbin/su, zygisk in process, zygisk in process] becomes [su
        // /sbin/su, zygisk in process].
        r.rootTraces.clear();
        r.rootTraces.addAll(dedup);
    }

    /**
     * initialize=false loads the class without running its static initialisers. LinkageError also
     * covers a class that exists but fails to link, and that case counts as not visible.
     */
    private static boolean classVisible(String name, ClassLoader loader) {
        if (loader == null) return false;
        try {
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static boolean portOpen(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 150);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------- overlay / screen-capture control ----------------

    /** A configured package that was found with an enabled accessibility service or overlay access. */
    public static final class OverlayHit {
        public final String pkg;
        public final String label;
        /**
         * Copied unchanged from the chosen rule. The scanner itself only compares it with "exit"
         * when choosing among matching rules.
         */
        public final String action;
        public final String reason;   // why it was flagged: "accessibility" / "overlay"
        /**
         * Package-private, so hits are built only in this package.
         */
        OverlayHit(String pkg, String label, String action, String reason) {
            this.pkg = pkg; this.label = label; this.action = action; this.reason = reason;
        }
    }

    /**
     * Flags installed packages matching the configured rules that have an enabled accessibility
     * service or can draw overlays. Rules ending in "*" are matched against all installed
     * packages; for each package the first matching "exit" rule wins, otherwise the last match.
     */
    public static List<OverlayHit> scanOverlays(Context context, List<AppConfig.OverlayRule> rules) {
        List<OverlayHit> out = new ArrayList<>();
        // With no rules nothing is flagged, and neither the package nor the accessibility queries
        // run.
        if (rules == null || rules.isEmpty()) return out;
        PackageManager pm = context.getPackageManager();
        // Queried once for all candidates rather than once per package.
        Set<String> enabledA11y = enabledAccessibilityPackages(context);
        Set<String> seen = new HashSet<>();
        List<String> candidates = new ArrayList<>();

        // A single wildcard rule is enough to pull in every installed package as a candidate.
        // Matching itself is left to r.matches below.
        boolean wildcard = false;
        for (AppConfig.OverlayRule r : rules) {
            if (r.pkg.endsWith("*")) wildcard = true;
        }
        if (wildcard) {
            // If listing the installed packages throws, only the explicitly named rule packages
            // remain candidates.
            try {
                for (PackageInfo pi : pm.getInstalledPackages(0)) candidates.add(pi.packageName);
            } catch (RuntimeException ignored) { }
        }
        // Explicit packages are appended after the installed list and may repeat it. The seen set
        // below skips the second occurrence.
        for (AppConfig.OverlayRule r : rules) {
            if (!r.pkg.endsWith("*")) candidates.add(r.pkg);
        }

        for (String p : candidates) {
            // This app's own package is never flagged. seen.add returns false for a candidate
            // already handled.
            if (p.equals(context.getPackageName()) || !seen.add(p)) continue;
            AppConfig.OverlayRule match = null;
            // Example: if rules R1 (action "warn"), R2 ("exit") and R3 ("log") all match, the loop
            // stops at R2. If only R1 and R3 match, R3 is kept, because each later match
            // overwrites the earlier one.
            for (AppConfig.OverlayRule r : rules) {
                if (!r.matches(p)) continue;
                match = r;
                if ("exit".equals(r.action)) break;
            }
            // The install check also drops rule packages that are named in the config but absent
            // from the device.
            if (match == null || !installed(pm, p)) continue;
            boolean a11y = enabledA11y.contains(p);
            boolean overlay = canDrawOverlays(context, pm, p);
            if (!a11y && !overlay) continue;
            String label = match.label;
            // A non-empty rule label wins. Otherwise the app label is used, or the package name
            // when that cannot be read.
            if (TextUtils.isEmpty(label)) label = appLabel(pm, p);
            // One hit per package. When both kinds of access apply, the reason is "accessibility".
            out.add(new OverlayHit(p, label, match.action, a11y ? "accessibility" : "overlay"));
        }
        return out;
    }

    /** Packages that currently have an enabled accessibility service, from the secure setting
     *  unioned with the AccessibilityManager query. */
    private static Set<String> enabledAccessibilityPackages(Context context) {
        Set<String> set = new HashSet<>();
        String s = null;
        try {
            s = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        } catch (SecurityException ignored) { }
        if (s != null) {
            // The setting is a colon-separated list of package/service names, and the text before
            // the first slash is the package. Entries with no slash, or with a slash at position
            // 0, are skipped.
            for (String entry : s.split(":")) {
                int slash = entry.indexOf('/');
                if (slash > 0) set.add(entry.substring(0, slash));
            }
        }
        // Both the setting and the manager query feed one set, so a package reported by both
        // appears once. A failing query leaves just the setting's entries.
        AccessibilityManager am = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            try {
                for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    if (info.getResolveInfo() != null && info.getResolveInfo().serviceInfo != null) {
                        set.add(info.getResolveInfo().serviceInfo.packageName);
                    }
                }
            } catch (RuntimeException ignored) { }
        }
        return set;
    }

    private static boolean canDrawOverlays(Context context, PackageManager pm, String pkg) {
        PackageInfo pi;
        try {
            // GET_PERMISSIONS fills requestedPermissions. A package that is not found cannot draw
            // overlays.
            pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        boolean requestsOverlay = false;
        if (pi.requestedPermissions != null) {
            for (String permission : pi.requestedPermissions) {
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                    requestsOverlay = true;
                    break;
                }
            }
        }
        // Only packages that declare the overlay permission are checked further. Without
        // applicationInfo there is no uid for the AppOps query.
        if (!requestsOverlay || pi.applicationInfo == null) return false;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // With no AppOpsManager, declaring the permission alone counts as overlay access.
        if (appOps == null) return true;
        try {
            int mode;
            // From Q the unsafe-prefixed call performs the same non-throwing check, and older
            // releases use checkOpNoThrow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = appOps.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, pi.applicationInfo.uid, pkg);
            } else {
                mode = appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, pi.applicationInfo.uid, pkg);
            }
            if (mode == AppOpsManager.MODE_ALLOWED) return true;
            // MODE_ALLOWED grants access at once. Any other explicit mode, such as ignored or
            // errored, denies it. MODE_DEFAULT falls back to the package's permission grant state.
            if (mode != AppOpsManager.MODE_DEFAULT) return false;
            return pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (SecurityException | IllegalArgumentException ignored) {
            // An unreadable AppOps state is treated as able to draw overlays.
            return true;
        }
    }

    private static boolean installed(PackageManager pm, String pkg) {
        // Besides NameNotFoundException, any RuntimeException from the package manager also counts
        // as not installed.
        try { pm.getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException | RuntimeException e) { return false; }
    }

    /**
     * Falls back to the package name when the app is unknown or reports no label.
     */
    static String appLabel(PackageManager pm, String pkg) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence lab = pm.getApplicationLabel(ai);
            return lab != null ? lab.toString() : pkg;
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    // ---------------- low-level reads (failures are caught and reads are capped) ----

    private static boolean exists(String path) {
        // A missing path, or one that the process cannot see, gives false, and so does a
        // SecurityException.
        try { return new File(path).exists(); } catch (SecurityException e) { return false; }
    }

    /**
     * Returns at most maxLines lines. Because the size check runs before each add, maxLines 1
     * yields only the first line. A read error returns whatever was read so far, possibly an empty
     * list.
     */
    private static List<String> readLines(String path, int maxLines) {
        List<String> out = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (out.size() >= maxLines) break;
                out.add(line);
            }
        } catch (IOException | SecurityException ignored) { }
        return out;
    }

    private static String prop(String name) {
        // Trims the first output line, or returns null when exec failed or timed out.
        String v = exec(1500, "getprop", name);
        return v == null ? null : v.trim();
    }

    /** Runs a command and returns the first line of its output, or null on failure. The output is
     * read on a separate thread that is waited on for at most {@code timeoutMs}. */
    private static String exec(long timeoutMs, String... cmd) {
        // Output is read on a helper thread because a blocking readLine could wait forever if the
        // command never prints. join caps that wait at timeoutMs.
        Process process = null;
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            final Process p = process;
            // The one-element array lets the lambda publish its line. If the thread has not
            // finished when join returns, out[0] may still be null and null is returned.
            final String[] out = new String[1];
            Thread drain = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        p.getInputStream(), StandardCharsets.UTF_8))) {
                    out[0] = br.readLine();
                } catch (IOException ignored) { }
            });
            drain.start();
            drain.join(timeoutMs);
            // From O the process gets up to 100 ms more to exit before it is destroyed. Before O,
            // waitFor with a timeout is not available, so the process is destroyed at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !process.waitFor(100, TimeUnit.MILLISECONDS)) {
                process.destroy();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                process.destroy();
            }
            return out[0];
        } catch (IOException | SecurityException ignored) {
            return null;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Runs on every path, including exceptions thrown after the process started.
            if (process != null) process.destroy();
        }
    }

    // ---------------- report ----------------

    public static final class Report {
        /** Root and hook trace fragments produced by this scanner. */
        public final List<String> rootTraces = new ArrayList<>();
        /**
         * Labels produced by scanHooks, such as "maps xposed" or "frida-server port".
         */
        public final List<String> hookTraces = new ArrayList<>();
        /** Display names of installed root/hook apps. */
        public final List<String> rootApps = new ArrayList<>();
        /**
         * Build notices that do not count as root, currently only "test-keys build".
         */
        public final List<String> weak = new ArrayList<>();
        /**
         * Hits from scanOverlays. Empty when overlay scanning is off or no rules are configured.
         */
        public final List<OverlayHit> overlays = new ArrayList<>();
        /** Developer options enabled. */
        public boolean devMode;
        /** USB debugging (adb) enabled. */
        public boolean adb;

        /** All findings as prefixed strings plus the devMode/root/hooks flags. */
        public JSONObject toJson() {
            // Each finding is prefixed with its list's name. Example: the root trace "su /sbin/su"
            // becomes "root: su /sbin/su", and an overlay hit for com.x with action warn becomes
            // "overlay: com.x (overlay, warn)".
            JSONObject out = new JSONObject();
            try {
                JSONArray findings = new JSONArray();
                for (String t : rootTraces) findings.put("root: " + t);
                for (String t : hookTraces) findings.put("hook: " + t);
                for (String t : rootApps) findings.put("app: " + t);
                for (String t : weak) findings.put("weak: " + t);
                for (OverlayHit h : overlays) findings.put("overlay: " + h.pkg + " (" + h.reason + ", " + h.action + ")");
                // adb appears only as a finding string, while devMode appears only as a top-level
                // flag.
                if (adb) findings.put("adb: on");
                // The root and hooks flags are true whenever their trace lists are non-empty, and
                // rootApps and weak do not affect them. A JSONException is swallowed, so the
                // object may come back partly filled.
                out.put("devMode", devMode).put("root", !rootTraces.isEmpty())
                        .put("hooks", !hookTraces.isEmpty()).put("findings", findings);
            } catch (JSONException ignored) { }
            return out;
        }
    }
}
