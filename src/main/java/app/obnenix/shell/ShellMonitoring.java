package app.obnenix.shell;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebViewClient;

import io.sentry.Breadcrumb;
import io.sentry.ITransaction;
import io.sentry.MeasurementUnit;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SpanStatus;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.Message;
import io.sentry.protocol.Request;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.User;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sentry for the shell layer only.
 *
 * <p>Everything here is gated. No DSN → monitoring stays off. Payloads are
 * scrubbed before they are sent.
 */
public final class ShellMonitoring {

    static final String TAG = "CognitiveShell";

    /** A first load slower than this is reported. */
    static final long SLOW_FIRST_LOAD_MS = 15_000;

    /**
     * Set before the DSN check, so networkStatus works even while Sentry stays off.
     */
    private static Context appContext;
    /**
     * Volatile because it is read without a lock; it is written once, after SentryAndroid.init.
     */
    private static volatile boolean started = false;

    private ShellMonitoring() {}

    /**
     * Initializes Sentry, once. Safe to call with no DSN — it does nothing.
     */
    public static void init(Application application) {
        // Only a successful start short-circuits. A call that found monitoring off repeats all the
        // checks.
        if (started) {
            return;
        }
        appContext = application.getApplicationContext();
        ShellConfig config = ShellConfig.get(application);
        String environment = AppInfo.environment(application);

        if (config.sentryDsn.isEmpty()) {
            return;
        }
        // Development stays off unless deliberately opted in.
        boolean allowed = "production".equals(environment) || config.sentryInDevelopment;
        if (!allowed) {
            return;
        }

        SentryAndroid.init(
                application,
                options -> {
                    options.setDsn(config.sentryDsn);
                    options.setEnvironment(environment);
                    options.setRelease(AppInfo.release(application));
                    options.setDist(String.valueOf(AppInfo.versionCode(application)));

                    // Nothing personal: the shell's runtime data is the
                    // person's notes, and none of it is ours to collect.
                    options.setSendDefaultPii(false);

                    // Samples 20% of transactions in production and all of them elsewhere.
                    options.setTracesSampleRate("production".equals(environment) ? 0.2 : 1.0);

                    // Never a screenshot, never the view hierarchy — both can
                    // hold note content.
                    options.setAttachScreenshot(false);
                    options.setAttachViewHierarchy(false);

                    // Session health even for a session that never crashes.
                    options.setEnableAutoSessionTracking(true);

                    options.setAnrEnabled(true);

                    // Network breadcrumbs are switched off because they carry
                    // URL paths — which are data here.
                    options.setEnableNetworkEventBreadcrumbs(false);

                    // Every event and breadcrumb passes through scrub before sending. A null from
                    // the breadcrumb hook drops it.
                    options.setBeforeSend((event, hint) -> scrub(event));
                    options.setBeforeBreadcrumb((breadcrumb, hint) -> scrub(breadcrumb));
                });
        // Set only after init, so breadcrumbs and captures before this point are silent no-ops.
        started = true;

        // These tags apply to every later event in this process.
        Sentry.configureScope(
                scope -> {
                    scope.setTag("platform", "android");
                    scope.setTag("app_version", AppInfo.versionName(application));
                    scope.setTag("build_number", String.valueOf(AppInfo.versionCode(application)));
                    scope.setTag("layer", "shell");
                    scope.setTag("web_target", config.target);
                });

        breadcrumb("lifecycle", "App started", null);
    }

    public static boolean isEnabled() {
        return started;
    }

    /** Records an info breadcrumb when monitoring is on. */
    static void breadcrumb(String category, String message, Map<String, ?> data) {
        if (!started) {
            return;
        }
        Breadcrumb crumb = new Breadcrumb();
        crumb.setCategory(category);
        crumb.setMessage(message);
        crumb.setLevel(SentryLevel.INFO);
        if (data != null) {
            for (Map.Entry<String, ?> entry : data.entrySet()) {
                crumb.setData(entry.getKey(), entry.getValue());
            }
        }
        Sentry.addBreadcrumb(crumb);
    }

    // ---- WebView load transaction ---------------------------------------

    private static ITransaction firstLoad;
    /**
     * Once true, the first-load transaction never reopens for the rest of the process.
     */
    private static boolean firstLoadReported = false;

    /** Opens the first-load transaction. Idempotent. */
    static synchronized void beginFirstLoad() {
        // No transaction opens while monitoring is off. finishFirstLoad still marks the load as
        // reported.
        if (!started || firstLoad != null || firstLoadReported) {
            return;
        }
        firstLoad = Sentry.startTransaction("web ready", "ui.load");
        firstLoad.setTag("web_target", ShellConfig.get(appContext).target);
    }

    /**
     * Closes the first-load transaction and reports a load that was too slow.
     * Idempotent — a reload or a navigation must not reopen it.
     */
    static synchronized void finishFirstLoad(boolean ok, String kind) {
        if (firstLoadReported) {
            return;
        }
        // Marked before measuring, so a second call is ignored even if it carries a different
        // result.
        firstLoadReported = true;

        // Measured from process start, not from beginFirstLoad, so app startup is included.
        // Example: a process started at 1 000 ms and ready at 17 500 ms gives 16 500 ms, which is
        // over the 15 s threshold.
        long ms = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        // Logged even when monitoring is off.
        Log.i(TAG, "web-ready ok=" + ok + " origin=" + kind + " ms=" + ms);

        if (firstLoad != null) {
            firstLoad.setMeasurement("time_to_web_ready", ms, MeasurementUnit.Duration.MILLISECOND);
            firstLoad.finish(ok ? SpanStatus.OK : SpanStatus.UNAVAILABLE);
            firstLoad = null;
        }

        // Failed loads are never reported as slow here.
        if (started && ok && ms > SLOW_FIRST_LOAD_MS) {
            final String status = networkStatus();
            Sentry.captureMessage(
                    "The web app took longer than 15 s to open",
                    SentryLevel.WARNING,
                    scope -> {
                        scope.setTag("webview_problem", "slow_first_load");
                        scope.setTag("network", status);
                        scope.setExtra("time_to_web_ready_ms", String.valueOf(ms));
                        // A fixed fingerprint groups all slow loads into one issue, whatever their
                        // duration.
                        scope.setFingerprint(Arrays.asList("webview-slow-first-load"));
                    });
        }
    }

    // ---- WebView problem capture -----------------------------------------

    /** A request the WebView does not load — DNS, connection, timeout, I/O. */
    static void captureLoadFailure(
            Uri url, int errorCode, String description, boolean includePath, boolean duringFirstLoad) {
        if (!started) {
            return;
        }
        final String status = networkStatus();
        // Connectivity loss is reported as a warning rather than an error.
        final boolean connectivity =
                isConnectivityError(errorCode) || "offline".equals(status);
        Sentry.captureMessage(
                connectivity
                        ? "The web app did not load: no connection"
                        : "The web app did not load",
                connectivity ? SentryLevel.WARNING : SentryLevel.ERROR,
                scope -> {
                    scope.setTag("webview_problem", "load_failed");
                    scope.setTag("webview_error", "WebViewClient:" + errorCode);
                    scope.setTag("network", status);
                    scope.setTag("first_load", String.valueOf(duringFirstLoad));
                    // includePath decides whether the first path segment is kept.
                    scope.setExtra("url", Privacy.describe(url, includePath));
                    // String.valueOf turns a null description into the text "null".
                    scope.setExtra("reason", String.valueOf(Privacy.redact(description)));
                    // Grouped per WebView error code.
                    scope.setFingerprint(
                            Arrays.asList(
                                    "webview-load-failure", "WebViewClient", String.valueOf(errorCode)));
                });
    }

    /** An HTTP error answer from the web app's server. 5xx is an error, the rest a warning. */
    static void captureHttpFailure(Uri url, int statusCode) {
        if (!started) {
            return;
        }
        final String net = networkStatus();
        Sentry.captureMessage(
                "The web app's server answered " + statusCode,
                statusCode >= 500 ? SentryLevel.ERROR : SentryLevel.WARNING,
                scope -> {
                    scope.setTag("webview_problem", "http_error");
                    scope.setTag("http_status", String.valueOf(statusCode));
                    scope.setTag("network", net);
                    // HTTP errors always keep the first path segment, never deeper segments or the
                    // query.
                    scope.setExtra("url", Privacy.describe(url, true));
                    scope.setFingerprint(
                            Arrays.asList("webview-http-error", String.valueOf(statusCode)));
                });
    }

    /** The WebView render process went away. */
    static void captureRenderProcessGone(boolean crashed) {
        if (!started) {
            return;
        }
        Sentry.captureMessage(
                "The WebView process ended — screen recreated",
                SentryLevel.ERROR,
                scope -> {
                    scope.setTag("webview_problem", "render_process_gone");
                    scope.setTag("webview_crashed", String.valueOf(crashed));
                    scope.setFingerprint(
                            Arrays.asList(
                                    "webview-render-process-gone", String.valueOf(crashed)));
                });
    }

    /** Sends the controlled smoke message and flushes. */
    static void sendSmoke() {
        if (!started) {
            Log.i(TAG, "sentry-smoke skipped: monitoring is off");
            return;
        }
        Sentry.captureMessage(
                "Android monitoring check",
                SentryLevel.INFO,
                scope -> {
                    scope.setTag("smoke", "true");
                    scope.setFingerprint(Arrays.asList("mobile-smoke", "android"));
                });
        // Blocks for up to 5 s so the smoke message is sent before returning.
        Sentry.flush(5000);
        Log.i(TAG, "sentry-smoke sent");
    }

    // ---- Scrubbing -------------------------------------------------------

    /** Drops anything that could carry note content or a URL's query. */
    static SentryEvent scrub(SentryEvent event) {
        // The URL keeps scheme, host and path. Query string, cookies and headers are cleared.
        Request request = event.getRequest();
        if (request != null) {
            if (request.getUrl() != null) {
                request.setUrl(Privacy.stripQuery(request.getUrl()));
            }
            request.setQueryString(null);
            request.setCookies(null);
            request.setHeaders(null);
        }
        Message message = event.getMessage();
        if (message != null && message.getFormatted() != null) {
            message.setFormatted(Privacy.redact(message.getFormatted()));
        }
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException exception : exceptions) {
                exception.setValue(Privacy.redact(exception.getValue()));
            }
        }
        // Keep only the user id, if there is one.
        User user = event.getUser();
        // Email, name and IP are always dropped. A user without an id is removed entirely.
        if (user != null) {
            User anonymous = new User();
            anonymous.setId(user.getId());
            event.setUser(user.getId() != null ? anonymous : null);
        }
        return event;
    }

    /**
     * Drops console breadcrumbs (raw JS errors may echo page content) and
     * strips query strings from URL breadcrumbs.
     */
    static Breadcrumb scrub(Breadcrumb breadcrumb) {
        // Returning null discards the breadcrumb.
        if ("console".equals(breadcrumb.getCategory())) {
            return null;
        }
        Map<String, Object> data = breadcrumb.getData();
        // Only these keys are rewritten, and only when they hold a String.
        for (String key : new String[] {"url", "to", "from"}) {
            Object value = data.get(key);
            if (value instanceof String) {
                breadcrumb.setData(key, Privacy.stripQuery((String) value));
            }
        }
        // The message is redacted as well; a null message stays null.
        breadcrumb.setMessage(Privacy.redact(breadcrumb.getMessage()));
        return breadcrumb;
    }

    /**
     * The coarse connectivity signal for grouping — not a per-user identifier.
     * Never throws: any failure reads as "unknown".
     */
    static String networkStatus() {
        Context context = appContext;
        if (context == null) {
            return "unknown";
        }
        try {
            // Any exception from these calls, such as a SecurityException without
            // ACCESS_NETWORK_STATE, reads as "unknown".
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities caps =
                    network != null ? manager.getNetworkCapabilities(network) : null;
            // No active network, or one without internet capability, counts as offline.
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return "offline";
            }
            // Wi-Fi wins over cellular when both transports are present.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            return "online";
        } catch (Exception exception) {
            return "unknown";
        }
    }

    /**
     * These codes mean the network failed, as opposed to the server or the page.
     */
    private static boolean isConnectivityError(int errorCode) {
        return errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_TIMEOUT
                || errorCode == WebViewClient.ERROR_IO;
    }
}
