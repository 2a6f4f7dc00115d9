package app.obnenix.shell;

import android.net.Uri;

import java.util.Locale;

/**
 * The decision for a single requested URL. Pure — no Android I/O — and it
 * handles only the URL question.
 */
final class LinkPolicy {

    /** What to do with a requested URL. */
    enum Decision {
        /** Our own domain — the WebView loads it. */
        STAY,
        /** The payment provider. */
        CHECKOUT,
        /** Everything else on the web — the system browser. */
        EXTERNAL,
        /** A scheme the WebView must never handle itself (tel:, mailto:). */
        SYSTEM,
        /** Let the normal Capacitor bridge handling run unchanged. */
        PASSTHROUGH
    }

    private LinkPolicy() {}

    /**
     * The checks run in this order: engine schemes, then the pass-through prefix, then web hosts.
     * A pass-through URL on our own host therefore still passes through. The scheme is lowercased
     * with ROOT, so the device locale cannot change the match.
     */
    static Decision decide(Uri uri, ShellConfig config, String passthroughPrefix) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);

        if (scheme.isEmpty()
                || scheme.equals("about")
                || scheme.equals("data")
                || scheme.equals("blob")
                || scheme.equals("javascript")) {
            // Used internally by the webview engine — never a navigation the
            // shell owns.
            return Decision.PASSTHROUGH;
        }

        // URLs under the pass-through prefix keep the default handling.
        if (passthroughPrefix != null
                && uri.toString().startsWith(passthroughPrefix + "/")) {
            return Decision.PASSTHROUGH;
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            // Internal is tested before checkout, so a host in both lists stays in the WebView.
            if (config.isInternal(uri)) {
                return Decision.STAY;
            }
            if (config.isCheckout(uri)) {
                return Decision.CHECKOUT;
            }
            return Decision.EXTERNAL;
        }

        // tel:, mailto:, market:, intent:, … — hand to the OS.
        return Decision.SYSTEM;
    }
}
