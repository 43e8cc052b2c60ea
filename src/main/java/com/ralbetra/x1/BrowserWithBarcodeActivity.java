/*
 * Starts an external barcode-scanner activity and, on a successful result, passes the scanned text
 * to the page's onBarcodeScanned under the "barcode" tag.
 */
package com.ralbetra.x1;

import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Scans barcodes through a scanner app; the scanned text reaches the page Base64-encoded.
 */
public class BrowserWithBarcodeActivity extends BrowserActivity {
    private static final int SCAN_REQUEST = 3;

    public void startScanner() {
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null) {
            // String.valueOf turns a missing SCAN_RESULT into the text "null". Base64 keeps quotes
            // in the text from breaking the single-quoted script argument; for example, "KLI-42"
            // becomes 'S0xJLTQy'.
            byte[] text = String.valueOf(data.getStringExtra("SCAN_RESULT")).getBytes(StandardCharsets.UTF_8);
            String base64 = Base64.encodeToString(text, Base64.NO_WRAP);
            runJavascript("javascript: window.Gira.NativeApi.onBarcodeScanned('" + base64 + "')", "barcode");
        }
    }
}
