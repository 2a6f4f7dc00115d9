/*
 * Loads the CognitiveShell section of the bundled capacitor.config.json once per process and
 * exposes it as a shared, read-only instance. That instance holds the target, the web app URL, the
 * internal and checkout host lists, and the Sentry settings. get caches the first load under the
 * class lock, so later calls ignore the context they pass. A missing or unreadable file, or any
 * absent key, falls back to defaults: the production target, PRODUCTION_URL, no checkout hosts and
 * an empty DSN. isInternal compares host, scheme and effective port against appUrl, while
 * isCheckout matches payment hosts by suffix.
 */
package app.obnenix.shell;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the embedded `plugins.CognitiveShell` section of capacitor.config —
 * the Web-URL plus the per-target allowlists.
 */
public final class ShellConfig {

    static final String PRODUCTION_URL = "https://webapp.example";

    public final String target;
    public final Uri appUrl;
    public final Set<String> internalHosts;
    public final List<String> checkoutHosts;
    public final String sentryDsn;
    public final boolean sentryInDevelopment;

    /**
     * Filled by the first get call and never reset, so a changed config file takes effect only in
     * a new process.
     */
    private static ShellConfig shared;

    private ShellConfig(
            String target,
            Uri appUrl,
            Set<String> internalHosts,
            List<String> checkoutHosts,
            String sentryDsn,
            boolean sentryInDevelopment) {
        this.target = target;
        this.appUrl = appUrl;
        // The wrappers make the public collections read-only for callers.
        this.internalHosts = Collections.unmodifiableSet(internalHosts);
        this.checkoutHosts = Collections.unmodifiableList(checkoutHosts);
        this.sentryDsn = sentryDsn;
        this.sentryInDevelopment = sentryInDevelopment;
    }

    public static synchronized ShellConfig get(Context context) {
        if (shared == null) {
            // The application context keeps the static cache from holding an activity.
            shared = load(context.getApplicationContext());
        }
        return shared;
    }

    private static ShellConfig load(Context context) {
        JSONObject section = readSection(context);

        // An absent key yields PRODUCTION_URL here, and an empty value is caught just below.
        String appUrlString = section.optString("appUrl", PRODUCTION_URL);
        if (appUrlString.isEmpty()) {
            appUrlString = PRODUCTION_URL;
        }
        Uri appUrl = Uri.parse(appUrlString);

        // With no configured internal hosts, only the appUrl host is allowed, so the default URL
        // admits just webapp.example.
        Set<String> hosts = new HashSet<>(lowercase(section.optJSONArray("internalHosts")));
        if (hosts.isEmpty() && appUrl.getHost() != null) {
            hosts.add(appUrl.getHost().toLowerCase(Locale.ROOT));
        }

        return new ShellConfig(
                section.optString("target", "production"),
                appUrl,
                hosts,
                lowercase(section.optJSONArray("checkoutHosts")),
                section.optString("sentryDsnAndroid", ""),
                section.optBoolean("sentryInDevelopment", false));
    }

    private static JSONObject readSection(Context context) {
        // try-with-resources closes the asset stream even when reading or parsing throws.
        try (InputStream stream = context.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            // Copies in 8 KiB chunks until read returns -1, so the whole file is buffered before
            // it is decoded as UTF-8.
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            JSONObject config =
                    new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            JSONObject plugins = config.optJSONObject("plugins");
            JSONObject shell = plugins != null ? plugins.optJSONObject("CognitiveShell") : null;
            return shell != null ? shell : new JSONObject();
        } catch (Exception exception) {
            // A missing or unreadable config falls back to the defaults.
            return new JSONObject();
        }
    }

    private static List<String> lowercase(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            // Missing or empty entries are dropped, and the rest are lowercased with Locale.ROOT
            // so matching ignores case in any locale.
            String item = array.optString(i, "");
            if (!item.isEmpty()) {
                result.add(item.toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /** True if the host+scheme+port belong to the deployed app origin. */
    public boolean isInternal(Uri uri) {
        if (uri == null || uri.getHost() == null || uri.getScheme() == null) {
            return false;
        }
        if (!internalHosts.contains(uri.getHost().toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (!uri.getScheme().equalsIgnoreCase(appUrl.getScheme())) {
            return false;
        }
        return port(uri) == port(appUrl);
    }

    /**
     * True if the host is a payment-provider domain. Suffix match on the label
     * boundary: {@code checkout.stripe.com} and {@code stripe.com} both pass,
     * {@code evilstripe.com} does not.
     */
    public boolean isCheckout(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        // The allowed entries were lowercased at load, so lowercasing the host makes the match
        // case-insensitive.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (String allowed : checkoutHosts) {
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    /** The deployed origin, for origin checks. */
    public String appOrigin() {
        // Unlike port(), an absent port is left out rather than defaulted, while an explicit :443
        // is kept.
        String origin = appUrl.getScheme() + "://" + appUrl.getHost();
        if (appUrl.getPort() != -1) {
            origin += ":" + appUrl.getPort();
        }
        return origin;
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        // Any scheme other than http, including null, counts as port 443.
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }
}
