package com.norlalor.family;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.norlalor.family.store.StoreFlavor;

// Registers the plugins for the build's channel before the Bridge is created.
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Store builds drop whatever live-update downloads an earlier
        // direct build left behind, before the Bridge exists.
        if (ShellPlugins.isStoreBuild(BuildConfig.CHANNEL)) {
            // This runs before super.onCreate, so the Bridge reads the already-cleared server
            // path.
            LiveUpdatePlugin.forgetDownloads(this);
        }
        // Plugins must be registered before super.onCreate, which builds the Bridge.
        this.registerPlugins(
            ShellPlugins.forChannel(BuildConfig.CHANNEL, StoreFlavor.plugins())
        );
        super.onCreate(savedInstanceState);
        // Cold start from a notification; skipped on activity recreation
        // so the same intent isn't handled twice.
        if (savedInstanceState == null) {
            PushPlugin.onIntent(this, getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Warm start: the app was already running.
        PushPlugin.onIntent(this, intent);
    }
}
