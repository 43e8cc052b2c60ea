/*
 * Adds device access over Bluetooth to the barcode browser. It asks for runtime permissions at
 * start, supplies a KeylessInBluetoothInterface as the page's interface, and hands that interface
 * a KeylessInManager built lazily. The WebViewHost passes the activity as context and sends
 * scripts to the WebView on the UI thread. stopBluetooth, which onDestroy also calls, shuts the
 * manager down and drops it, so a later request builds a fresh one.
 */
package com.ralbetra.x1;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.ble.BackupExporter;
import app.ble.KeylessInManager;
import app.ble.WebViewHost;

/**
 * The launcher activity: the page's interface reaches the KeylessIn devices through one KeylessInManager.
 */
public class KeylessInMainActivity extends BrowserWithBarcodeActivity {
    private static final int PERMISSION_REQUEST = 2;
    private KeylessInManager keylessInManager;

    private final WebViewHost host = new WebViewHost() {
        @Override
        public Context getContext() {
            return KeylessInMainActivity.this;
        }

        /**
         * The scripts are javascript: URLs, loaded like the app's other calls to the page.
         */
        @Override
        public void evaluateJavascript(final String script, String userData) {
            postToApp(() -> mainWebView.loadUrl(script));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From S on, the app requests the Bluetooth scan and connect permissions plus
        // notifications. From M up to S it requests fine location instead, and below M it asks for
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
        }
    }

    @Override
    protected AppJavascriptInterface createJavascriptInterface() {
        // Passing the manager as a method reference means it is built only when the interface
        // first needs it.
        return new KeylessInBluetoothInterface(this, this::getKeylessInManager, new BackupExporter(host));
    }

    /**
     * Synchronized on the activity, as stopBluetooth is, so building and shutting down the manager
     * cannot interleave.
     */
    private synchronized KeylessInManager getKeylessInManager() {
        if (keylessInManager == null) {
            keylessInManager = new KeylessInManager(host, getAssets());
        }
        return keylessInManager;
    }

    @Override
    public synchronized void stopBluetooth() {
        super.stopBluetooth();
        if (keylessInManager != null) {
            keylessInManager.shutdown();
            // Cleared so the next getKeylessInManager call creates a new manager instead of
            // returning one that has been shut down.
            keylessInManager = null;
        }
    }
}
