package com.ralbetra.x1;

import android.webkit.JavascriptInterface;

import app.ble.BackupExporter;
import app.ble.BleUtils;
import app.ble.KeylessInManager;
import app.device.ConnectivityMonitor;

import java.util.concurrent.Callable;

public class KeylessInBluetoothInterface extends AppJavascriptInterface {
    private final Callable<KeylessInManager> connectionProvider;
    private final BackupExporter fileSharer;
    private final KeylessInMainActivity mainActivity;

    KeylessInBluetoothInterface(KeylessInMainActivity activity, Callable<KeylessInManager> connect, BackupExporter sharer) {
        super(activity);
        this.mainActivity = activity;
        this.connectionProvider = connect;
        this.fileSharer = sharer;
    }

    private KeylessInManager getConnection() {
        try {
            return connectionProvider.call();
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
        getConnection().checkAuth(deviceAddress);
    }

    @JavascriptInterface
    public void connect(String deviceData) {
        getConnection().connect(deviceData);
    }

    @JavascriptInterface
    public void disconnect(String deviceData) {
        getConnection().disconnect(deviceData);
    }

    @JavascriptInterface
    public void downloadFile(String deviceAddress, int task, String path, String local) {
        getConnection().downloadFile(deviceAddress, task, path, local);
    }

    @JavascriptInterface
    public void downloadLogFile(String deviceAddress, int task, String path, String local) {
        getConnection().downloadLog(deviceAddress, task, path, local);
    }

    @JavascriptInterface
    public void getLocalFile(String path) {
        getConnection().readLocalFile(path);
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        return BleUtils.isBluetoothOn();
    }

    @JavascriptInterface
    public void readValue(String path) {
    }

    @JavascriptInterface
    public void registerWithDevice(int task, String deviceAddress, String data) {
        getConnection().exchangePin(task, deviceAddress, data);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, String command) {
        getConnection().sendCommand(deviceAddress, task, false, command, "", false);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, String command, boolean encrypted) {
        getConnection().sendCommand(deviceAddress, task, false, command, "", encrypted);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, boolean isCommand, String command, String value) {
        getConnection().sendCommand(deviceAddress, task, isCommand, command, value, false);
    }

    @JavascriptInterface
    public void sendCommand(String deviceAddress, int task, boolean isCommand, String command, String value, boolean encrypted) {
        getConnection().sendCommand(deviceAddress, task, isCommand, command, value, encrypted);
    }

    @JavascriptInterface
    public void setMasterKey(String deviceAddress, String masterkey, byte updateMode) {
        getConnection().setMasterKey(deviceAddress, masterkey, updateMode);
    }

    @JavascriptInterface
    public void shareData(boolean keysExport, String data) {
        fileSharer.shareExport(mainActivity, keysExport, data);
    }

    @JavascriptInterface
    public void startScanning() {
        getConnection().restoreTasks();
    }

    @JavascriptInterface
    public void stopScanning() {
        getConnection().cancelPendingTasks();
    }

    @JavascriptInterface
    public void uploadFile(String deviceAddress, int task, boolean deleteOldData, String path, String target, String file) {
        getConnection().uploadFile(deviceAddress, task, deleteOldData, path, target, file);
    }

    @JavascriptInterface
    public void writeValue(String path, String data) {
    }
}
