package app.obnenix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;

import app.obnenix.mobile.MainActivity;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

/** The jobs of the shell, through the app as it starts: MainActivity, its bridge and ShellPlugin. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    static final String APP = "https://webapp.example";

    /** Events as they leave the app, after its own scrubbing. */
    static final List<SentryEvent> sent = new CopyOnWriteArrayList<>();
    static boolean recording;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    WebViewClient client;

    @Before
    public void start() throws Exception {
        // One sandbox runs every test: the first page is first again for each.
        field(ShellSplash.class, "webReady").set(null, false);
        field(ShellMonitoring.class, "firstLoadReported").set(null, false);
        field(ShellMonitoring.class, "firstLoad").set(null, null);
        sent.clear();
        Web.installWebView();
        launch(new Intent(Intent.ACTION_MAIN));
        recordSentEvents();
    }

    @Test
    public void startsTheBridgeWithTheShellAndHoldsTheLaunchScreenUntilTheFirstPage() {
        assertTrue(ShellMonitoring.isEnabled());
        assertTrue(activity.getBridge().getPlugin("CognitiveShell").getInstance() instanceof ShellPlugin);
        assertEquals(APP, shadowOf(webView).getLastLoadedUrl());
        assertTrue(Web.splashHeld(activity));
        client.onPageStarted(webView, APP, null);
        client.onPageFinished(webView, APP);
        assertFalse(Web.splashHeld(activity));
    }

    @Test
    public void theLaunchScreenLeavesAfterTenSecondsWithoutAPage() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        assertTrue(Web.splashHeld(activity));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(Web.splashHeld(activity));
    }

    @Test
    public void readsTheShippedSettings() {
        ShellConfig config = ShellConfig.get(activity);
        assertEquals(Uri.parse(APP), config.appUrl);
        assertEquals("production", config.target);
        assertTrue(config.isCheckout(Uri.parse("https://checkout.stripe.com/pay")));
        assertTrue(config.sentryDsn.startsWith("http://"));
    }

    @Test
    public void routesLinksInsideOrOutside() {
        assertFalse(open(APP + "/notes/1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(open("https://checkout.stripe.com/pay/1"));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(open("https://news.example/a"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://news.example/a", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(open("tel:+4930123"));
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dialer.getAction());
        assertFalse(dialer.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Nothing can open it: still handled, so the WebView stays where it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("market://details?id=x"));
    }

    @Test
    public void reloadsWhenBackFromCheckoutWithinTheWindow() {
        open("https://checkout.stripe.com/pay/1");
        controller.pause();
        idle(Duration.ofMinutes(5));
        controller.resume();
        idle(Duration.ofMillis(999));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        idle(Duration.ofMillis(1));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Once reloaded, a later return from another app keeps the page.
        controller.pause().resume();
        idle(Duration.ofSeconds(2));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void forgetsTheCheckoutAfterTheWindowOrADeepLink() {
        open("https://checkout.stripe.com/pay/1");
        idle(Duration.ofMinutes(31));
        controller.pause().resume();
        idle(Duration.ofSeconds(2));
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        open("https://checkout.stripe.com/pay/2");
        controller.pause().resume();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "/paid")));
        idle(Duration.ofSeconds(2));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void loadsOwnDeepLinksWhileRunning() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "/notes/7")));
        assertEquals(APP + "/notes/7", shadowOf(webView).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
        assertEquals(APP + "/notes/7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryOrSendsTheTaskBack() {
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void anErrorPageLeavesOnBackAndGoesHomeOnReturn() {
        webView.loadUrl("https://other.example/");
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        open("https://checkout.stripe.com/pay/1");
        controller.pause().resume();
        idle(Duration.ofSeconds(1));
        assertEquals(APP, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void appliesTheAppearanceOfOwnPagesAndRestoresItOnTheNextStart() throws Exception {
        int paper = Color.parseColor("#FAFAF5");
        setAppearance("{\"scheme\":\"light\",\"background\":\"#FAFAF5\"}");
        assertEquals(paper, shadowOf(webView).getBackgroundColor());
        assertEquals(paper, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());

        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(paper, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void ignoresForeignPagesAndFallsBackOnBadColours() throws Exception {
        int fallback = activity.getColor(R.color.cognitive_shell_background);
        webView.loadUrl("https://other.example/");
        setAppearance("{\"scheme\":\"light\",\"background\":\"#FAFAF5\"}");
        assertEquals(fallback, shadowOf(webView).getBackgroundColor());

        webView.loadUrl(APP + "/settings");
        setAppearance("{\"background\":\"#FAFAF5\"}");
        setAppearance("not json");
        assertEquals(Color.parseColor("#FAFAF5"), shadowOf(webView).getBackgroundColor());
        setAppearance("{\"background\":\"#FFF\"}");
        assertEquals(fallback, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void givesTheNativeIdentityToOwnOriginsOnly() throws Exception {
        client.onPageStarted(webView, APP, null);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String allowed = script.substring(script.indexOf("var allowed = ") + 14, script.indexOf(";"));
        // Capacitor serves the local build from the appUrl too, so that is the one origin.
        assertEquals(new JSONArray().put(APP).toString(), new JSONArray(allowed).toString());
        assertTrue(script.contains("allowed.indexOf(window.location.origin) === -1"));
        assertTrue(script.contains("\"version\":\"0.1.0\""));
        assertTrue(script.contains("\"environment\":\"production\""));
    }

    @Test
    public void deniesPermissionRequestsFromForeignOrigins() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Web.Permission foreign = new Web.Permission("https://other.example");
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        Web.Permission own = new Web.Permission(APP);
        chrome.onPermissionRequest(own);
        assertFalse(own.denied);
    }

    @Test
    public void measuresTheFirstLoadAndReportsASlowOneAndFailedPages() throws Exception {
        Field measurement = field(ShellMonitoring.class, "firstLoad");
        assertNotNull(measurement.get(null));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        client.onPageFinished(webView, APP);
        assertNull(measurement.get(null));
        assertEquals("time_to_web_ready_ms", reported("slow_first_load").getExtras().keySet().iterator().next());

        client.onReceivedError(webView, Web.request(APP + "/notes/42?draft=1"),
                Web.error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(APP + "/notes/…", reported("load_failed").getExtra("url"));

        client.onReceivedHttpError(webView, Web.request("https://cdn.example/app.js"), Web.response(500));
        assertNull(reported("http_error"));
        client.onReceivedHttpError(webView, Web.request(APP + "/account/billing"), Web.response(503));
        assertEquals("503", reported("http_error").getTag("http_status"));
    }

    @Test
    public void recreatesTheActivityWhenTheRendererIsGone() {
        boolean handled = client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        idle(Duration.ZERO);
        assertTrue(handled);
        assertEquals("true", reported("render_process_gone").getTag("webview_crashed"));
        assertTrue(controller.get() != activity);
    }

    @Test
    @Config(shadows = CountedCookies.class)
    public void flushesCookiesOnPause() {
        int before = CountedCookies.flushes;
        controller.pause();
        assertEquals(before + 1, CountedCookies.flushes);
    }

    @Test
    public void runsTheMonitoringChecksOfTheLaunchExtras() {
        launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("cognitive_sentry_smoke", true)
                .putExtra("cognitive_sentry_crash", true));
        SentryEvent smoke = sent.stream().filter(e -> "true".equals(e.getTag("smoke"))).findFirst().get();
        assertEquals("Android monitoring check", smoke.getMessage().getFormatted());
        RuntimeException crash = assertThrows(RuntimeException.class, () -> idle(Duration.ofSeconds(3)));
        assertEquals("Android monitoring check: crash on request", crash.getMessage());
    }

    @Test
    public void scrubsEveryEventAndBreadcrumbBeforeItLeaves() {
        Sentry.captureMessage("Sync failed for ada@example.org");
        assertEquals("Sync failed for [email]", sent.get(sent.size() - 1).getMessage().getFormatted());

        Breadcrumb console = new Breadcrumb("console says ada@example.org");
        console.setCategory("console");
        Sentry.addBreadcrumb(console);
        Breadcrumb link = new Breadcrumb("opened");
        link.setData("url", APP + "/a?token=secret");
        Sentry.addBreadcrumb(link);
        List<Breadcrumb> kept = new ArrayList<>();
        Sentry.configureScope(scope -> kept.addAll(scope.getBreadcrumbs()));
        assertFalse(kept.stream().anyMatch(crumb -> "console".equals(crumb.getCategory())));
        assertEquals(APP + "/a", kept.get(kept.size() - 1).getData("url"));
    }

    @Test
    public void identifiesTheReleaseAndEnvironment() {
        assertEquals("obnenix-android@0.1.0+1", AppInfo.release(activity));
        assertEquals("production", AppInfo.environment(activity));
    }

    /** Counts cookie flushes; Robolectric's own cookie manager does nothing on flush. */
    @Implements(CookieManager.class)
    public static class CountedCookies {
        static int flushes;

        @Implementation
        protected static CookieManager getInstance() {
            return new RoboCookieManager() {
                @Override
                public void flush() {
                    flushes++;
                }
            };
        }
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    private boolean open(String url) {
        return client.shouldOverrideUrlLoading(webView, Web.request(url));
    }

    private void setAppearance(String json) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("cosAppearance");
        Method set = bridge.getClass().getMethod("set", String.class);
        set.setAccessible(true);
        set.invoke(bridge, json);
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static SentryEvent reported(String problem) {
        return sent.stream().filter(e -> problem.equals(e.getTag("webview_problem"))).findFirst().orElse(null);
    }

    /** Wraps the app's own beforeSend, once, to see what it lets out. */
    private static void recordSentEvents() {
        if (recording) return;
        recording = true;
        SentryOptions options = Sentry.getCurrentScopes().getOptions();
        SentryOptions.BeforeSendCallback app = options.getBeforeSend();
        options.setBeforeSend((event, hint) -> {
            SentryEvent out = app.execute(event, hint);
            sent.add(out);
            return out;
        });
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
