/*
 * Bridges NFC tag reading and writing to the page in a BrowserActivity through javascript: URLs,
 * using a single instance that is created lazily. checkNfcAvailability has to run first, because
 * it sets the adapter that isNfcEnabled reads. The activity stores an incoming NFC intent with
 * setPendingIntent. handleNfcIntent then sends the first record's URI to the page in Base64, or
 * writePendingTag writes the URL saved by setPendingUrl onto the tag. Both of those methods clear
 * the pending intent, so each intent is used at most once.
 */
package app.device;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;

import com.ralbetra.x1.BrowserActivity;

import java.nio.charset.StandardCharsets;

public class NfcHelper {
    /**
     * Created on first getInstance and then shared by all callers.
     */
    private static NfcHelper instance;

    /**
     * Cleared at the end of handleNfcIntent and writePendingTag, whether or not they used it.
     */
    private Intent pendingIntent = null;
    /**
     * Kept across intents until writePendingTag actually attempts a write.
     */
    private String pendingUrl;
    /**
     * Null until checkNfcAvailability runs, and stays null on devices with no NFC adapter.
     */
    private NfcAdapter adapter;

    protected NfcHelper() {
    }

    public static NfcHelper getInstance() {
        if (instance == null) {
            instance = new NfcHelper();
        }

        return instance;
    }

    /**
     * Returns false both when the device has no adapter and when checkNfcAvailability has not run
     * yet.
     */
    public boolean isNfcEnabled(final BrowserActivity activity) {
        if (adapter != null) {
            return adapter.isEnabled();
        } else {
            return false;
        }
    }

    public void checkNfcAvailability(final BrowserActivity activity) {
        adapter = NfcAdapter.getDefaultAdapter(activity);
        // The page receives the text 'true' or 'false' as a quoted string, not a JavaScript
        // boolean.
        String url = "javascript: window.Gira.NativeApi.onNfcIsAvailableCallback('" + (adapter != null) + "')";
        activity.runJavascript(url, "nfcUrl");
    }

    /**
     * Builds a message with one URI record; writeTag stores it on the tag.
     */
    public NdefMessage createUriMessage(String content) {
        NdefRecord record = NdefRecord.createUri(content);
        return new NdefMessage(record);
    }

    public void handleNfcIntent(final BrowserActivity activity) {
        if (pendingIntent != null) {
            // Process the pendingIntent and extract the needed value.
            Parcelable[] messages = pendingIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first message and its first record are read; any other messages or records
            // are ignored.
            if (messages != null && messages.length > 0) {
                NdefMessage message = (NdefMessage) messages[0];
                NdefRecord[] records = message.getRecords();
                NdefRecord record = records[0];
                // A first record that is no URI, such as text, gives the page nothing.
                Uri uri = record.toUri();
                if (uri != null) {
                    // Holds the full URI text of the record.
                    String ssid = uri.toString();
                    byte[] ssidByte = ssid.getBytes(StandardCharsets.UTF_8);
                    // Base64 without line breaks keeps quotes, backslashes and newlines out of the
                    // single-quoted JavaScript argument.
                    String ssidBase64 = Base64.encodeToString(ssidByte, Base64.NO_WRAP);

                    String url = "javascript: window.Gira.NativeApi.onExecuteNfcCallback('" + ssidBase64 + "')";
                    activity.runJavascript(url, "nfcUrl");
                }
            }
        }

        // Cleared even when nothing was found, so a later call cannot process the same intent
        // again.
        pendingIntent = null;
    }

    public void writePendingTag(final BrowserActivity activity) {
        // Needs both values: if a tag arrives before any URL is set, the intent is dropped and
        // nothing is written.
        if (pendingIntent != null && pendingUrl != null) {
            // Process the pendingIntent and write the tag.
            Tag tag = pendingIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            NdefMessage message = createUriMessage(pendingUrl);
            writeTag(activity, tag, message);
            // Cleared after the attempt whatever writeTag returned, so a retry after a failure
            // needs a new setPendingUrl.
            pendingUrl = null;
        }
        pendingIntent = null;
    }

    public void openNfcSettings(final BrowserActivity activity) {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        activity.startActivity(intent);
    }


    public void setPendingUrl(final String url) {
        pendingUrl = url;
    }

    public void setPendingIntent(final Intent intent) {
        pendingIntent = intent;
    }

    /**
     * Returns true only after a successful write or format. A null tag, or a tag with neither
     * technology, returns false with no page callback. An exception also returns false but
     * triggers the failure callback; a connected tag is closed either way.
     */
    public boolean writeTag(final BrowserActivity activity, final Tag tag, final NdefMessage message) {
        if (tag != null) {
            try {
                Ndef ndef = Ndef.get(tag);
                if (ndef != null) {
                    ndef.connect();
                    try {
                        ndef.writeNdefMessage(message);
                    } finally {
                        ndef.close();
                    }
                    // Reaches the WebView through postToApp instead of calling it directly from
                    // this method.
                    activity.postToApp(new Runnable() {
                        @Override
                        public void run() {
                            activity.mainWebView.loadUrl("javascript:window.Gira.NativeApi.onNFCWrittenCallback()");
                        }
                    });

                    return true;
                }
                // Tag is not NDEF yet: format it with the message
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    format.connect();
                    try {
                        format.format(message);
                    } finally {
                        format.close();
                    }
                    activity.postToApp(new Runnable() {
                        @Override
                        public void run() {
                            activity.mainWebView.loadUrl("javascript:window.Gira.NativeApi.onNFCWrittenCallback()");
                        }
                    });

                    return true;
                }
            } catch (Exception e) {
                activity.postToApp(new Runnable() {
                    @Override
                    public void run() {
                        activity.mainWebView.loadUrl("javascript:window.Gira.NativeApi.onNFCWrittenFailureCallback()");
                    }
                });
                e.printStackTrace();
            }
        }

        return false;
    }
}
