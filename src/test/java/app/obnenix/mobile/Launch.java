package app.obnenix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.obnenix.shell.Web;

import io.sentry.Sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app under Robolectric, its host, as README.md shows. It starts
 * MainApplication and MainActivity with the shipped assets on a device with a WebView installed,
 * and plays the first page through the WebView client that the app installed. With -Dsmoke=true
 * the launch carries the monitoring check extra, and a failed load and an HTTP 503 of own pages
 * are played too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Web.installWebView();

        boolean smoke = Boolean.getBoolean("smoke");
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("cognitive_sentry_smoke", smoke);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("launch: Capacitor loads " + url + " with the plugin CognitiveShell "
                + (activity.getBridge().getPlugin("CognitiveShell") != null ? "loaded" : "missing")
                + ", the WebView client " + client.getClass().getSimpleName());
        System.out.println("launch: launch screen held: " + Web.splashHeld(activity));
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        System.out.println("launch: first page finished; launch screen held: " + Web.splashHeld(activity));

        if (smoke) {
            client.onReceivedError(webView, Web.request(url + "/notes/42?draft=1"),
                    Web.error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
            client.onReceivedHttpError(webView, Web.request(url + "/account/billing"), Web.response(503));
        }
        Sentry.flush(5000);
    }
}
