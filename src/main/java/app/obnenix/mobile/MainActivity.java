/*
 * Registers the shell plugin and installs the shell splash before super.onCreate starts the
 * Capacitor bridge activity.
 */
package app.obnenix.mobile;

import android.os.Bundle;

import app.obnenix.shell.ShellPlugin;
import app.obnenix.shell.ShellSplash;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ShellSplash.install(this);
        registerPlugin(ShellPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
