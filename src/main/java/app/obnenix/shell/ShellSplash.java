package app.obnenix.shell;

import android.app.Activity;
import android.os.SystemClock;

import androidx.core.splashscreen.SplashScreen;

/**
 * Keeps Android's launch screen on until the first web build has loaded,
 * so the customer goes from the icon to the app in one motion.
 *
 * installSplashScreen must run on the main thread, within onCreate, before setContentView.
 */
public final class ShellSplash {

    /** After this long the splash leaves regardless, whatever the WebView is doing. */
    private static final long MAX_MS = 10_000;

    /**
     * volatile so the write in markWebReady is seen by the condition's read, whichever thread each
     * runs on.
     */
    private static volatile boolean webReady;

    private ShellSplash() {}

    public static void install(Activity activity) {
        SplashScreen splash = SplashScreen.installSplashScreen(activity);
        long startedAt = SystemClock.uptimeMillis();

        // The condition is polled before each frame. If markWebReady never runs, the splash still
        // leaves 10000 ms after install.
        splash.setKeepOnScreenCondition(() ->
            !webReady && SystemClock.uptimeMillis() - startedAt < MAX_MS
        );
    }

    /** Called once the first web build has attempted to load. */
    static void markWebReady() {
        webReady = true;
    }
}
