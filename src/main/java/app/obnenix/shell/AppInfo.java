package app.obnenix.shell;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

/** Release and environment identity, read from the native package. */
public final class AppInfo {

    private AppInfo() {}

    /** The human version, e.g. "0.1.3". */
    public static String versionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A failed package lookup or a missing version name reads as "0.0.0".
        return info != null && info.versionName != null ? info.versionName : "0.0.0";
    }

    /** The build number. */
    public static long versionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return 0;
        }
        // getLongVersionCode needs API 28; older releases only have the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /** The Sentry release name. */
    public static String release(Context context) {
        return "obnenix-android@" + versionName(context) + "+" + versionCode(context);
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The Sentry environment, split from the build target: a local target is
     * always "local". Only a non-debuggable build pointed at the production
     * target is production; everything else is development.
     */
    public static String environment(Context context) {
        String target = ShellConfig.get(context).target;
        // Checked first, so a debuggable local build reports "local" rather than "development".
        if ("local".equals(target)) {
            return "local";
        }
        if (isDebuggable(context) || !"production".equals(target)) {
            return "development";
        }
        return "production";
    }

    /**
     * Any lookup failure gives null, and callers fall back to their defaults.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception exception) {
            return null;
        }
    }
}
