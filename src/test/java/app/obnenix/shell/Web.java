package app.obnenix.shell;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;

import org.robolectric.shadows.ShadowWebView;

/** What the WebView hands its clients, built for the start and the tests. */
public final class Web {

    private Web() {}

    /** Capacitor reads the installed WebView package, which a device has and Robolectric lacks. */
    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** The launch screen stays while its pre-draw listener cancels the frame. */
    public static boolean splashHeld(Activity activity) {
        return activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
    }

    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    public static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Unavailable", null, null);
    }

    /** A permission request; denied tells whether it was denied. */
    public static final class Permission extends PermissionRequest {
        private final Uri origin;
        public boolean denied;

        public Permission(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) {}
        @Override public void deny() { denied = true; }
    }
}
