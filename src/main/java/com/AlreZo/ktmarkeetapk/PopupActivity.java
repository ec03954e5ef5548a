/*
 * Shows one http or https page in its own WebView and decides, for every main-frame navigation,
 * whether to load it in place, hand it to another app, block it, or return to the caller. route
 * asks LinkRouter.classify using the configured hosts and OAuth list. Reaching a shop link always
 * finishes the activity, returning the URL as RESULT_URL unless the popup is in warning mode and
 * the user has not yet gone past the warning page. confirmed is the only routing state that
 * changes during a visit, and the header follows each page start.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Отдельное окно со своим WebView для внешних ссылок, предупреждений и OAuth. */
public final class PopupActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_WARNING = "warning";
    public static final String MODE_OAUTH = "oauth";
    /**
     * Key under which a shop URL goes back to the caller, always with an https scheme.
     */
    public static final String RESULT_URL = "result_url";

    private Set<String> hosts;
    private List<String> oauth;
    /**
     * Any extra other than oauth, including no extra at all, means warning mode.
     */
    private String mode;
    /**
     * Becomes true once, in warning mode, the user follows an unclassified link from the warning
     * page; it is never reset.
     */
    private boolean confirmed;

    private TextView title;
    private TextView host;
    private ImageView lock;
    private ProgressBar progress;
    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_popup);
        View root = findViewById(R.id.popupRoot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                return WindowInsetsCompat.CONSUMED;
            });
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(true);
        }

        AppConfig config = AppConfig.get(this);
        hosts = config.hosts;
        oauth = config.oauth;
        mode = MODE_OAUTH.equals(getIntent().getStringExtra(EXTRA_MODE))
                ? MODE_OAUTH : MODE_WARNING;

        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing or non-web URL closes the activity before any view is set up; web then stays
        // null, which onDestroy checks.
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            finish();
            return;
        }

        title = findViewById(R.id.popupTitle);
        host = findViewById(R.id.popupHost);
        lock = findViewById(R.id.popupLock);
        progress = findViewById(R.id.popupProgress);
        findViewById(R.id.popupClose).setOnClickListener(v -> finish());

        web = findViewById(R.id.popupWeb);
        // On API 31+ the config can hide overlay windows of other apps, and touches are also
        // dropped while the view is obscured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && config.hideOverlays) {
            getWindow().setHideOverlayWindows(true);
        }
        web.setFilterTouchesWhenObscured(true);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // No file or content URLs, no mixed content and no extra windows are allowed;
        // onCreateWindow also returns false.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // The app version is appended to the stock user agent.
        settings.setUserAgentString(settings.getUserAgentString()
                + " KTMarkeetApp/" + AppInfo.versionName(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads are never routed; only top-level navigations go through route.
                if (!request.isForMainFrame()) return false;
                return route(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String loaded, Bitmap favicon) {
                showAddress(loaded);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String loaded) {
                progress.setVisibility(View.GONE);
                CharSequence pageTitle = view.getTitle();
                // Titles that look like URLs are skipped, so the host-based title set by
                // showAddress stays.
                if (pageTitle != null && pageTitle.length() > 0
                        && !pageTitle.toString().startsWith("http")) {
                    title.setText(pageTitle);
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int percent) {
                progress.setProgress(percent);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (pageTitle != null && !pageTitle.isEmpty() && !pageTitle.startsWith("http")) {
                    title.setText(pageTitle);
                }
            }

            @Override
            public void onCloseWindow(WebView view) {
                finish();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
                return false;
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history before closing.
                if (web.canGoBack()) web.goBack();
                else finish();
            }
        });

        // The header is filled before loading, so it is not blank while the first page starts.
        showAddress(url);
        web.loadUrl(url);
    }

    /** Возвращение true — ссылку обработали, false — пусть вёб-вью грузит сам. */
    private boolean route(String url) {
        // The close link is matched case-insensitively and before any classification.
        if (url.toLowerCase(Locale.ROOT).startsWith("ktmarkeet://close")) {
            finish();
            return true;
        }
        LinkRouter.Route route = LinkRouter.classify(url, hosts, oauth);
        // Read before the new page loads, so it is the page on which the link was clicked.
        String current = web.getUrl();
        switch (route) {
            case SHOP:
            case SHOP_LOGIN:
                // The warning page itself loads in place.
                if (LinkRouter.isWarningPage(url, hosts)) return false;
                // In warning mode, a shop link followed before confirming closes the activity
                // without setting a result.
                if (MODE_WARNING.equals(mode) && !confirmed) {
                    finish();
                    return true;
                }
                setResult(RESULT_OK, new Intent().putExtra(RESULT_URL,
                        url.startsWith("http://") ? "https://" + url.substring(7) : url));
                finish();
                return true;
            case PLAY:
                // Returning true keeps the WebView from loading the link itself.
                CatalogApks.openPlay(this, url);
                return true;
            case SYSTEM:
                try {
                    // mailto links use SENDTO and everything else uses VIEW; when no app can
                    // handle the link, a toast is shown instead.
                    startActivity(new Intent(url.startsWith("mailto:")
                            ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException missingApp) {
                    Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
                }
                return true;
            case BLOCKED:
                Toast.makeText(this, R.string.link_blocked, Toast.LENGTH_SHORT).show();
                return true;
            case INTERNAL:
                // Internal links load inside the popup.
                return false;
            default:
                // Any other link loads here; if it was clicked on the warning page in warning
                // mode, that counts as confirmation, and later shop links return a result.
                if (MODE_WARNING.equals(mode) && !confirmed
                        && LinkRouter.isWarningPage(current, hosts)) {
                    confirmed = true;                   // «нажал перейти» — дальше свободно
                }
                return false;
        }
    }

    private void showAddress(String url) {
        Uri uri = Uri.parse(url);
        // Falls back to the whole string when the URL has no host.
        String value = uri.getHost() != null ? uri.getHost() : url;
        host.setText(value);
        // Only https shows the lock icon; http and every other scheme show the warning icon.
        boolean secure = "https".equals(uri.getScheme());
        lock.setImageResource(secure ? R.drawable.ic_lock : R.drawable.ic_warning);
        // The host fills the title only while the title is empty; page titles overwrite it later.
        if (title.getText().length() == 0) title.setText(value);
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            web.stopLoading();
            // A plain client is installed before destroy, so late callbacks no longer reach route,
            // finish or the header views of this activity.
            web.setWebViewClient(new WebViewClient());
            web.destroy();
        }
        super.onDestroy();
    }
}
