package app.obnenix.shell;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Subclasses Capacitor's own client rather than replacing it, so the bridge's own handling stays
 * in place. Every outcome is relayed to {@link ShellPlugin}.
 */
class ShellWebViewClient extends BridgeWebViewClient {

    private final ShellPlugin shell;

    ShellWebViewClient(Bridge bridge, ShellPlugin shell) {
        super(bridge);
        this.shell = shell;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // super runs first so the bridge's own handling happens before the shell is told.
        super.onPageStarted(view, url, favicon);
        shell.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        shell.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures are reported to the shell.
        if (request.isForMainFrame()) {
            // String.valueOf turns a null description into "null" rather than failing.
            shell.onMainFrameError(request.getUrl(), error.getErrorCode(), String.valueOf(error.getDescription()));
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // HTTP errors for subresources and subframes are not relayed.
        if (request.isForMainFrame()) {
            shell.onMainFrameHttpError(request.getUrl(), response.getStatusCode());
        }
        super.onReceivedHttpError(view, request, response);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // super is still called so the bridge reacts too, and its result is combined with ours
        // rather than replaced.
        boolean base = super.onRenderProcessGone(view, detail);
        boolean handled = shell.onRenderProcessGone(detail.didCrash());
        // Returning true tells the system we have handled the crash, so the app process survives
        // it and the fresh activity can be built around a new WebView.
        return handled || base;
    }
}
