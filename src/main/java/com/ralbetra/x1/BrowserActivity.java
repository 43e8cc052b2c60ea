/*
 * Hosts a single WebView that loads the bundled index page, gives it a JavaScript interface
 * object, and relays native events into the page as javascript: URLs. Scripts sent through
 * runJavascript are held by tag until the interface reports readiness; runPendingTasks then posts
 * them to the UI thread. A receiver for "networkChange" broadcasts forwards type and status, and
 * NFC intents go to NfcHelper. onDestroy stops the connectivity monitor and unregisters the
 * receiver, and subclasses supply their own interface by overriding createJavascriptInterface.
 */
package com.ralbetra.x1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import app.device.ConnectivityMonitor;
import app.device.NfcHelper;

/**
 * Shows the bundled page in a MainWebView and hands it the JavaScript interface "KeylessIn".
 */
public class BrowserActivity extends Activity {
    public MainWebView mainWebView;
    private AppJavascriptInterface javascriptInterface;
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Scripts kept by tag while the page is not ready; a newer script replaces one under the same tag.
     */
    private final Map<String, String> pendingScripts = new LinkedHashMap<>();
    /**
     * Only the page-finished callback sets this, and nothing resets it, so it stays true after
     * later navigations.
     */
    private volatile boolean pageLoaded = false;
    /**
     * Read on each SSL error. While it is false, every certificate error is let through.
     */
    private volatile boolean cancelSslErrors = false;

    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras missing from the broadcast default to 0, so the page then receives
            // onNetworkChange(0, 0). This load bypasses the pending queue, so it does not wait for
            // readiness.
            mainWebView.loadUrl("javascript:window.Gira.NativeApi.onNetworkChange("
                    + intent.getIntExtra("type", 0) + ", " + intent.getIntExtra("status", 0) + ")");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainWebView = new MainWebView(this);
        setContentView(mainWebView);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (cancelSslErrors) {
                    handler.cancel();
                } else {
                    handler.proceed();
                }
            }
        });
        // The factory runs before the page loads, so a subclass's interface is already attached
        // when index.html runs.
        javascriptInterface = createJavascriptInterface();
        mainWebView.addJavascriptInterface(javascriptInterface, "KeylessIn");
        KeyboardVisibilityHelper.attach(this);

        connectivityMonitor = new ConnectivityMonitor(this);
        // With RECEIVER_NOT_EXPORTED, only broadcasts from inside the app reach the receiver.
        ContextCompat.registerReceiver(this, networkChangeReceiver, new IntentFilter("networkChange"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The launch intent is checked as well, so an NFC intent that started the activity is
        // kept; later NFC intents arrive through onNewIntent.
        handleNfcIntent(getIntent());
        mainWebView.loadUrl("file:///android_asset/index.html");
    }

    protected AppJavascriptInterface createJavascriptInterface() {
        return new AppJavascriptInterface(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent rather than the launch one.
        setIntent(intent);
        handleNfcIntent(intent);
    }

    private void handleNfcIntent(Intent intent) {
        // Keeps only actions in the android.nfc.action namespace; a null intent or a null action
        // is ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().startsWith("android.nfc.action.")) {
            NfcHelper.getInstance().setPendingIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // stopBluetooth can be overridden; the launcher activity's version also shuts down its
        // device manager here.
        stopBluetooth();
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    public void postToApp(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Runs the script once the page has reported that it is ready; until then it is kept under its tag.
     */
    public void runJavascript(final String url, String tag) {
        // Readiness comes from the interface object, not from pageLoaded, so scripts wait for the
        // page's own signal even after loading has finished.
        if (!javascriptInterface.getIsReady()) {
            synchronized (pendingScripts) {
                // Putting a script under an existing tag replaces it while keeping the tag's first
                // position in the LinkedHashMap. For example, first() then second() under "tag"
                // leaves only second().
                pendingScripts.put(tag, url);
            }
            return;
        }
        // WebView calls must happen on its UI thread. Posting the load lets runJavascript be
        // called from any thread.
        postToApp(() -> mainWebView.loadUrl(url));
    }

    public void runPendingTasks() {
        // The scripts are posted and the map cleared under the same lock, so no script can be
        // added between the two steps.
        synchronized (pendingScripts) {
            for (final String url : pendingScripts.values()) {
                postToApp(() -> mainWebView.loadUrl(url));
            }
            pendingScripts.clear();
        }
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public boolean isFullscreenMode() {
        // True only when the window's layout flags include FLAG_FULLSCREEN.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public void setCancelSslErrors(boolean cancel) {
        cancelSslErrors = cancel;
    }

    public void startBluetooth() {
        connectivityMonitor.start();
    }

    public void stopBluetooth() {
        connectivityMonitor.stop();
    }
}
