/*
 * Runs the shop web UI in a WebView that sits behind a startup gate. Each runGate call loads the
 * config and a security scan on a worker thread, then evaluate on the main thread either holds the
 * user on the gate view or works through warning dialogs, overlay prompts and the notification
 * request before startShop loads the shop. Page navigations, popups, downloads and uploads all
 * pass through route and the LinkRouter checks against config.hosts. The page reaches native
 * features through the AppBridge.Host callbacks. Shared fields are changed on the main thread, and
 * worker results come back through handler posts.
 */
package com.AlreZo.ktmarkeetapk;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AppBridge.Host so that the bridge installed on the WebView in setupWebView can call
 * back into this activity for catalog APKs, session binding, sign-out and location.
 */
public final class MainActivity extends AppCompatActivity implements AppBridge.Host {

    /**
     * Intent extra holding a shop-relative path. handleIntent keeps it only when
     * LinkRouter.isSafePath accepts it, and always removes it from the intent.
     */
    public static final String EXTRA_PATH = "path";

    // ---- UI --------------------------------------------------------------------------------
    private WebView web;
    private ProgressBar progress;
    private View errorView;
    private TextView errorBody;
    private View gate;
    private View gateSpinner;
    private TextView gateTitle;
    private TextView gateBody;
    private Button gatePrimary;
    private Button gateSecondary;
    private Button gateTertiary;

    /**
     * Every worker result comes back to the main thread through this handler. onDestroy empties
     * its queue, which also stops an exit countdown that is running.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used only through background(). After shutdownNow in onDestroy, background drops every new
     * task without running it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // ---- State -----------------------------------------------------------------------------
    private DeviceSession session;
    private AppApi api;
    private CatalogApks catalogApks;
    /**
     * Replaced on the main thread after each gate run, but read inside worker lambdas such as the
     * overlay rescan in onObscuredTouch. Volatile lets those threads see the latest reference.
     */
    private volatile AppConfig config;
    private NetworkGuard network;

    /**
     * True while a gate run is in flight. runGate returns at once while it is set, so only one
     * scan runs at a time.
     */
    private boolean checking;
    /**
     * Set by showBlock and cleared once evaluate passes every hard check. While it is set,
     * onResume keeps rescanning and onCatalogApk refuses requests.
     */
    private boolean gateBlocking;
    /**
     * Set on the first startShop call. Before that, deep links wait in pendingPath and
     * pendingHandoff, and retry reruns the whole gate instead of reloading the page.
     */
    private boolean shopStarted;
    private boolean dialogOpen; // a warning dialog is up — don't stack another
    @Nullable private String pendingPath; // deep-link target waiting for the shop to start
    @Nullable private String pendingHandoff; // handoff URL built from the sign-in return
    @Nullable private SecurityScanner.Report lastReport;
    /**
     * Time the last gate run finished. onResume does not rescan within 5 000 ms of it.
     */
    private long lastScanAt;
    /**
     * Limits obscured-touch handling to one toast and one rescan per 10 000 ms.
     */
    private long lastObscuredAt;
    /**
     * Together with lastRegisterUser, this debounces registerDevice. The same user id within 30
     * 000 ms of the last attempt is ignored.
     */
    private long lastRegisterAt;
    /**
     * Reset to 0 by forgetDevice, so the next session event for the same user registers again at
     * once.
     */
    private long lastRegisterUser;
    /**
     * True from the moment a registration request is sent until its result is posted back. No
     * second request starts meanwhile.
     */
    private boolean registering;
    /**
     * Package names from the last overlay prompt. When a later non-blocking scan finds the same
     * set, no new dialog appears.
     */
    private Set<String> lastOverlayKeys = new HashSet<>();

    // ---- Camera capture / in-app auth session ----------------------------------------------
    @Nullable private ValueCallback<Uri[]> fileCallback;
    /**
     * Kept next to fileCallback between onShowFileChooser and openChooser, because the camera
     * permission request in between is asynchronous.
     */
    @Nullable private WebChromeClient.FileChooserParams fileParams;
    /**
     * Set only when a camera capture intent was added to the chooser. onFileResult uses it only if
     * the capture file is not empty.
     */
    @Nullable private Uri cameraUri;
    @Nullable private File cameraFile;
    private boolean signInTabOpen;

    // ---- Permissions ------------------------------------------------------------------------
    private static final int LOC_READY = 0;   // granted + services on
    private static final int LOC_ASK = 1;     // never asked yet
    private static final int LOC_BLOCKED = 2; // denied with "don't ask again"
    private static final int LOC_OFF = 3;     // services off

    /**
     * state is one of the LOC_ constants. permissionChanged is true only when the state was
     * reached through a grant or a settings round trip during this call, not found already in
     * place.
     */
    private interface LocationDone { void done(int state, boolean permissionChanged); }

    private static final String LOC_PREFS = "kt_location";
    private static final String LOC_ASKED = "asked";
    private static final String LOC_SNOOZE = "snooze_until";
    /**
     * 24 × 60 × 60 × 1000 = 86 400 000 ms, one day. The leading 24L makes the whole product a
     * long.
     */
    private static final long LOC_SNOOZE_MS = 24L * 60 * 60 * 1000;

    // ---- Activity result launchers (must be registered in fields, before STARTED) ----------
    private final ActivityResultLauncher<Intent> popupLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPopupResult);
    /**
     * Its results go to onFileResult, which must always answer fileCallback.
     */
    private final ActivityResultLauncher<Intent> fileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFileResult);
    /**
     * Forwards only the result code to catalogApks. The lambda reads the field when a result
     * arrives, so the assignment in onCreate comes first.
     */
    private final ActivityResultLauncher<Intent> catalogConfirmation =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> catalogApks.onConfirmationResult(r.getResultCode()));
    /**
     * The answer only decides whether openChooser offers the camera. The chooser opens either way,
     * so the page's file callback is always answered.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> openChooser(granted));
    /**
     * Its result goes to onLocationPermission, which runs whichever of afterLocationPermission or
     * locationDenied was armed.
     */
    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onLocationPermission);
    /**
     * The result is not used. It is requested after a successful device registration on API 33 and
     * above.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });
    /**
     * Used by onDownload before API 29. The download is not resumed after the answer.
     */
    private final ActivityResultLauncher<String> storagePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { /* Android 9 and below only; the user retries the download */ });
    /**
     * Whatever the user answers, the shop starts. The shopStarted check stops a late result from
     * loading the shop a second time.
     */
    private final ActivityResultLauncher<String[]> startupPermissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (!shopStarted) {
                    startShop();
                }
            });

    /**
     * One pair is armed for each location permission request. onLocationPermission runs one of
     * them and clears both.
     */
    @Nullable private Runnable afterLocationPermission;
    @Nullable private Runnable locationDenied;
    /**
     * While a location dialog is up, ensureLocation reports the current state at once instead of
     * stacking another dialog.
     */
    private boolean locationDialogOpen;

    // ---------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Switch from the launch theme to the app theme before anything draws.
        setTheme(R.style.Theme_KTMarkeet);
        // The theme must be set before super.onCreate and setContentView, or the launch theme
        // would style the inflated views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters here: catalogApks needs background and the confirmation launcher. Config
        // is read from AppConfig.get before applyOverlayHiding below reads config.hideOverlays.
        session = new DeviceSession(this);
        api = new AppApi(this);
        catalogApks = new CatalogApks(this, this::background, catalogConfirmation::launch);
        config = AppConfig.get(this);

        // Pad the root for the system bars and the keyboard.
        View root = findViewById(R.id.root);
        // Only from API 35 upward is the root padded here from the reported insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                // The fourth setPadding argument is the bottom padding. It takes the larger of the
                // bars value and the keyboard value, so the two are never added together when the
                // keyboard is open.
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                return WindowInsetsCompat.CONSUMED;
            });
            WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            ctrl.setAppearanceLightStatusBars(false);
            ctrl.setAppearanceLightNavigationBars(false);
        }

        web = findViewById(R.id.web);
        progress = findViewById(R.id.progress);
        errorView = findViewById(R.id.errorView);
        errorBody = findViewById(R.id.errorBody);
        gate = findViewById(R.id.gate);
        gateSpinner = findViewById(R.id.gateSpinner);
        gateTitle = findViewById(R.id.gateTitle);
        gateBody = findViewById(R.id.gateBody);
        gatePrimary = findViewById(R.id.gatePrimary);
        gateSecondary = findViewById(R.id.gateSecondary);
        gateTertiary = findViewById(R.id.gateTertiary);

        // The error view's retry button goes through retry. Before the shop starts, that reruns
        // the whole gate.
        findViewById(R.id.errorRetry).setOnClickListener(v -> retry());
        // The gate's exit button closes the app and removes its task. showBlock makes it visible
        // on every block screen.
        gateTertiary.setOnClickListener(v -> {
            finishAndRemoveTask();
        });

        // Applies the cached config's overlay setting before the first scan. Each gate run applies
        // it again.
        applyOverlayHiding();
        setupWebView();
        // NetworkGuard calls onBackOnline, which retries only while the error view is showing.
        network = new NetworkGuard(this, this::onBackOnline);

        // Back presses go to onBack, which decides between leaving the gate, WebView history and
        // an exit dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });

        // The shop has not started yet, so handleIntent only stores pendingPath or pendingHandoff
        // here. startShop consumes them after the gate passes.
        handleIntent(getIntent());
        // onResume repeats the gate only once the shop has started (or the gate is holding
        // the user) and the last result is older than a few seconds.
        runGate(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. handleIntent then consumes its
        // target at once if the shop is already running.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed and paused along with the activity.
        web.onResume();
        // Network monitoring runs only while the activity is resumed. onPause stops it.
        network.resume();
        if (signInTabOpen) {
            signInTabOpen = false;
            if (shopStarted) {
                // No handoff arrived from the sign-in tab: finish the sign-in in this WebView.
                loadSignInFallback();
            }
        }
        // Rescan once the shop is running, or while the gate is blocking, but never twice in
        // five seconds.
        if (!checking
                && System.currentTimeMillis() - lastScanAt > 5_000
                && (shopStarted || gateBlocking)) {
            // A resume rescan uses the cached config and shows no spinner unless the gate is
            // blocking.
            runGate(false);
        }
        // Location flows set resumeAction before opening a settings screen. It is cleared before
        // it is posted, so it runs once on the first resume after settings.
        Runnable act = resumeAction;
        if (act != null) {
            resumeAction = null;
            handler.post(act);
        }
    }

    @Override
    protected void onPause() {
        network.pause();
        web.onPause();
        // Writes cookies to storage so the shop session survives if the process is stopped while
        // in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every queued main-thread callback, including worker results and the exit
        // countdown, so none runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (network != null) {
            network.destroy();
        }
        // Interrupts running tasks. background() then refuses new ones.
        executor.shutdownNow();
        // An open file chooser must always be answered. Null tells the page the choice was
        // cancelled.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        // The WebView is taken out of its parent before destroy.
        if (web != null) {
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) {
                parent.removeView(web);
            }
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs task on the executor. Tasks are dropped silently once the executor is shut down,
     * including the race where shutdown happens between the check and execute.
     */
    private void background(Runnable task) {
        if (!executor.isShutdown()) {
            try {
                executor.execute(task);
            } catch (RejectedExecutionException ignored) {
                // Activity is going away.
            }
        }
    }

    // ---- Gate: scan → config → warnings → WebView -------------------------------------------

    private void runGate(boolean fresh) {
        // Gate runs never overlap. A second call while one is in flight is ignored, not queued.
        if (checking) {
            return;
        }
        checking = true;
        // A fresh run, or a run while blocked, shows the spinner and fetches the config anew. A
        // plain resume rescan runs silently on the cached config behind the shop.
        if (fresh || gateBlocking) {
            showGateChecking();
        }
        background(() -> {
            // Runs on the worker. AppConfig.refresh may use the network, which is why it is not
            // called on the main thread.
            AppConfig latest = fresh || gateBlocking ? AppConfig.refresh(this) : AppConfig.get(this);
            if (fresh || gateBlocking) {
                // Sync notification sounds with the refreshed config.
                background(() -> NotificationSounds.sync(getApplicationContext(), latest));
            }
            // The scan uses the config just loaded, so rules changed in the refreshed config take
            // effect in this run.
            SecurityScanner.Report report = SecurityScanner.scan(this, latest);
            handler.post(() -> {
                // checking and lastScanAt are reset before the finishing check. Otherwise a run
                // that ends during teardown would leave checking stuck true.
                checking = false;
                lastScanAt = System.currentTimeMillis();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Config and report are only published on the main thread, just before evaluate
                // reads them.
                config = latest;
                lastReport = report;
                applyOverlayHiding();
                evaluate(report);
            });
        });
    }

    private void evaluate(SecurityScanner.Report report) {
        AppConfig cfg = config;
        // A debuggable build skips the developer-mode, root and hook checks. The version check
        // below still applies to it.
        boolean dev = AppInfo.debuggable(this);

        List<Warning> shown = new ArrayList<>();

        // 1. Outdated: a hard block that takes precedence over everything else.
        if (cfg.minVersionCode > AppInfo.versionCode(this)) {
            // With an empty updateUrl, the label is null and bind hides the update button. Retry
            // calls runGate(false), but gateBlocking is true by then, so that run still refreshes
            // the config and shows the spinner.
            showBlock(
                    getString(R.string.update_title),
                    getString(R.string.update_body),
                    cfg.updateUrl.isEmpty() ? null : getString(R.string.update_button),
                    () -> openUpdate(cfg.updateUrl),
                    getString(R.string.gate_retry),
                    () -> runGate(false));
            return;
        }

        // 2. Developer mode.
        if (!dev && report.devMode && !"off".equals(cfg.devMode)) {
            // Only the "block" value stops here. Any other value except "off" turns into a warning
            // with a settings button.
            if ("block".equals(cfg.devMode) && !dev) {
                showBlock(getString(R.string.devmode_title), getString(R.string.devmode_body),
                        getString(R.string.gate_open_settings), this::openDeveloperSettings,
                        getString(R.string.gate_retry), () -> runGate(false));
                return;
            }
            // The third argument is true, so this warning's dialog gets an open-settings button.
            shown.add(new Warning(getString(R.string.devmode_title), getString(R.string.devmode_warn), true));
        }

        // 3. Root: traces found on the device, or else installed root apps.
        if (!dev) {
            // Root traces take precedence. Installed root apps are only reported when no traces
            // were found, and they never block, whatever cfg.root says.
            if (!report.rootTraces.isEmpty() && !"off".equals(cfg.root)) {
                String body = getString(R.string.root_body, bullets(report.rootTraces),
                        getString(R.string.root_help));
                if ("block".equals(cfg.root) && !dev) {
                    // Retry is the only action button here; the secondary button is hidden and the
                    // exit button remains.
                    showBlock(getString(R.string.root_title), body, getString(R.string.gate_retry), () -> runGate(false), null, null);
                    return;
                }
                shown.add(new Warning(getString(R.string.root_title), body, false));
            } else if (!report.rootApps.isEmpty() && !"off".equals(cfg.root)) {
                // Root app names are joined on one line with ", ", unlike the bulleted trace list.
                shown.add(new Warning(getString(R.string.root_apps_title),
                        getString(R.string.root_apps_body,
                                TextUtils.join(", ", report.rootApps), getString(R.string.root_help)), false));
            }
        }

        // 4. Hooking frameworks.
        if (!dev && !report.hookTraces.isEmpty() && !"off".equals(cfg.hooks)) {
            // Only the first eight traces are listed; bullets shows how.
            String body = getString(R.string.hooks_body, bullets(report.hookTraces));
            if ("block".equals(cfg.hooks) && !dev) {
                showBlock(getString(R.string.hooks_title), body, getString(R.string.gate_retry), () -> runGate(false), null, null);
                return;
            }
            shown.add(new Warning(getString(R.string.hooks_title), body, false));
        }

        // Clean — lift the gate before asking the user anything optional.
        gateBlocking = false;
        // Reaching this line means no hard block applied, so the gate is lifted before any
        // optional dialog.
        hideGate();

        // De-duplicate: a warning already acknowledged this session is not shown again.
        List<Warning> fresh = new ArrayList<>();
        // Set.add returns false for a title already in shownWarnings, so each title is shown at
        // most once while the process lives, even across rescans and recreations.
        for (Warning w : shown) {
            if (shownWarnings.add(w.title)) {
                fresh.add(w);
            }
        }
        // The config message is shown once per config revision.
        if (!cfg.message.isEmpty()) {
            SharedPreferences ui = getSharedPreferences("kt_ui", MODE_PRIVATE);
            // Example: with 3 stored and cfg.revision 4, the message shows and 4 is stored, so
            // later rescans on revision 4 skip it. The revision is saved before the dialog
            // appears, so it counts as seen even if the app closes.
            if (ui.getLong("message_revision", -1) != cfg.revision) {
                ui.edit().putLong("message_revision", cfg.revision).apply();
                fresh.add(new Warning(getString(R.string.app_name), cfg.message, false));
            }
        }
        // Warnings are shown one at a time, then overlay hits are handled, and only before the
        // first start are permissions asked and the shop started. A rescan after startup ends with
        // the overlay step.
        showWarnings(fresh, () -> handleOverlays(report.overlays, () -> {
            if (!shopStarted) {
                askStartupPermissions();
            }
        }));
    }

    private void askStartupPermissions() {
        List<String> ask = new ArrayList<>();
        // On API 33 and above the notification permission is the only startup request; below that
        // nothing is asked and the shop starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            ask.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (ask.isEmpty()) {
            startShop();
            return;
        }
        startupPermissions.launch(ask.toArray(new String[0]));
    }

    private boolean granted(String permission) {
        // Compares against PERMISSION_GRANTED; any other result counts as not granted.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** One per title per process lifetime — a rescan must not repeat an acknowledged warning. */
    private static final Set<String> shownWarnings = new HashSet<>();

    /**
     * Lists up to eight items as bullet lines. Example: with ten items, the ninth finds shown
     * already at 8, so the text ends with eight bullets and "• …". An empty list gives an empty
     * string.
     */
    private static String bullets(List<String> items) {
        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (String item : items) {
            if (shown++ >= 8) {
                out.append("\n• …");
                break;
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append("• ").append(item);
        }
        return out.toString();
    }

    /**
     * Walks the list through the button callbacks, showing one dialog per call. items is consumed
     * by remove(0), so callers must pass a list they no longer need. onDone runs once, after the
     * last dialog.
     */
    private void showWarnings(List<Warning> items, Runnable onDone) {
        if (items.isEmpty()) {
            onDone.run();
            return;
        }
        Warning head = items.remove(0);
        // While dialogOpen is set, an obscured-touch rescan does not open an overlay prompt on top
        // of this dialog.
        dialogOpen = true;
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle(head.title)
                .setMessage(head.body)
                .setCancelable(false)
                .setPositiveButton(R.string.gate_ok, (dialog, which) -> {
                    dialogOpen = false;
                    showWarnings(items, onDone);
                });
        if (head.settings) {
            // Opening settings also continues the chain, so the next warning is already up when
            // the user returns.
            b.setNeutralButton(R.string.gate_open_settings, (dialog, which) -> {
                dialogOpen = false;
                openDeveloperSettings();
                showWarnings(items, onDone);
            });
        }
        b.show();
    }

    /** @param clean run once there is nothing left to warn about or decide */
    private void handleOverlays(List<SecurityScanner.OverlayHit> hits, Runnable clean) {
        // With no hits, overlays "off" or a debuggable build, the remembered packages are cleared,
        // so a later hit prompts again.
        if (hits == null || hits.isEmpty() || "off".equals(config.overlay) || AppInfo.debuggable(this)) {
            lastOverlayKeys = new HashSet<>();
            clean.run();
            return;
        }
        // block mode, or any hit whose rule says "exit", closes the app
        boolean killNow = "block".equals(config.overlay);
        // Set equality ignores order, so the same packages found in a different scan order still
        // match lastOverlayKeys.
        Set<String> keys = new TreeSet<>();
        StringBuilder list = new StringBuilder();
        for (SecurityScanner.OverlayHit h : hits) {
            keys.add(h.pkg);
            if ("exit".equals(h.action)) {
                killNow = true;
            }
            if (list.length() > 0) list.append('\n');
            list.append("• ").append(h.label).append(" (").append(h.pkg).append(')');
        }
        // a debuggable build never blocks
        if (killNow && AppInfo.debuggable(this)) {
            killNow = false;
        }
        // don't prompt again for the same packages the user already answered
        if (!killNow && keys.equals(lastOverlayKeys)) {
            clean.run();
            return;
        }
        // Stored before the dialog opens, so answering it in any way counts as answering for these
        // packages.
        lastOverlayKeys = keys;
        // A blocking result skips the dialog and starts the countdown that closes the app.
        if (killNow) {
            showExitCountdown(list.toString());
            return;
        }
        // OK continues, settings opens the overlay permission screen and then continues, and exit
        // closes the task. clean is not run on exit.
        dialogOpen = true;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.overlay_title)
                .setMessage(getString(R.string.overlay_body, list.toString()))
                .setCancelable(false)
                .setPositiveButton(R.string.gate_ok, (d, w) -> { dialogOpen = false; clean.run(); })
                .setNeutralButton(R.string.overlay_settings, (d, w) -> {
                    dialogOpen = false;
                    openOverlaySettings();
                    clean.run();
                })
                .setNegativeButton(R.string.gate_exit, (d, w) -> finishAndRemoveTask())
                .show();
    }

    /** Non-cancellable countdown: when it reaches zero the app is closed. */
    private void showExitCountdown(String names) {
        // A one-element array so the anonymous Runnable below can decrement it. Ticks come every
        // 1000 ms: 5 is shown first, then 4, 3, 2 and 1, and the fifth tick reaches 0, so the app
        // closes after about five seconds.
        final int[] left = {5};
        dialogOpen = true;
        AlertDialog dlg = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.overlay_title)
                .setMessage(getString(R.string.overlay_exit_body, names, left[0]))
                .setCancelable(false)
                .setPositiveButton(R.string.gate_exit, (d, w) -> finishAndRemoveTask())
                .show();
        // The handler queue is emptied in onDestroy, which ends the countdown if the activity goes
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (--left[0] <= 0) {
                    dlg.dismiss();
                    finishAndRemoveTask();
                    return;
                }
                dlg.setMessage(getString(R.string.overlay_exit_body, names, left[0]));
                // Reposts itself until the count reaches zero.
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void applyOverlayHiding() {
        // Hiding other apps' overlay windows is only supported from API 31. On older versions the
        // setting has no effect here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setHideOverlayWindows(config.hideOverlays);
        }
    }

    // ---- Gate UI ---------------------------------------------------------------------------

    private void showGateChecking() {
        // While checking, every button is hidden, including exit; back still leaves the gate
        // through onBack.
        gate.setVisibility(View.VISIBLE);
        gateSpinner.setVisibility(View.VISIBLE);
        gateTitle.setText(R.string.gate_checking);
        gateBody.setVisibility(View.GONE);
        gatePrimary.setVisibility(View.GONE);
        gateSecondary.setVisibility(View.GONE);
        gateTertiary.setVisibility(View.GONE);
    }

    private void showBlock(String title, String body, String primary, Runnable onPrimary,
                           String secondary, Runnable onSecondary) {
        // Marks the gate as holding the user. onResume then rescans, and the next gate run
        // refreshes the config.
        gateBlocking = true;
        gate.setVisibility(View.VISIBLE);
        gateSpinner.setVisibility(View.GONE);
        gateTitle.setText(title);
        gateBody.setText(body);
        gateBody.setVisibility(View.VISIBLE);
        // A null label or action hides the button, so callers pass nulls for buttons they do not
        // want.
        bind(gatePrimary, primary, onPrimary);
        bind(gateSecondary, secondary, onSecondary);
        gateTertiary.setVisibility(View.VISIBLE); // exit is always available
    }

    /**
     * Each call replaces the button's click listener, so an old block's action cannot fire on a
     * new screen.
     */
    private static void bind(Button button, @Nullable String label, @Nullable Runnable action) {
        if (label == null || action == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        button.setVisibility(View.VISIBLE);
    }

    private void hideGate() {
        gate.setVisibility(View.GONE);
    }

    /**
     * Falls back to the general settings screen. If neither screen exists, nothing happens.
     */
    private void openDeveloperSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Same fallback as openDeveloperSettings, for the overlay permission screen.
     */
    private void openOverlaySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * The URL comes from config.updateUrl. When no app can open it, only a toast appears.
     */
    private void openUpdate(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- Overlay exposure: toast + rescan ---------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int flags = ev.getFlags();
        // The partially-obscured flag is only tested from API 29.
        boolean obscured = (flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0);
        // Only ACTION_DOWN is checked, so one obscured gesture triggers at most one call.
        if (obscured && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onObscuredTouch();
        }
        // The event is still dispatched. The WebView itself drops obscured touches because
        // setupWebView sets setFilterTouchesWhenObscured.
        return super.dispatchTouchEvent(ev);
    }

    private void onObscuredTouch() {
        long now = System.currentTimeMillis();
        // The timestamp is updated before the toast, so a burst of taps gives one toast every ten
        // seconds. The toast appears even when overlay checks are "off".
        if (now - lastObscuredAt < 10_000) {
            return;
        }
        lastObscuredAt = now;
        Toast.makeText(this, R.string.overlay_obscured, Toast.LENGTH_LONG).show();
        if ("off".equals(config.overlay)) {
            return;
        }
        // Scans overlays on the worker with the current config.overlayRules.
        background(() -> {
            List<SecurityScanner.OverlayHit> hits =
                    SecurityScanner.scanOverlays(this, config.overlayRules);
            handler.post(() -> {
                // Skipped while another warning dialog is up, while finishing, or when the scan
                // finds nothing.
                if (isFinishing() || dialogOpen || hits.isEmpty()) {
                    return;
                }
                // Clearing the remembered set forces handleOverlays to prompt even for packages
                // the user already answered.
                lastOverlayKeys = new HashSet<>(); // prompt even for packages already answered
                handleOverlays(hits, () -> {});
            });
        });
    }

    // ---- Deep links / push -----------------------------------------------------------------

    private void handleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data != null && "ktmarkeet".equals(data.getScheme()) && "auth".equals(data.getHost())) {
            // Result of the in-app sign-in tab: ktmarkeet://auth?code=…
            String code = data.getQueryParameter("code");
            // The pending sign-in is taken, and so removed, even when the code fails the check. A
            // bad callback therefore ends the attempt. pending[0] is the verifier and pending[1]
            // the origin, as stored by startShopLogin.
            String[] pending = session.takePendingSignIn();
            if (code != null && CODE.matcher(code).matches() && pending != null) {
                pendingHandoff = handoffUrl(pending[1], code, pending[0], null);
            }
            // Clearing this flag stops onResume from running the sign-in fallback after a real
            // callback.
            signInTabOpen = false;
            // Clearing the data means an activity recreated from this intent does not run the
            // handoff twice.
            intent.setData(null); // never let a success callback be replayed
        }
        String path = intent.getStringExtra(EXTRA_PATH);
        // Only paths that pass isSafePath are kept; others are dropped silently.
        if (path != null && LinkRouter.isSafePath(path)) {
            pendingPath = path;
        }
        // Removed so that the same intent, seen again, does not navigate twice.
        intent.removeExtra(EXTRA_PATH);
        // Before startup, the stored targets wait for startShop.
        if (shopStarted) {
            consumePending();
        }
    }

    private void consumePending() {
        // A handoff takes precedence. pendingPath is kept and waits for a later consumePending
        // call.
        if (pendingHandoff != null) {
            String handoff = pendingHandoff;
            pendingHandoff = null;
            web.loadUrl(handoff);
            return;
        }
        if (pendingPath != null) {
            // The path is appended to the current shop origin, or to the fixed default when the
            // page is not a shop page.
            String target = shopOrigin() + pendingPath;
            pendingPath = null;
            web.loadUrl(target);
        }
    }

    private static String handoffUrl(String origin, String code, String verifier,
                                     @Nullable String returnPath) {
        String base = LinkRouter.addQuery(origin + "/auth/app/handoff",
                "code", code, "verifier", verifier);
        return returnPath == null
                ? base
                : LinkRouter.addQuery(base, "returnUrl", returnPath);
    }

    // ---- Shop start -------------------------------------------------------------------------

    /** Mint a handoff code, then load the shop already signed in; fall back to plain load. */
    private void startShop() {
        // Set first, so intents arriving while the handoff is minted are consumed directly by
        // handleIntent.
        shopStarted = true;
        // A sign-in return that arrived before startup is used instead of a normal load.
        if (pendingHandoff != null) {
            consumePending();
            return;
        }
        // A sign-in left pending from a tab the user never finished is completed here, through the
        // WebView fallback.
        if (session.hasPendingSignIn() && loadSignInFallback()) {
            pendingPath = null; // the sign-in return path already carries the target
            return;
        }
        // With no deep link, the shop opens at "/".
        String target = pendingPath != null ? pendingPath : "/";
        pendingPath = null;
        String sessionToken = session.token();
        // With no device token, the shop loads logged out and no notification polling is
        // scheduled, since the method returns before the scheduling calls.
        if (sessionToken == null) {
            web.loadUrl("https://shop.example" + target);
            return;
        }
        // A new PKCE pair is created for each start. The code is fetched on the worker, and the
        // WebView load is posted back to the main thread.
        background(() -> {
            Pkce pkce = Pkce.create();
            String url;
            try {
                String code = api.handoff(sessionToken, pkce.challenge);
                url = handoffUrl("https://shop.example", code, pkce.verifier, target);
            } catch (AppApi.ApiException e) {
                // 401 and 403 mean the stored token is no longer accepted, so the device is
                // forgotten locally without a remote delete. Other API errors keep the token.
                if (e.status == 401 || e.status == 403) {
                    forgetDevice(false);
                }
                // Every failure still loads the requested path, just without the handoff.
                url = "https://shop.example" + target; // arrives logged out
            } catch (IOException e) {
                url = "https://shop.example" + target;
            }
            String finalUrl = url;
            handler.post(() -> {
                // The post can run after teardown, so the load is skipped once the activity is
                // destroyed.
                if (!isDestroyed()) {
                    web.loadUrl(finalUrl);
                }
            });
        });
        // Reached only when a session token exists.
        NotifyWorker.schedule(this);
        NotifyService.start(this);
    }

    // ---- In-app authentication (Custom Tab) -------------------------------------------------

    /**
     * A site login opened in a Custom Tab. Its cookies are not this WebView's, so the tab is
     * given a PKCE challenge and the shop is later handed a one-time code.
     */
    private void startShopLogin(String url) {
        Uri login = Uri.parse(url);
        Pkce pkce = Pkce.create();
        String returnPath = "/";
        String current = web.getUrl();
        if (current != null && LinkRouter.isShopUrl(current, config.hosts)) {
            Uri currentUri = Uri.parse(current);
            String candidate = (currentUri.getEncodedPath() == null
                            ? "/" : currentUri.getEncodedPath())
                    + (currentUri.getEncodedQuery() == null
                    ? "" : "?" + currentUri.getEncodedQuery());
            if (LinkRouter.isSafePath(candidate)) {
                returnPath = candidate;
            }
        }
        session.setPendingSignIn(pkce.verifier, shopOrigin(), returnPath);
        // The tab URL always uses the fixed shop origin with the login URL's path and query, plus
        // app=1 and the PKCE challenge. Only the challenge leaves the app; the verifier stays in
        // the session.
        String tabUrl = LinkRouter.addQuery(
                "https://shop.example" + login.getEncodedPath()
                        + (login.getEncodedQuery() != null ? "?" + login.getEncodedQuery() : ""),
                "app", "1",
                "challenge", pkce.challenge);
        CustomTabsIntent tab = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(false)
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ContextCompat.getColor(this, R.color.brand)).build())
                .build();
        // signInTabOpen is set only after a successful launch.
        try {
            tab.launchUrl(this, Uri.parse(tabUrl));
            signInTabOpen = true;
        } catch (ActivityNotFoundException e) {
            // The pending sign-in is discarded so that the resume fallback does not run for a tab
            // that never opened.
            session.takePendingSignIn();
            Toast.makeText(this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the in-app tab could not return a handoff, finish the sign-in in this WebView by
     * loading the shop's {@code /auth/app/handoff} with the pending verifier.
     */
    private boolean loadSignInFallback() {
        // Consumes the pending sign-in (verifier, origin, return path). It returns false when
        // nothing is pending, so callers can choose another load.
        String[] pending = session.takePendingSignIn();
        if (pending == null) {
            return false;
        }
        // Unlike handoffUrl, this sends no code; only the verifier and the stored return path go
        // to the origin saved at sign-in time.
        web.loadUrl(LinkRouter.addQuery(pending[1] + "/auth/app/handoff",
                "verifier", pending[0], "returnUrl", pending[2]));
        return true;
    }

    // ---- WebView ---------------------------------------------------------------------------

    private void setupWebView() {
        WebSettings set = web.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        // File and content URL access is turned off, so pages cannot read local files or content
        // providers through the WebView.
        set.setAllowFileAccess(false);
        set.setAllowContentAccess(false);
        set.setAllowFileAccessFromFileURLs(false);
        set.setAllowUniversalAccessFromFileURLs(false);
        // Mixed content is never allowed, so an https shop page cannot load http subresources.
        set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows are on so that target=_blank and window.open reach onCreateWindow,
        // where the URL is routed instead of opened.
        set.setSupportMultipleWindows(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setMediaPlaybackRequiresUserGesture(true);
        set.setGeolocationEnabled(true);
        // Appends KTMarkeetApp/<versionName> to the default user agent.
        set.setUserAgentString(set.getUserAgentString() + " KTMarkeetApp/" + AppInfo.versionName(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            set.setSafeBrowsingEnabled(true);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(set,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_BROWSER);
        }

        // Remote WebView debugging is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(AppInfo.debuggable(this));

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused; only first-party cookies are kept.
        cookies.setAcceptThirdPartyCookies(web, false);
        // Discard touches made through overlays (tapjacking).
        web.setFilterTouchesWhenObscured(true);

        // The bridge, clients and download listener are all set before the first loadUrl, which
        // happens later in startShop.
        AppBridge.install(web, this);
        web.setWebViewClient(new ShopClient());
        web.setWebChromeClient(new ShopChrome());
        web.setDownloadListener(this::onDownload);
    }

    private String shopOrigin() {
        String url = web == null ? null : web.getUrl();
        if (url != null && LinkRouter.isShopUrl(url, config.hosts)) {
            String origin = LinkRouter.origin(url);
            if (origin != null) {
                return origin;
            }
        }
        return "https://shop.example";
    }

    // ---- Navigation -------------------------------------------------------------------------

    /** @return {@code true} = handled, the WebView must not navigate */
    private boolean route(String url) {
        // Returns true when the app handled the URL itself and the WebView must not load it, and
        // false to let the WebView go ahead.
        switch (LinkRouter.classify(url, config.hosts, config.oauth)) {
            case SHOP:
                // A plain-http shop link is reloaded over https, and the original navigation is
                // cancelled.
                if (url.startsWith("http://")) {
                    web.loadUrl("https://" + url.substring("http://".length()));
                    return true;
                }
                return false;

            case SHOP_LOGIN:
                startShopLogin(url);
                return true;

            case OAUTH:
                // OAuth URLs open in PopupActivity. Its result comes back through onPopupResult.
                openPopup(url, PopupActivity.MODE_OAUTH);
                return true;

            case PLAY:
                CatalogApks.openPlay(this, url);
                return true;

            case EXTERNAL:
                // Any other web link first opens the shop's warning page for that URL in a popup.
                openPopup(LinkRouter.warningUrl(shopOrigin(), url), PopupActivity.MODE_WARNING);
                return true;

            case SYSTEM:
                openSystem(url);
                return true;

            case INTERNAL:
                // Internal URLs such as about: or data: are left to the WebView.
                return false;
        }
        // Unknown scheme — never touch it, at most say no.
        if (!url.toLowerCase(Locale.ROOT).startsWith("ktmarkeet:")) {
            Toast.makeText(this, R.string.link_blocked, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Starts PopupActivity with the URL and a mode, "oauth" or "warning". The result comes back to
     * onPopupResult.
     */
    private void openPopup(String url, String mode) {
        popupLauncher.launch(new Intent(this, PopupActivity.class)
                .putExtra(PopupActivity.EXTRA_URL, url)
                .putExtra(PopupActivity.EXTRA_MODE, mode));
    }

    /**
     * Only an OK result carrying a shop URL is acted on. A shop login path starts the tab sign-in,
     * and any other shop URL loads in the main WebView.
     */
    private void onPopupResult(ActivityResult result) {
        Intent data = result.getData();
        String resultUrl = data == null ? null : data.getStringExtra(PopupActivity.RESULT_URL);
        if (result.getResultCode() == Activity.RESULT_OK && resultUrl != null && LinkRouter.isShopUrl(resultUrl, config.hosts)) {
            if (LinkRouter.isShopLoginPath(Uri.parse(resultUrl).getPath())) {
                startShopLogin(resultUrl);
                return;
            }
            web.loadUrl(resultUrl);
        }
    }

    private void openSystem(String url) {
        try {
            // mailto: links use ACTION_SENDTO; every other system link uses ACTION_VIEW.
            String action = url.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
            startActivity(new Intent(action, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- Connectivity / navigation glue ------------------------------------------------------

    private void onBackOnline() {
        // Retries only when an error is on screen, so a network change never reloads a healthy
        // page.
        if (errorView.getVisibility() == View.VISIBLE) {
            retry();
        }
    }

    private void retry() {
        // Before startup, a retry reruns the full gate with a fresh config. After startup it
        // reloads the failed main-frame URL, or the current page when none was recorded.
        errorView.setVisibility(View.GONE);
        if (!shopStarted) {
            runGate(true);
            return;
        }
        if (failedUrl != null) {
            web.loadUrl(failedUrl);
            return;
        }
        web.reload();
    }

    /**
     * Set by main-frame load errors and SSL errors. Cleared when a shop page starts loading.
     */
    @Nullable private String failedUrl;

    private void onBack() {
        // Back on the gate finishes the activity without removing the task, unlike the exit
        // button.
        if (gate.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }
        // From the error view, back hides the error and steps back through history.
        if (errorView.getVisibility() == View.VISIBLE && web.canGoBack()) {
            errorView.setVisibility(View.GONE);
            web.goBack();
            return;
        }
        if (web.canGoBack()) {
            web.goBack();
            return;
        }
        // Nothing left to go back to: confirm before leaving the app.
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.exit_yes, (dialog, which) -> finish())
                .setNegativeButton(R.string.stay, null)
                .show();
    }

    // ---- Camera capture (image uploads) ------------------------------------------------------

    private static boolean wantsImages(WebChromeClient.FileChooserParams params) {
        String[] types = params.getAcceptTypes();
        if (types == null || types.length == 0) {
            return true;
        }
        for (String type : types) {
            if (type == null || type.trim().isEmpty()
                    || type.startsWith("image/")
                    || type.equals("*/*")) {
                return true;
            }
            if (type.startsWith(".") && type.matches("\\.(jpe?g|png|webp|heic|gif)")) {
                return true;
            }
        }
        return false;
    }

    private void openChooser(boolean withCamera) {
        // Returns at once when the chooser request was already answered, for example when the
        // camera permission result comes late.
        if (fileCallback == null || fileParams == null) {
            return;
        }
        Intent base = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        List<String> mimes = new ArrayList<>();
        if (fileParams.getAcceptTypes() != null) {
            for (String mime : fileParams.getAcceptTypes()) {
                if (mime != null && mime.contains("/")) {
                    mimes.add(mime.trim());
                }
            }
        }
        if (mimes.size() == 1) {
            base.setType(mimes.get(0));
        } else {
            base.setType("*/*");
            if (mimes.size() > 1) {
                base.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            }
        }
        // Multiple selection is allowed only when the page asked for it.
        if (fileParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            base.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooser = Intent.createChooser(base, getString(R.string.choose_file));
        // Reset so a capture from an earlier chooser cannot be returned for this one.
        cameraUri = null;
        cameraFile = null;

        if (withCamera) {
            try {
                // Photos are written to a "camera" folder under the app's cache directory.
                File dir = new File(getCacheDir(), "camera");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("mkdir");
                }
                // drop temp photos older than a day
                File[] old = dir.listFiles();
                if (old != null) {
                    for (File f : old) {
                        // 86 400 000 ms is 24 hours. Older leftover photos are deleted before a
                        // new file is created.
                        if (System.currentTimeMillis() - f.lastModified() > 86_400_000L) {
                            f.delete();
                        }
                    }
                }
                cameraFile = new File(dir, "kt_" + System.currentTimeMillis() + ".jpg");
                cameraUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".files", cameraFile);
                // The capture app gets read and write access to the output URI through these
                // flags.
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Without a camera app, the capture option is left out and the stored URI and file
                // are cleared.
                if (capture.resolveActivity(getPackageManager()) != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
                } else {
                    cameraUri = null;
                    cameraFile = null;
                }
            } catch (IOException | IllegalArgumentException e) {
                // Any failure preparing the file falls back to a chooser without the camera.
                cameraUri = null;
                cameraFile = null;
            }
        }

        try {
            fileLauncher.launch(chooser);
        } catch (ActivityNotFoundException e) {
            // If no chooser can open, the page is answered with null so it is not left waiting.
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    private void onFileResult(ActivityResult result) {
        // A second result after the callback was answered is ignored.
        if (fileCallback == null) {
            return;
        }
        Uri[] uris = null;
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Multiple selections arrive as ClipData and are capped at 20 entries. A single pick
            // comes as data.
            if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                int n = Math.min(data.getClipData().getItemCount(), 20);
                uris = new Uri[n];
                for (int i = 0; i < n; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                uris = new Uri[]{data.getData()};
            } else if (cameraUri != null && cameraFile != null && cameraFile.length() > 0) {
                uris = new Uri[]{cameraUri};
            }
        }
        // Null, for cancel or no result, is passed to the page as well. The callback and params
        // are then cleared so openChooser cannot reuse them.
        fileCallback.onReceiveValue(uris);
        fileCallback = null;
        fileParams = null;
    }

    // ---- Downloads ---------------------------------------------------------------------------

    private void onDownload(String url, String userAgent, String disposition, String mime,
                            long length) {
        // Non-shop http(s) downloads go to the warning page popup instead of downloading. Any
        // other scheme only shows a failure toast.
        if (url == null || !LinkRouter.isShopUrl(url, config.hosts)) {
            if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                openPopup(LinkRouter.warningUrl(shopOrigin(), url), PopupActivity.MODE_WARNING);
                return;
            }
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Before API 29, writing to the public Downloads folder needs the storage permission. It
        // is requested and the download dropped, and the user starts it again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Toast.makeText(this, R.string.download_permission, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String name = URLUtil.guessFileName(url, disposition, mime);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The WebView's cookies and user agent are copied onto the request so DownloadManager
            // is sent the same session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", userAgent);
            if (mime != null) {
                request.setMimeType(mime);
            }
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Files are saved under the public Downloads directory with the name guessed from URL,
            // disposition and MIME type.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("no DownloadManager");
            }
            // Any RuntimeException from building or enqueuing the request, including the
            // missing-manager case above, ends in the failure toast below.
            manager.enqueue(request);
            Toast.makeText(this, getString(R.string.download_started, name), Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            // A missing or disabled downloader must never crash the app.
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- AppBridge.Host ----------------------------------------------------------------------

    @Nullable
    @Override
    public String currentUrl() {
        // Returns null until the WebView exists.
        return web == null ? null : web.getUrl();
    }

    @Override
    public Set<String> shopHosts() {
        return config.hosts;
    }

    @Override
    public void onCatalogApk(String origin, String slug, String action, AppBridge.Reply reply) {
        // Only act for the page that is showing: origin and download path are checked against
        // the live URL, now and again when the download is confirmed.
        String current = currentUrl();
        // A null path, a stopped shop, a blocking gate or an origin other than the current page's
        // means the request is ignored with no reply.
        String path = CatalogLinks.downloadPath(current, slug);
        if (!shopStarted || gateBlocking || path == null
                || !origin.equals(CatalogLinks.origin(current, config.hosts))) {
            return;
        }
        // The download URL is rebuilt from the checked origin and path, not taken from the page as
        // is.
        String downloadUrl = origin + path;
        // This check runs again when the download is confirmed. If the user has left the page or
        // the gate has come back, the download is refused.
        catalogApks.request(downloadUrl, action, candidate -> {
            String now = currentUrl();
            return !isFinishing()
                    && !isDestroyed()
                    && !gateBlocking
                    && origin.equals(CatalogLinks.origin(now, config.hosts))
                    && path.equals(CatalogLinks.downloadPath(now, slug));
        }, reply);
    }

    @Override
    public void onSession(String userId) {
        // Expects "u:" followed by a positive decimal id. Example: "u:42" gives 42, while "u:abc",
        // "u:0" or "42" are ignored.
        if (userId == null || !userId.startsWith("u:")) {
            return;
        }
        long id;
        try {
            id = Long.parseLong(userId.substring(2));
        } catch (NumberFormatException e) {
            return;
        }
        if (id <= 0) {
            return;
        }
        // When the same user is already bound with a token, registration is skipped and only the
        // notification service is started.
        if (session.hasToken() && session.userId() == id) {
            // The same account is already bound: just make sure the poller is running.
            NotifyService.start(this);
            return;
        }
        registerDevice(id);
    }

    /** Debounced, and only for a user id we have not just registered. */
    private void registerDevice(long userId) {
        long now = System.currentTimeMillis();
        // Example: a second event for user 42 twenty seconds after the last attempt is ignored;
        // after 30 seconds, or for another user, it goes ahead.
        if (registering || (userId == lastRegisterUser && now - lastRegisterAt < 30_000)) {
            return;
        }
        String origin = shopOrigin();
        // Registration needs the shop origin's cookies. Without them the method returns before
        // touching the debounce fields.
        String cookies = CookieManager.getInstance().getCookie(origin + "/");
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        // These fields are set before the request is sent, so events arriving during it are
        // debounced.
        registering = true;
        lastRegisterUser = userId;
        lastRegisterAt = now;
        JSONObject body = new JSONObject();
        try {
            // The JSON body carries install, app and device details plus the last security report,
            // or an empty object when no scan has finished.
            body.put("installId", session.installId())
                    .put("appVersion", AppInfo.versionName(this))
                    .put("versionCode", AppInfo.versionCode(this))
                    .put("android", Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("model", Build.MODEL)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("security", lastReport == null ? new JSONObject() : lastReport.toJson());
        } catch (JSONException ignored) {
        }
        background(() -> {
            boolean ok = false;
            try {
                JSONObject response = api.registerDevice(origin, cookies, body);
                String token = response.optString("token", "");
                JSONObject user = response.optJSONObject("user");
                // Only a non-empty token is saved. The user id comes from the response when
                // present, and otherwise the id from the page.
                if (!token.isEmpty()) {
                    session.save(token, user != null ? user.optLong("id", userId) : userId,
                            user == null ? "" : user.optString("name", ""),
                            user == null ? "" : user.optString("role", ""));
                    ok = true;
                }
            } catch (IOException | RuntimeException e) {
                // Best effort; a later session event registers again.
            }
            boolean registered = ok;
            handler.post(() -> {
                // Cleared on the main thread whatever the outcome, so a failure allows the next
                // session event to try again.
                registering = false;
                if (!registered || isDestroyed()) {
                    return;
                }
                // After a successful registration, polling starts. On API 33 and above the
                // notification permission is asked for if it is missing.
                NotifyWorker.schedule(this);
                NotifyService.start(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            });
        });
    }

    @Override
    public void onSignedOut() {
        // A sign-out from the page also deletes the device on the server.
        forgetDevice(true);
    }

    private void forgetDevice(boolean remote) {
        String token = session.token();
        // Local state is cleared first, and the token is captured before, so the remote delete
        // below can still name it.
        session.clear();
        lastRegisterUser = 0;
        // Stop the poller and its notifications together with the account.
        handler.post(() -> {
            NotifyService.stop(this);
            NotifyWorker.cancel(this);
            Notifier.cancelAll(this);
        });
        // Only a sign-out from the page deletes the device remotely. A 401 or 403 in startShop
        // clears local state only.
        if (remote && token != null) {
            background(() -> {
                try {
                    api.deleteDevice(token); // best effort — local state is already gone
                } catch (IOException ignored) {
                }
            });
        }
    }

    /**
     * Only one location fix runs at a time. A second request is answered at once with a busy
     * error.
     */
    private boolean locating;
    /**
     * Run once on the next onResume, after the user returns from a settings screen opened by
     * ensureLocation.
     */
    @Nullable private Runnable resumeAction;

    @Override
    public void onLocation(String id, AppBridge.Reply reply) {
        // Checked before ensureLocation, so a request during a running fix gets the busy error
        // with no dialogs.
        if (locating) {
            reply.send(LocationHelper.error(getString(R.string.location_busy)));
            return;
        }
        // Called with onOpen false: no app dialog comes before the system prompt, and no snooze is
        // written or honoured.
        ensureLocation(false, (state, permissionChanged) -> {
            if (state == LOC_READY) {
                locate(reply);
            } else {
                reply.send(LocationHelper.error(getString(state == LOC_OFF
                        ? R.string.location_disabled : R.string.location_denied)));
            }
        });
    }

    @Override
    public void onLocationCheck(String reason, AppBridge.Reply reply) {
        // Reports the location state by name, so the page can tell "off" from "denied".
        ensureLocation(true, (state, permissionChanged) -> {
            // The page gets the state name, plus granted, which is true only when location became
            // ready during this call.
            JSONObject status = new JSONObject();
            try {
                status.put("state", stateName(state))
                        .put("granted", state == LOC_READY && permissionChanged);
            } catch (JSONException ignored) {
            }
            reply.send(status);
        });
    }

    private int locationState() {
        // Without permission, the state is blocked only when the app has asked before and the
        // check on ACCESS_FINE_LOCATION returns false; otherwise it is "ask".
        if (!LocationHelper.permitted(this)) {
            boolean asked = getSharedPreferences(LOC_PREFS, MODE_PRIVATE).getBoolean(LOC_ASKED, false);
            return asked && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    ? LOC_BLOCKED : LOC_ASK;
        }
        // With permission, the result depends only on whether location services are on.
        return LocationHelper.enabled(this) ? LOC_READY : LOC_OFF;
    }

    private static String stateName(int state) {
        // Any value other than the three named states is reported as "off".
        switch (state) {
            case LOC_READY:
                return "ready";
            case LOC_ASK:
                return "ask";
            case LOC_BLOCKED:
                return "blocked";
            default:
                return "off";
        }
    }

    /**
     * Brings location to a usable state, then reports it.
     *
     * <ol>
     *   <li>Never asked: the Android permission dialog, preceded by an app dialog when
     *       {@code onOpen}.</li>
     *   <li>Denied for good: an app dialog, then the app's system settings; the state is
     *       reported on return.</li>
     *   <li>Granted while location is off: an app dialog, then the location settings; the state
     *       is reported on return.</li>
     * </ol>
     * Declining a dialog opened with {@code onOpen} snoozes the prompt for a day.
     */
    private void ensureLocation(boolean onOpen, LocationDone done) {
        // An already usable location is reported at once with permissionChanged false.
        int state = locationState();
        if (state == LOC_READY) {
            done.done(state, false);
            return;
        }
        SharedPreferences prefs = getSharedPreferences(LOC_PREFS, MODE_PRIVATE);
        // Grouped as (onOpen and still snoozed) or a location dialog already up. Either way the
        // current state is reported without any dialog.
        if (onOpen && prefs.getLong(LOC_SNOOZE, 0) > System.currentTimeMillis() || locationDialogOpen) {
            done.done(state, false);
            return;
        }
        // "Later", or cancelling a dialog, reports the state as it is now, and writes a one-day
        // snooze only for calls with onOpen.
        Runnable later = () -> {
            if (onOpen) {
                prefs.edit().putLong(LOC_SNOOZE, System.currentTimeMillis() + LOC_SNOOZE_MS).apply();
            }
            done.done(locationState(), false);
        };
        if (state == LOC_ASK) {
            Runnable request = () -> {
                // Marked as asked before the system prompt, so a later denial can be told apart
                // from never asked in locationState.
                prefs.edit().putBoolean(LOC_ASKED, true).apply();
                // After a grant with services off, ensureLocation runs again without onOpen to
                // offer the location-settings dialog. That result is reported with
                // permissionChanged true.
                afterLocationPermission = () -> {
                    if (LocationHelper.enabled(this)) {
                        done.done(LOC_READY, true);
                    } else {
                        ensureLocation(false, (result, unused) -> done.done(result, true));
                    }
                };
                locationDenied = () -> done.done(locationState(), false);
                locationPermission.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION});
            };
            // Only calls with onOpen show the app's own dialog before the system prompt.
            if (onOpen) {
                locationDialog(R.string.location_ask_title, R.string.location_ask_body,
                        R.string.location_allow, request, later);
            } else {
                request.run();
            }
            return;
        }
        if (state == LOC_BLOCKED) {
            // Permanently denied: the app details settings open, and on return the state is
            // checked again. If permission is now granted but services are off, the
            // location-settings dialog follows.
            locationDialog(R.string.location_blocked_title, R.string.location_blocked_body,
                    R.string.location_open_settings, () -> {
                        resumeAction = () -> {
                            int result = locationState();
                            if (result == LOC_OFF) {
                                ensureLocation(false, (s, c) -> done.done(s, true));
                            } else {
                                done.done(result, result == LOC_READY);
                            }
                        };
                        openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }, later);
            return;
        }
        // The only state left here is LOC_OFF: services are off while permission is held.
        locationDialog(R.string.location_off_title, R.string.location_off_body,
                R.string.location_turn_on, () -> {
                    resumeAction = () -> {
                        int result = locationState();
                        done.done(result, result == LOC_READY);
                    };
                    openSettings(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }, later);
    }

    private void locationDialog(int title, int body, int positive, Runnable yes, Runnable no) {
        // Cleared by every way the dialog can close, so ensureLocation is never locked out by a
        // stale flag.
        locationDialogOpen = true;
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(positive, (dialog, which) -> {
                    locationDialogOpen = false;
                    yes.run();
                })
                .setNegativeButton(R.string.location_later, (dialog, which) -> {
                    locationDialogOpen = false;
                    no.run();
                })
                .setOnCancelListener(dialog -> {
                    locationDialogOpen = false;
                    no.run();
                })
                .show();
    }

    private void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When the settings screen does not exist, the pending resume action runs at once, so
            // done is still called.
            Runnable action = resumeAction;
            resumeAction = null;
            if (action != null) {
                action.run();
            }
        }
    }

    private void onLocationPermission(Map<String, Boolean> result) {
        // Counts as granted when either location permission came back true, or permission is held
        // anyway.
        Runnable next = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))
                || LocationHelper.permitted(this)
                ? afterLocationPermission : locationDenied;
        // Both are cleared before next runs, so a nested ensureLocation inside it can arm a new
        // pair.
        afterLocationPermission = null;
        locationDenied = null;
        if (next != null) {
            next.run();
        }
    }

    private void locate(AppBridge.Reply reply) {
        // Cleared in the result callback, which sends the answer to the page before the upload
        // below.
        locating = true;
        LocationHelper.locate(this, result -> {
            locating = false;
            reply.send(result);
            // Only stored for a device that holds a session token.
            String token = session.token();
            // The fix is posted to the server only for a successful result on a device that holds
            // a session token. Failures are ignored.
            if (token != null && result.optBoolean("ok")) {
                double lat = result.optDouble("lat");
                double lng = result.optDouble("lng");
                double accuracy = result.optDouble("accuracy");
                String address = result.optString("address", "");
                background(() -> {
                    try {
                        api.postLocation(token, lat, lng, accuracy, address);
                    } catch (IOException ignored) {
                        // Location is best effort.
                    }
                });
            }
        });
    }

    /**
     * 8 to 300 characters from letters, digits, "_" and "-". Any other code in the sign-in return
     * is discarded.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{8,300}");

    /**
     * The title is also the key for showing each warning only once. settings adds an open-settings
     * button to its dialog.
     */
    private static final class Warning {
        final String title;
        final String body;
        final boolean settings;

        Warning(String title, String body, boolean settings) {
            this.title = title;
            this.body = body;
            this.settings = settings;
        }
    }

    // ---- Clients ----------------------------------------------------------------------------

    private final class ShopClient extends WebViewClient {

        /** The last main-frame URL a page navigated to, which getUrl shows only once it loads. */
        @Nullable private String mainFrameUrl;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Subframes never go through route. Returning true blocks the load, so only https,
            // about, data and blob load inside frames.
            if (!request.isForMainFrame()) {
                // Subframes only get https, about, data and blob; everything else is blocked.
                String scheme = request.getUrl().getScheme();
                return !"https".equals(scheme) && !"about".equals(scheme)
                        && !"data".equals(scheme) && !"blob".equals(scheme);
            }
            // Main-frame navigations go through route, which also opens logins, popups and system
            // apps.
            mainFrameUrl = url;
            return route(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches a non-shop main-frame load that got this far. Shop and internal URLs clear
            // the old error and show progress.
            if (url == null || url.startsWith("about:") || url.startsWith("data:")
                    || url.startsWith("blob:") || LinkRouter.isShopUrl(url, config.hosts)) {
                failedUrl = null;
                errorView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                return;
            }
            // Something other than the shop got into the main frame — stop it.
            view.stopLoading();
            // A shop URL on plain http is reloaded over https.
            if (LinkRouter.classify(url, config.hosts, config.oauth) == LinkRouter.Route.SHOP) {
                view.loadUrl("https://" + url.substring(url.indexOf("://") + 3));
                return;
            }
            // Any other URL is handed to route, and the WebView then steps back, or loads the shop
            // home when there is no history.
            route(url);
            if (view.canGoBack()) {
                view.goBack();
            } else {
                view.loadUrl("https://shop.example/");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            // Cookies are written to storage after every finished page, besides onPause.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored; only a failed main frame shows the error view.
            if (!request.isForMainFrame()) {
                return;
            }
            failedUrl = request.getUrl().toString();
            CharSequence description = error.getDescription();
            errorBody.setText(description == null
                    ? getString(R.string.error_body)
                    : getString(R.string.error_detail, getString(R.string.error_body), description));
            errorView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load. Only the main frame's, whether loaded by the app or
            // followed from a link, shows the error view with the page's URL kept for retry.
            handler.cancel(); // there is no "proceed anyway"
            String url = error.getUrl();
            if (!url.equals(view.getUrl()) && !url.equals(mainFrameUrl)) {
                return;
            }
            failedUrl = url;
            errorBody.setText(getString(R.string.error_detail, getString(R.string.error_body), "SSL"));
            errorView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A render crash must not take the app with it: drop the WebView and rebuild the
            // activity.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            view.destroy();
            web = new WebView(MainActivity.this);
            recreate();
            return true;
        }
    }

    private final class ShopChrome extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress at or above 100 hides the bar, as onPageFinished also does.
            progress.setProgress(newProgress);
            if (newProgress >= 100) {
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                      Message resultMsg) {
            // target=_blank lands in a throwaway WebView whose URL is routed, never kept.
            WebView temp = new WebView(MainActivity.this);
            temp.setWebViewClient(new WebViewClient() {
                private boolean done;

                // The done flag means only the first usable URL is handled. Routing and destroy
                // are posted to the main thread. A URL that route leaves alone loads in the main
                // WebView.
                private void handle(String url) {
                    if (done || url == null || url.isEmpty() || url.startsWith("about:")) {
                        return;
                    }
                    done = true;
                    handler.post(() -> {
                        if (!route(url)) {
                            web.loadUrl(url);
                        }
                        temp.destroy();
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                    handle(request.getUrl().toString());
                    // Returning true stops the throwaway WebView from navigating itself.
                    return true;
                }

                @Override
                public void onPageStarted(WebView v, String url, Bitmap favicon) {
                    // A non-about load is stopped at once and routed the same way.
                    if (url != null && !url.startsWith("about:")) {
                        v.stopLoading();
                        handle(url);
                    }
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(temp);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         WebChromeClient.FileChooserParams params) {
            // An earlier chooser still waiting is answered with null, so the page is not left
            // waiting.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            fileParams = params;
            // The camera is offered only when images are accepted and the device has a camera.
            boolean capture = wantsImages(params)
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            if (capture && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The callback holds either way; openChooser leaves the camera out when it
                // stays denied.
                cameraPermission.launch(Manifest.permission.CAMERA);
                return true;
            }
            openChooser(capture);
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // The origin has no path, so a "/" is appended before the shop check. Shop pages go
            // through the app's location flow without its dialog; other origins are refused.
            // Neither answer is retained.
            if (origin != null && LinkRouter.isShopUrl(
                    origin.endsWith("/") ? origin : origin + "/", config.hosts)) {
                ensureLocation(false, (state, permissionChanged) ->
                        callback.invoke(origin, state == LOC_READY, false));
                return;
            }
            callback.invoke(origin, false, false);
        }
    }
}
