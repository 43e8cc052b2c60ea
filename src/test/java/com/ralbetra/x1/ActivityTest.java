/*
 * Robolectric tests of the activity layer, driven from the page's side. They cover the start-up
 * page and permission request, holding scripts until readiness, forwarding Bluetooth and network
 * changes, stopping work on a biometric request, the SSL-error switch, the barcode round trip and
 * keyboard reports. loaded() runs posted work and returns every URL loaded so far, so the expected
 * lists always begin with the start-up page.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class ActivityTest extends AppTestBase {
    private static final String PAGE = "file:///android_asset/index.html";
    private static final String NETWORK_CHANGE = "javascript:window.Gira.NativeApi.onNetworkChange(";

    @Test
    public void appStartsWithBundledPage() {
        // The first load is the bundled page, ahead of any script.
        assertEquals(PAGE, loaded().get(0));
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertSame(activity.mainWebView, content.getChildAt(0));
        // This expects the S-and-later branch of the permission request to have run.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_CONNECT));
    }

    @Test
    public void scriptsWaitUntilThePageIsReady() {
        // Both calls use one tag before the page is ready, so the second replaces the first in the
        // queue.
        activity.runJavascript("javascript:first()", "tag");
        activity.runJavascript("javascript:second()", "tag");
        assertFalse(page.getIsReady());
        assertEquals(List.of(PAGE), loaded());
        // Reporting readiness flushes the queue: only second() is loaded, and first() never runs.
        page.appIsReady(true);
        assertTrue(page.getIsReady());
        assertEquals(List.of(PAGE, "javascript:second()"), loaded());
        // Once the page is ready, a script is loaded straight away instead of being queued.
        activity.runJavascript("javascript:third()", "tag");
        assertLoaded("javascript:third()");
    }

    private void bluetoothState(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void bluetoothAndNetworkChangesReachThePage() {
        page.hasBiometricAuth();
        bluetoothState(BluetoothAdapter.STATE_TURNING_ON);
        // STATE_TURNING_ON produces no call to the page; the list still holds only the start page.
        assertEquals(List.of(PAGE), loaded());
        bluetoothState(BluetoothAdapter.STATE_ON);
        // STATE_ON reaches the page as onNetworkChange(1, 1).
        assertLoaded(NETWORK_CHANGE + "1, 1)");

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(5);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, wifi);
        // Losing a Wi-Fi network is reported as type 2 with status 0.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onLost(network);
        assertLoaded(NETWORK_CHANGE + "2, 0)");
    }

    @Test
    public void requestBioAuthStopsWhatHasBiometricAuthStarted() {
        shadowOf(adapter()).setEnabled(true);
        page.hasBiometricAuth();
        page.startScanning();
        // A single registered scan callback shows that scanning started.
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());

        page.requestBioAuth();
        // requestBioAuth removes the scan callback, and the STATE_OFF broadcast below no longer
        // reaches the page.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertEquals(List.of(PAGE), loaded());
        // Scanning can be started again afterwards.
        page.startScanning();
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void setSdaActiveCancelsOrPassesSslErrors() {
        WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
        SslErrorHandler cancelled = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        // The text "true" makes the next SSL error be cancelled, and "false" below lets it
        // proceed.
        page.setSdaActive("true");
        client.onReceivedSslError(activity.mainWebView, cancelled, null);
        assertTrue(shadowOf(cancelled).wasCancelCalled());

        SslErrorHandler passed = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        page.setSdaActive("false");
        client.onReceivedSslError(activity.mainWebView, passed, null);
        assertTrue(shadowOf(passed).wasProceedCalled());
    }

    @Test
    public void readBarcodeHandsTheScannedTextToThePage() {
        page.appIsReady(true);
        page.readBarcode();
        // Runs the posted work now; the returned list is not checked.
        loaded();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // readBarcode started the scanner intent for a result.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan must not call the page.
        assertEquals(List.of(PAGE), loaded());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "KLI-42"));
        // The scanned text "KLI-42" arrives Base64-encoded.
        assertLoaded("javascript: window.Gira.NativeApi.onBarcodeScanned('S0xJLTQy')");
    }

    @Test
    public void keyboardShownAndHiddenReachThePage() {
        // Robolectric's WebView keeps no frame: give it the height of the whole visible window.
        ReflectionHelpers.setField(activity.mainWebView, "mBottom", 470);
        // Marks the page as loaded through the activity's own WebViewClient.
        shadowOf(activity.mainWebView).getWebViewClient().onPageFinished(activity.mainWebView, PAGE);
        // A 300dp window below the view's 470 bottom is reported as a shown keyboard, with the
        // value 36 the test expects.
        RuntimeEnvironment.setQualifiers("+h300dp");
        activity.mainWebView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertLoaded("javascript:window.Gira.AppLifecycleManager.keyboardIsShown(36)");
        // Making the height match the view again is reported as the keyboard hidden.
        RuntimeEnvironment.setQualifiers("+h470dp");
        activity.mainWebView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertLoaded("javascript:window.Gira.AppLifecycleManager.keyboardIsHidden()");
    }
}
