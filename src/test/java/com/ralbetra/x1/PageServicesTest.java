package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class PageServicesTest extends AppTestBase {
    private static final String NATIVE = "javascript: window.Gira.NativeApi.";

    @Test
    public void secureStringsAreKept() {
        assertTrue(page.saveSecureString("pin", "1234"));
        assertEquals("1234", page.getSecureString("pin"));
        assertNull(page.getSecureString("never-saved"));
    }

    @Test
    public void setApplicationKeyKeepsTheKey() {
        page.setApplicationKey("akey", "k-1");
        assertEquals("k-1", activity.getSharedPreferences("application_keys", Context.MODE_PRIVATE).getString("akey", null));
    }

    private void awaitLoaded(String prefix) throws InterruptedException {
        for (int i = 0; i < 500 && loaded().stream().noneMatch(url -> url.startsWith(prefix)); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void validateAKeyHandsTheServersAnswerToThePage() throws Exception {
        try (HttpsStandIn server = new HttpsStandIn("{\"valid\":true}")) {
            page.validateAKey("{\"akey\":\"k-1\"}", server.domain());
            assertEquals("/api/sda-client/validate_akey {\"akey\":\"k-1\"}", server.requests.poll(10, TimeUnit.SECONDS));
            awaitLoaded("javascript:window.Gira.OS.receiveSdaValidation(");
            assertLoaded("javascript:window.Gira.OS.receiveSdaValidation(JSON.parse("
                    + "'\\u007b\\u0022valid\\u0022\\u003atrue\\u007d\\u000d'))");
        }
    }

    @Test
    public void unregisterDeviceTokenPostsTheToken() throws Exception {
        try (HttpsStandIn server = new HttpsStandIn("")) {
            page.unregisterDeviceToken("token-\"1", server.domain());
            assertEquals("/api/device-token/unregister {\"token\":\"token-\\\"1\"}", server.requests.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void nfcAvailabilityAndState() {
        page.appIsReady(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        page.checkNfcIsAvailable();
        assertLoaded(NATIVE + "onNfcIsAvailableCallback('true')");
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        assertTrue(page.checkNfcIsOn());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        page.checkNfcIsAvailable();
        assertLoaded(NATIVE + "onNfcIsAvailableCallback('false')");
        assertFalse(page.checkNfcIsOn());
    }

    @Test
    public void handleNfcReadHandsTheUriOfTheStartingIntent() {
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://gira.de/door?id=1"));
        start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));
        page.appIsReady(true);
        page.handleNfcRead();
        String base64 = Base64.encodeToString("https://gira.de/door?id=1".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertLoaded(NATIVE + "onExecuteNfcCallback('" + base64 + "')");

        // A tag whose first record is text, not a URI, gives the page nothing.
        NdefMessage text = new NdefMessage(NdefRecord.createTextRecord("en", "door 1"));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{text}));
        int before = loaded().size();
        page.handleNfcRead();
        assertEquals(before, loaded().size());
    }

    @Test
    public void handleNfcWriteReportsATagThatCannotBeWritten() {
        page.startWriteNfcTag("https://gira.de/door");
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{6 /* NDEF */}, new Bundle[]{new Bundle()}, 0);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        page.handleNfcWrite();
        assertLoaded("javascript:window.Gira.NativeApi.onNFCWrittenFailureCallback()");
    }

    @Test
    public void showNfcSettingAndShowImprintStartTheirScreens() {
        page.showNfcSetting();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        page.showImprint("https://gira.de/imprint");
        Intent imprint = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, imprint.getAction());
        assertEquals(Uri.parse("https://gira.de/imprint"), imprint.getData());
    }

    @Test
    public void enableDeviceDateTimeSendsTheDateTime() throws Exception {
        page.enableDeviceDateTime(true);
        awaitLoaded("javascript: window.Gira.deviceDateTime.setDateTime(");
        page.enableDeviceDateTime(false);
        assertTrue(loaded().get(1).matches("javascript: window\\.Gira\\.deviceDateTime\\.setDateTime\\(\\{\"date\":\"[^\"]+\", \"time\":\"[^\"]+\"}\\)"));

        // Enabled again, and twice: the updates start again, once.
        loaded().clear();
        page.enableDeviceDateTime(true);
        page.enableDeviceDateTime(true);
        awaitLoaded("javascript: window.Gira.deviceDateTime.setDateTime(");
        Thread.sleep(300);
        assertEquals(1, loaded().size());
        page.enableDeviceDateTime(false);
    }

    @Test
    public void formattedAndCurrentDate() {
        assertTrue(page.getFormattedDateTime("2026-12-16 13:45:00").matches("\\{\"date\":\"12/16/26\", \"time\":\"1:45\\WPM\"}"));
        assertEquals("{\"date\":\"\", \"time\":\"\"}", page.getFormattedDateTime("16.12.2026"));
        assertTrue(page.getCurrentDate().contains(":"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceFactsOfAPhone() {
        assertEquals("de", page.getLanguage());
        assertEquals("de-DE", page.getLocale());
        assertEquals(35, page.getApiLevel());
        assertFalse(page.isDeviceTablet());
        assertFalse(page.isDebug());
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(page.isDebug());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void isDeviceTabletOnATablet() {
        assertTrue(page.isDeviceTablet());
    }

    @Test
    public void hideKeyboardAndReloadWebView() {
        shadowOf(activity).setCurrentFocus(activity.mainWebView);
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        input.showSoftInput(activity.mainWebView, 0);
        page.hideKeyboard();
        assertFalse(shadowOf(input).isSoftInputVisible());

        page.reloadWebView();
        loaded();
        assertEquals(1, shadowOf(activity.mainWebView).getReloadInvocations());
    }
}
