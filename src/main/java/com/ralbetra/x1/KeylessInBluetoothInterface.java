/*
 * Extends the base bridge with Bluetooth calls for the page. Most methods forward their arguments
 * to a KeylessInManager, which is fetched from the provider on every call rather than kept. If the
 * provider throws, getManager returns null, and the forwarding call then throws
 * NullPointerException on the bridge thread. The sendCommand overloads fill in defaults for the
 * arguments they lack. Bluetooth enabling, the on/off check and export sharing do not need the
 * manager.
 */
package com.ralbetra.x1;

import android.webkit.JavascriptInterface;

import app.ble.BackupExporter;
import app.ble.BleUtils;
import app.ble.KeylessInManager;
import app.device.ConnectivityMonitor;

import java.util.concurrent.Callable;

public class KeylessInBluetoothInterface extends AppJavascriptInterface {
    /**
     * Called on each bridge call, so the manager can change between calls.
     */
    private final Callable<KeylessInManager> managerProvider;
    private final BackupExporter fileSharer;
    private final KeylessInMainActivity mainActivity;

    KeylessInBluetoothInterface(KeylessInMainActivity activity, Callable<KeylessInManager> managerProvider, BackupExporter sharer) {
        super(activity);
        this.mainActivity = activity;
        this.managerProvider = managerProvider;
        this.fileSharer = sharer;
    }

    /**
     * Logs the stack trace and returns null when the provider throws. None of the callers check
     * for null.
     */
    private KeylessInManager getManager() {
        try {
            return managerProvider.call();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public void askUserForEnableBt() {
        ConnectivityMonitor.requestBluetoothEnable(mainActivity);
    }

    @JavascriptInterface
    public void checkAuthOnActiveConnection(String deviceAddress) {
        // Each forwarding method fails as a whole if getManager returned null.
        getManager().checkAuth(deviceAddress);
    }

    @JavascriptInterface
    public void connect(String deviceAddress) {
        getManager().connect(deviceAddress);
    }

    @JavascriptInterface
    public void disconnect(String deviceAddress) {
        getManager().disconnect(deviceAddress);
    }

    @JavascriptInterface
    public void downloadFile(String deviceAddress, int task, String path, String local) {
        getManager().downloadFile(deviceAddress, task, path, local);
    }

    @JavascriptInterface
    public void downloadLogFile(String deviceAddress, int task, String path, String local) {
        getManager().downloadLog(deviceAddress, task, path, local);
    }

    @JavascriptInterface
    public void getLocalFile(String path) {
        getManager().readLocalFile(path);
    }

    /**
     * Reads the adapter state through BleUtils, so it works even when no manager can be obtained.
     */
    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        return BleUtils.isBluetoothOn();
    }

    @JavascriptInterface
    public void readValue(String path) {
    }

    @JavascriptInterface
    public void registerWithDevice(int task, String deviceAddress, String data) {
        // The page's registration call is forwarded to exchangePin with the same task id, address
        // and data.
        getManager().exchangePin(task, deviceAddress, data);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, String command) {
        // Three-argument form: isCommand false, value empty, not encrypted.
        getManager().sendCommand(deviceAddress, task, false, command, "", false);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, String command, boolean encrypted) {
        // As the three-argument form, but the page chooses whether to encrypt.
        getManager().sendCommand(deviceAddress, task, false, command, "", encrypted);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, boolean isCommand, String command, String value) {
        // Lets the page send a command with a value, unencrypted.
        getManager().sendCommand(deviceAddress, task, isCommand, command, value, false);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, boolean isCommand, String command, String value, boolean encrypted) {
        // Full form, passed through unchanged.
        getManager().sendCommand(deviceAddress, task, isCommand, command, value, encrypted);
    }

    @JavascriptInterface
    public void setMasterKey(String deviceAddress, String masterkey, byte updateMode) {
        getManager().setMasterKey(deviceAddress, masterkey, updateMode);
    }

    @JavascriptInterface
    public void shareData(boolean keysExport, String data) {
        // Does not use the manager, so it works even when the provider fails.
        fileSharer.shareExport(mainActivity, keysExport, data);
    }

    @JavascriptInterface
    public void startScanning() {
        getManager().startScan();
    }

    @JavascriptInterface
    public void stopScanning() {
        getManager().stopScan();
    }

    @JavascriptInterface
    public void uploadFile(String deviceAddress, int task, boolean deleteOldData, String path, String target, String file) {
        // All six arguments are passed through in the same order.
        getManager().uploadFile(deviceAddress, task, deleteOldData, path, target, file);
    }

    @JavascriptInterface
    public void writeValue(String path, String data) {
    }
}
