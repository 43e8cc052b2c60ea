/*
 * Lets the web page in the activity's WebView call into the app through methods marked
 * @JavascriptInterface. WebView runs these methods on a background thread, so UI work is handed to
 * the main thread through mainWebView.post or activity.postToApp. Slower calls are moved to new
 * threads. The page reports readiness through appIsReady, and a true value lets the activity run
 * the tasks it has queued. Date helpers return small JSON objects holding a locale-formatted date
 * and time. Secure storage is created on the first read or write.
 */
package com.ralbetra.x1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import gira.keylessIn.R;

import util.TokenUnregistrar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import storage.SecureStorage;
import keys.ApplicationKeys;
import app.device.NfcHelper;
import app.device.SdaValidator;

public class AppJavascriptInterface {
    /**
     * Replaced with a new Timer each time updates are enabled, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer timer = new Timer();
    private final BrowserActivity activity;
    private SecureStorage secureStorage;
    private final Object lock = new Object();
    /**
     * Guarded by lock, so a write in appIsReady and a read in getIsReady never overlap.
     */
    private boolean ready = false;

    AppJavascriptInterface(BrowserActivity activity) {
        this.activity = activity;
    }

    /**
     * Pre-Android N fallback: the country's display name, not a language tag.
     */
    private String getCountryName() {
        return getActivity().getResources().getConfiguration().locale.getDisplayCountry();
    }

    /**
     * Turns text in "yyyy-MM-dd HH:mm:ss" form into the device's own date and time formats. If
     * parsing fails, both fields stay empty and the result is still JSON text, {"date":"",
     * "time":""}.
     */
    private String formatDateTime(String dateTime) {
        String date = "";
        String time = "";
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and bridge
        // calls can run on different threads.
        SimpleDateFormat formatLocalDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date parsedDate = formatLocalDateTime.parse(dateTime);

            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

            date = dateFormat.format(parsedDate);
            time = timeFormat.format(parsedDate);
        } catch (ParseException ignored) {}

        return String.format("{\"date\":\"%s\", \"time\":\"%s\"}", date, time);
    }

    /**
     * Same JSON shape as formatDateTime, but for an already parsed Date. The timer uses it.
     */
    private String formatDate(Date date) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
        return String.format("{\"date\":\"%s\", \"time\":\"%s\"}", dateFormat.format(date), timeFormat.format(date));
    }

    private void unregisterToken(String token, String data) {
        TokenUnregistrar.unregister(getActivity().mainWebView, token, data);
    }

    @JavascriptInterface
    public void appIsReady(boolean ready) {
        synchronized (lock) {
            this.ready = ready;
            if (this.ready) {
                // Runs only when the flag becomes true. A false value just clears the flag and
                // leaves queued tasks waiting.
                activity.runPendingTasks();
            }
        }
    }

    @JavascriptInterface
    public void checkNfcIsAvailable() {
        NfcHelper.getInstance().checkNfcAvailability(activity);
    }

    @JavascriptInterface
    public boolean checkNfcIsOn() {
        return NfcHelper.getInstance().isNfcEnabled(activity);
    }

    @JavascriptInterface
    public void closeApp() {
        activity.finish();
        System.exit(0);
    }

    protected BrowserActivity getActivity() {
        return activity;
    }

    @JavascriptInterface
    public void enableDeviceDateTime(boolean enable) {
        if (!enable) {
            // Cancelling an already cancelled timer does nothing, so disabling twice is harmless.
            timer.cancel();
        } else {
            // A cancelled timer takes no task, and an earlier one's updates are not doubled.
            timer.cancel();
            timer = new Timer();
            // The first push comes after 1 s, then one every 10 s. Fixed-rate scheduling runs late
            // executions back to back to catch up.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Formatted on the timer thread. The resulting object literal is pasted
                    // straight into the JavaScript call as its argument.
                    String dateTime = formatDate(new Date());
                    activity.postToApp(new Runnable() {
                        @Override
                        public void run() {
                            activity.mainWebView.loadUrl("javascript: window.Gira.deviceDateTime.setDateTime(" + dateTime + ")");
                        }
                    });
                }

            }, 1000, 10000);
        }
    }

    @JavascriptInterface
    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getCurrentDate() {
        return Calendar.getInstance().getTime().toString();
    }

    @JavascriptInterface
    public String getFormattedDateTime(String dateTime) {
        return formatDateTime(dateTime);
    }

    /**
     * Not annotated, so only Java code can call it, not the page.
     */
    public boolean getIsReady() {
        synchronized (lock) {
            return ready;
        }
    }

    @JavascriptInterface
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getLocale() {
        // From API 24 this returns a BCP 47 tag such as "de-DE". Below that it returns a country
        // name, so the page must accept both forms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Locale.getDefault().toLanguageTag();
        }
        return getCountryName();
    }

    @JavascriptInterface
    public String getSecureString(String key) {
        // Created on first use and then shared with saveSecureString, whichever runs first.
        if (secureStorage == null) {
            secureStorage = new SecureStorage(activity);
        }
        return secureStorage.read(key);
    }

    @JavascriptInterface
    public void handleNfcRead() {
        NfcHelper.getInstance().handleNfcIntent(activity);
    }

    @JavascriptInterface
    public void handleNfcWrite() {
        NfcHelper.getInstance().writePendingTag(activity);
    }

    @JavascriptInterface
    public void hasBiometricAuth() {
        activity.startBluetooth();
    }

    @JavascriptInterface
    public void hideKeyboard() {
        // Only a focused view gives a window token to hide the keyboard from. With no focus the
        // call does nothing.
        if (activity.getCurrentFocus() != null) {
            // requireNonNull throws if the system returns no input method service.
            InputMethodManager inputManager = (InputMethodManager) Objects.requireNonNull(activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @JavascriptInterface
    public boolean isDebug() {
        return activity.isFullscreenMode();
    }

    @JavascriptInterface
    public boolean isDeviceTablet() {
        // Treats a device as a tablet when the portrait_only resource is false for the current
        // configuration.
        return !getActivity().getResources().getBoolean(R.bool.portrait_only);
    }

    @JavascriptInterface
    public void readBarcode() {
        // Posted to the UI thread. The cast needs the activity to be a BrowserWithBarcodeActivity,
        // and if it is not, the ClassCastException is thrown there.
        activity.mainWebView.post(new Runnable() {
            @Override
            public void run() {
                ((BrowserWithBarcodeActivity) activity).startScanner();
            }
        });
    }

    @JavascriptInterface
    public void reloadWebView() {
        // The catch covers only failures while posting. An error during the reload itself happens
        // later on the UI thread.
        try {
            activity.mainWebView.post(new Runnable() {
                @Override
                public void run() {
                    activity.mainWebView.reload();
                }
            });
        } catch (Exception e) {
            Log.e("AppJavascriptInterface", "Error", e);
        }
    }

    @JavascriptInterface
    public void requestBioAuth() {
        activity.stopBluetooth();
    }

    @JavascriptInterface
    public boolean saveSecureString(String key, String value) {
        if (secureStorage == null) {
            secureStorage = new SecureStorage(activity);
        }
        return secureStorage.write(key, value);
    }

    @JavascriptInterface
    public void setApplicationKey(String key, String value) {
        ApplicationKeys.store(key, value);
    }

    @JavascriptInterface
    public void setSdaActive(String value) {
        activity.setCancelSslErrors(Boolean.parseBoolean(value));
    }

    @JavascriptInterface
    public void showImprint(String imprintUri) {
        // Hands the URI to any app that can view it. If none can, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imprintUri));
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void showNfcSetting() {
        NfcHelper.getInstance().openNfcSettings(activity);
    }

    @JavascriptInterface
    public void startWriteNfcTag(String value) {
        // Only stores the URL. The tag is written later through handleNfcWrite.
        NfcHelper.getInstance().setPendingUrl(value);
    }

    @JavascriptInterface
    public void unregisterDeviceToken(final String token, final String data) {
        // A separate thread lets the bridge call return at once while unregistering runs.
        new Thread(() -> unregisterToken(token, data)).start();
    }

    @JavascriptInterface
    public void validateAKey(String akey, String data) {
        // Validation runs on its own thread, and SdaValidator receives the WebView, so the bridge
        // call returns without waiting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SdaValidator.validateAkey(getActivity().mainWebView, akey, data);
            }
        }).start();
    }
}
