package app.obnenix.shell;

import android.webkit.PermissionRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Denies WebView permission requests from foreign origins. Extending the
 * bridge client keeps Capacitor's own handling for our origin.
 */
class ShellChromeClient extends BridgeWebChromeClient {

    private final ShellConfig config;

    ShellChromeClient(Bridge bridge, ShellConfig config) {
        super(bridge);
        this.config = config;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Requests with a null or foreign origin are denied without reaching Capacitor. This
        // includes an internal host reached with another scheme or port.
        if (!config.isInternal(request.getOrigin())) {
            request.deny();
            return;
        }
        super.onPermissionRequest(request);
    }
}
