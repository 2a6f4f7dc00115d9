package app.obnenix.shell;

import android.net.Uri;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Scrubs shell monitoring payloads before they leave the device. Pure string
 * logic shared by the Sentry callbacks.
 */
final class Privacy {

    static final int MAX_STRING = 200;

    /** Deliberately crude patterns — the goal is to catch obvious personal data. */
    private static final Pattern EMAIL =
            Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[A-Za-z]{2,})+");

    private static final Pattern JWT =
            Pattern.compile("\\beyJ[\\w-]{8,}\\.[\\w-]{8,}\\.[\\w-]{8,}\\b");

    /**
     * Matches 13 to 19 digits, each optionally followed by one space or hyphen. Any such digit run
     * is replaced, not only card numbers.
     */
    private static final Pattern CARD = Pattern.compile("\\b(?:\\d[ -]?){13,19}\\b");

    private Privacy() {}

    /**
     * A URL reduced to its origin and, optionally, the first path segment —
     * the route shallowly, never its contents.
     *
     * @param includePath whether to keep the first path segment.
     */
    static String describe(Uri uri, boolean includePath) {
        if (uri == null) {
            return "";
        }
        // A hostless URI such as mailto: or tel: keeps only its scheme, so the address is dropped.
        if (uri.getHost() == null) {
            return uri.getScheme() != null ? uri.getScheme() + ":" : "";
        }
        String origin =
                uri.getScheme()
                        + "://"
                        + uri.getHost()
                        + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        if (!includePath) {
            return origin;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return origin + "/";
        }
        return origin + "/" + segments.get(0) + (segments.size() > 1 ? "/…" : "");
    }

    static String redact(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String result = EMAIL.matcher(value).replaceAll("[email]");
        result = JWT.matcher(result).replaceAll("[jwt]");
        result = CARD.matcher(result).replaceAll("[card]");
        // The length is counted after replacement, so placeholders count toward the limit.
        // Example: a 250-char result becomes "[filtered] (text, 250 chars)".
        if (result.length() > MAX_STRING) {
            // The message itself may echo page content — keep structure, drop content.
            return "[filtered] (text, " + result.length() + " chars)";
        }
        return result;
    }

    /** Strips the query string and fragment from a URL. */
    static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query != -1) {
            end = Math.min(end, query);
        }
        if (fragment != -1) {
            end = Math.min(end, fragment);
        }
        return url.substring(0, end);
    }
}
