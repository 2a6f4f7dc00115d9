package app.obnenix.shell;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.obnenix.shell.LinkPolicy.Decision;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native shell around the web app.
 *
 * <p>One plugin owns every native concern of the shell: which domains stay in the app versus open
 * outside, hardware-back behaviour, resuming after checkout, the appearance bridge, the injected
 * native identity, and error monitoring.
 */
@CapacitorPlugin(name = "CognitiveShell")
public class ShellPlugin extends Plugin {

    /** How long after handing over to a browser we still expect the customer back. */
    private static final long CHECKOUT_WINDOW_MS = 30 * 60 * 1000;

    /** How long after returning from checkout before the page is reloaded. */
    private static final long RETURN_GRACE_MS = 1000;

    private ShellConfig config;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** When the checkout flow handed over to the browser; 0 while not in checkout. */
    private long checkoutOpenedAt;

    /** Set once the first page attempt resolves (success or error), releasing the splash. */
    private boolean firstLoadDone;

    /** True when the current page attempt failed at the main frame. */
    private boolean mainFrameFailed;

    /** Document-start script for WebViews without document-start support; null when it is installed. */
    private String documentStartFallback;

    @Override
    public void load() {
        // Loaded first: every step below reads it, and the overrides treat a null value as "not
        // loaded yet".
        config = ShellConfig.get(getContext());
        WebView webView = getBridge().getWebView();

        applyAppearance();
        webView.addJavascriptInterface(new AppearanceBridge(), "cosAppearance");

        // This runs before our client is installed, so documentStartFallback is already decided
        // when the first onPageStarted arrives.
        injectAppInfo(webView);

        getBridge().setWebViewClient(new ShellWebViewClient(getBridge(), this));

        // Built now, while the activity may still register its result launchers, and installed
        // once the bridge has put its own chrome client in place after loading the plugins.
        ShellChromeClient chromeClient = new ShellChromeClient(getBridge(), config);
        main.post(() -> webView.setWebChromeClient(chromeClient));

        registerBackHandler();

        // Measure from here, after our clients are in place.
        ShellMonitoring.beginFirstLoad();

        runSmokeIfRequested();
    }

    private SharedPreferences appearance() {
        return getContext().getSharedPreferences("cos.appearance", Context.MODE_PRIVATE);
    }

    /** Whether a URL belongs to a page under our control — whose theme it is allowed to propose. */
    private boolean isOwnPage(Uri url) {
        // A port of -1 means the URL gave none, so port 8080 yields ":8080" and no port yields no
        // suffix. An explicitly written default port such as :443 is kept, and will not equal an
        // origin written without it.
        String origin = url.getScheme() + "://" + url.getHost()
                + (url.getPort() == -1 ? "" : ":" + url.getPort());
        // Fails closed: a null local origin never matches.
        return origin.equals(config.appOrigin()) || origin.equals(localOrigin());
    }

    private void applyAppearance() {
        SharedPreferences prefs = appearance();
        boolean light = prefs.getBoolean("light", false);
        int fallback = ContextCompat.getColor(getContext(), R.color.cognitive_shell_background);
        String stored = prefs.getString("background", "");
        // Only the exact "#RRGGBB" form is accepted. The empty default, short forms and alpha
        // forms all use the resource colour, so Color.parseColor never sees input it would reject.
        int background = stored != null && stored.matches("#[0-9a-fA-F]{6}")
                ? Color.parseColor(stored)
                : fallback;

        getBridge().getWebView().setBackgroundColor(background);

        // The WebView colour above is still applied when no activity is attached.
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        // The window has to match the page or it flashes through during layout.
        window.getDecorView().setBackgroundColor(background);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Android 15 draws edge-to-edge and ignores these.
            window.setStatusBarColor(background);
            window.setNavigationBarColor(background);
        }
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        bars.setAppearanceLightStatusBars(light);
        bars.setAppearanceLightNavigationBars(light);
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Returning null leaves the decision to Capacitor, false keeps the load in the WebView,
        // and true means it was handled here.
        if (config == null || url == null) return null;

        Decision decision = LinkPolicy.decide(url, config, localOrigin());
        if (decision == Decision.PASSTHROUGH) return null;
        if (decision == Decision.STAY) return false;

        openOutside(url, decision);
        return true;
    }

    private void openOutside(Uri url, Decision decision) {
        if (decision == Decision.CHECKOUT) {
            // elapsedRealtime keeps counting through deep sleep, so time spent in the browser with
            // the screen off counts towards the checkout window.
            checkoutOpenedAt = SystemClock.elapsedRealtime();
            ShellMonitoring.breadcrumb("navigation", "Checkout opened in the browser",
                    Collections.singletonMap("host", String.valueOf(url.getHost())));
        } else {
            ShellMonitoring.breadcrumb("navigation", "Link opened outside",
                    Collections.singletonMap("url", Privacy.describe(url, false)));
        }

        // When no app can open the link, the navigation is still reported as handled, so the
        // WebView stays on its current page.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            // Only SYSTEM decisions may resolve to activities that don't accept browsable intents.
            if (decision != Decision.SYSTEM) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ShellMonitoring.breadcrumb("navigation", "Nothing can open the link",
                    Collections.singletonMap("scheme", String.valueOf(url.getScheme())));
        }
    }

    /**
     * Gives the page the native identity that decides which features are offered.
     *
     * Prefers {@code addDocumentStartJavaScript}, registered per allowed origin so it cannot
     * leak to any other page. A WebView without it falls back to evaluating the same object at
     * page start, which leaves a window between pages loading and the injection running —
     * acceptable for a capability check, never for a secret.
     */
    private void injectAppInfo(WebView webView) {
        // Insertion order keeps the app origin first, and the set drops the local origin when it
        // is the same one.
        Set<String> owners = new LinkedHashSet<>();
        owners.add(config.appOrigin());
        String localOrigin = localOrigin();
        if (localOrigin != null) {
            owners.add(localOrigin);
        }

        String script;
        try {
            JSONObject info = new JSONObject();
            info.put("platform", "android");
            info.put("version", AppInfo.versionName(getContext()));
            info.put("build", String.valueOf(AppInfo.versionCode(getContext())));
            info.put("release", AppInfo.release(getContext()));
            info.put("environment", AppInfo.environment(getContext()));
            info.put("appUrl", config.appUrl.toString());
            // The capabilities advertised to the page.
            info.put("features", "files");
            // The in-script origin check is the only guard on the fallback path. Defined with just
            // a value, the property is neither writable nor configurable, and the object is
            // frozen. The early return on an existing cognitiveMobile stops a second run from
            // throwing on redefinition.
            script = "(function () {"
                    + "var allowed = " + new JSONArray(owners) + ";"
                    + "if (allowed.indexOf(window.location.origin) === -1 || window.cognitiveMobile) return;"
                    + "Object.defineProperty(window, 'cognitiveMobile', { value: Object.freeze("
                    + info + ") });"
                    + "})();";
        } catch (Exception e) {
            // If the object cannot be built, no identity is injected at all and no fallback is
            // set.
            return;
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, script, owners);
            return;
        }

        documentStartFallback = script;
    }

    /**
     * Origin of the local web build, when there is one; kept fail-closed so a missing value can
     * never grant access.
     */
    private String localOrigin() {
        String localUrl = getBridge().getLocalUrl();
        if (localUrl == null) return null;
        Uri parsed = Uri.parse(localUrl);
        return parsed.getScheme() + "://" + parsed.getHost()
                + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
    }

    private void registerBackHandler() {
        AppCompatActivity activity = getActivity();
        // The callback is enabled permanently, so system back never finishes the activity.
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                // From an error page, back leaves the app rather than walking the history.
                if (webView != null && webView.canGoBack() && !isOnErrorPage(webView)) {
                    webView.goBack();
                } else {
                    // This backgrounds the task instead of finishing it, keeping the WebView and
                    // its state.
                    activity.moveTaskToBack(true);
                }
            }
        });
    }

    private boolean isOnErrorPage(WebView webView) {
        String current = webView.getUrl();
        // A null URL counts as an error page.
        return current == null || !config.isInternal(Uri.parse(current));
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // A link into the web app while running is loaded in the WebView.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri url = intent.getData();
        if (url == null || !config.isInternal(url)) return;

        // Clearing the marker stops any resume reload, pending or about to be scheduled, from
        // replacing the page this link loads.
        checkoutOpenedAt = 0L;
        ShellMonitoring.breadcrumb("navigation", "Link to the web app opened",
                Collections.singletonMap("url", Privacy.describe(url, true)));
        getBridge().getWebView().loadUrl(url.toString());
    }

    @Override
    protected void handleOnResume() {
        if (checkoutOpenedAt == 0L) return;

        // Back after 5 minutes, away is 300000 ms, within 1800000, so a reload follows 1000 ms
        // later. After 31 minutes, 1860000 exceeds it and the marker is cleared.
        long away = SystemClock.elapsedRealtime() - checkoutOpenedAt;
        if (away > CHECKOUT_WINDOW_MS) {
            checkoutOpenedAt = 0L;
            return;
        }
        // The reload only happens if the checkout is still open when the grace period runs out.
        main.postDelayed(() -> {
            if (checkoutOpenedAt == 0L) return;
            ShellMonitoring.breadcrumb("navigation", "Back from checkout — page reloaded", null);
            checkoutOpenedAt = 0L;
            reloadApp();
        }, RETURN_GRACE_MS);
    }

    @Override
    protected void handleOnPause() {
        // Writing cookies out keeps the session across a process death.
        CookieManager.getInstance().flush();
    }

    /** Return to a working page: home from an error screen, a reload everywhere else. */
    private void reloadApp() {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        // Reloading an error page would only retry the failing address, so home is loaded instead.
        if (isOnErrorPage(webView)) {
            webView.loadUrl(config.appUrl.toString());
        } else {
            webView.reload();
        }
    }

    // --- Page lifecycle, relayed from the WebViewClient ---

    void onPageStarted(String url) {
        // Reset per attempt so an earlier failure does not suppress this page's finish.
        mainFrameFailed = false;
        if (documentStartFallback != null) {
            // This runs in whatever page starts; the script's own origin check decides whether it
            // acts.
            getBridge().getWebView().evaluateJavascript(documentStartFallback, null);
        }
    }

    void onPageFinished(String url) {
        // The finish of a failed attempt is ignored, so after a failed first load the splash waits
        // for a later page to finish or for its own timeout.
        if (mainFrameFailed) return;

        // Any page outside our server, including about:blank and chrome-error://, counts as an
        // error screen — never a signal that the web app loaded.
        Uri end = url == null ? null : Uri.parse(url);
        boolean onErrorPage = end == null || !config.isInternal(end);

        if (!firstLoadDone) {
            firstLoadDone = true;
            // The splash leaves regardless of the outcome: the error page must always be visible.
            ShellSplash.markWebReady();
            ShellMonitoring.finishFirstLoad(!onErrorPage, onErrorPage ? "error-page" : config.appOrigin());
        }

        ShellMonitoring.breadcrumb("navigation", onErrorPage ? "Error screen shown" : "Page loaded",
                Collections.singletonMap("url", Privacy.describe(end, !onErrorPage)));
    }

    void onMainFrameError(Uri url, int code, String description) {
        mainFrameFailed = true;
        // The last argument marks failures that happen before any page has finished.
        ShellMonitoring.captureLoadFailure(url, code, description, config.isInternal(url), !firstLoadDone);
    }

    void onMainFrameHttpError(Uri url, int status) {
        // The flag is set for any status, but only internal URLs are reported.
        mainFrameFailed = true;
        if (config.isInternal(url)) {
            ShellMonitoring.captureHttpFailure(url, status);
        }
    }

    boolean onRenderProcessGone(boolean didCrash) {
        ShellMonitoring.captureRenderProcessGone(didCrash);

        AppCompatActivity activity = getActivity();
        // Returning false lets the system end the app process, as it does whenever a gone renderer
        // is not handled.
        if (activity == null) return false;
        // The WebView that called us is dead and no longer safe to touch, so the activity is
        // rebuilt whole.
        activity.runOnUiThread(activity::recreate);
        return true;
    }

    private void runSmokeIfRequested() {
        Intent intent = getActivity().getIntent();
        if (intent == null) return;

        // Both flags are read from the launch intent only; handleOnNewIntent does not re-run them.
        if (intent.getBooleanExtra("cognitive_sentry_smoke", false)) {
            ShellMonitoring.sendSmoke();
        }
        if (intent.getBooleanExtra("cognitive_sentry_crash", false)) {
            // Thrown on the main looper with nothing to catch it, so the process ends on a real
            // uncaught exception.
            main.postDelayed(() -> {
                throw new RuntimeException("Android monitoring check: crash on request");
            }, 3000);
        }
    }

    /**
     * Theme channel from inside the web app. The origin is read here — from the page that is
     * actually loaded.
     */
    private final class AppearanceBridge {
        @JavascriptInterface
        public void set(String json) {
            // JavascriptInterface methods run on a WebView background thread, while getUrl and
            // applyAppearance need the main thread.
            main.post(() -> {
                String current = getBridge().getWebView().getUrl();
                // The check runs when the posted task runs, so a page that has navigated away in
                // between loses its change.
                if (current == null || !isOwnPage(Uri.parse(current))) return;

                // Malformed JSON leaves the stored theme untouched.
                try {
                    JSONObject theme = new JSONObject(json);
                    // Any scheme other than "light" stores dark. A missing background stores "",
                    // which applyAppearance turns into the fallback colour.
                    appearance().edit()
                            .putBoolean("light", "light".equals(theme.optString("scheme")))
                            .putString("background", theme.optString("background", ""))
                            .apply();
                    applyAppearance();
                } catch (Exception ignored) {
                }
            });
        }
    }
}
