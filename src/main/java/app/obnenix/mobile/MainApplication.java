package app.obnenix.mobile;

import android.app.Application;

import app.obnenix.shell.ShellMonitoring;

/**
 * Runs once per process, before any activity is created.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash and ANR reporting. No-op when disabled or the DSN is missing.
        ShellMonitoring.init(this);
    }
}
