/*
 * Shared Robolectric fixture. Each test sets up the launcher activity, with RecordingWebView
 * shadowing the WebView so every loaded URL is recorded, and takes the interface object registered
 * under the page's JavaScript name. Helper methods then play the Bluetooth side. They build
 * advertisements and feed them to every registered scan callback, set up a GATT connection with
 * the expected service, characteristics and descriptor, and notify data. loaded() and
 * assertLoaded() drain the main looper before reading the recorded URLs.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.KeylessBleDevice;
import util.HexCodec;

/**
 * Starts the app as the host does and plays the page through the interface it was handed, and the
 * KeylessIn device through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
    /**
     * The single device address that the helpers connect to and answer from.
     */
    static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * Prefix of every script the tests expect to reach the page from the device side.
     */
    static final String API = "javascript:window.Gira.KeylessIn.NativeApi.";
    protected KeylessInMainActivity activity;
    protected KeylessInBluetoothInterface page;

    protected ActivityController<KeylessInMainActivity> controller;

    @Before
    public void startApp() {
        start(null);
    }

    /** Closes the app as the host does, which shuts down the KeylessIn library that all tests share. */
    @After
    public void closeApp() {
        // Running pause, stop and destroy reaches onDestroy, whose stopBluetooth shuts the manager
        // down before the next test starts.
        controller.pause().stop().destroy();
    }

    protected void start(Intent intent) {
        // setup() runs create, start and resume, so the page has been loaded and permissions
        // requested before the test body runs.
        controller = Robolectric.buildActivity(KeylessInMainActivity.class, intent).setup();
        activity = controller.get();
        // The cast holds because KeylessInMainActivity supplies this interface type.
        page = (KeylessInBluetoothInterface) shadowOf(activity.mainWebView).getJavascriptInterface("KeylessIn");
    }

    /** What the WebView was asked to load, after the main looper ran what was posted. */
    protected List<String> loaded() {
        // Posted loads run only when the main looper idles, so the looper is drained before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecordingWebView) Shadow.extract(activity.mainWebView)).urls;
    }

    protected void assertLoaded(String script) {
        // The failure message lists everything that was loaded, to show what arrived instead.
        assertTrue(script + " not in " + loaded(), loaded().contains(script));
    }

    protected BluetoothAdapter adapter() {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** An advertisement with the advertising flags and manufacturer 1412's data. */
    protected ScanResult advertisement(String address, String name, int flags) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The flags argument goes into the third byte; the other bytes are fixed, ending in the
        // two the scan test expects back as '0102'.
        byte[] record = {2, 0x01, (byte) flags, 5, (byte) 0xff, (byte) 0x84, 0x05, 0x01, 0x02};
        // Signal strength -40 and timestamp 0 are fixed for every advertisement.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -40, 0);
    }

    protected void advertise(ScanResult result) {
        // Iterates over a copy, so a callback that unregisters itself inside onScanResult does not
        // disturb the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    /** The page connects; the device is found and offers the given service. Returns the device's GATT. */
    protected BluetoothGatt connect(UUID service) {
        shadowOf(adapter()).setEnabled(true);
        page.connect(ADDRESS);
        // The page's connect waits for a matching advertisement, so one is sent for ADDRESS;
        // without it the attempt times out.
        advertise(advertisement(ADDRESS, "GIRA", 0x06));
        // Runs 300 ms of delayed main-looper work, after which the GATT connection has been
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first GATT object opened for the device is the app's connection.
        BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // The service is built around the given UUID, so passing another UUID produces a device
        // without the expected service.
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(KeylessBleDevice.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(KeylessBleDevice.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor on the notify characteristic is what a notification
        // subscription writes to.
        notify.addDescriptor(new BluetoothGattDescriptor(KeylessBleDevice.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(gattService);
        // Lets the app's request to enable notifications on this characteristic succeed in the
        // shadow.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reports the link as connected to the app's GATT callback; the tests then check how the
        // app reacts.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    protected BluetoothGatt connect() {
        BluetoothGatt gatt = connect(KeylessBleDevice.SERVICE_UUID);
        // Adds the requirement that the page was told onConnected for the address.
        assertLoaded(API + "onConnected(\"" + ADDRESS + "\")");
        return gatt;
    }

    /** The device notifies the hex data. */
    protected void answer(BluetoothGatt gatt, String hex) {
        BluetoothGattCharacteristic notify = gatt.getService(KeylessBleDevice.SERVICE_UUID)
                .getCharacteristic(KeylessBleDevice.NOTIFY_CHARACTERISTIC_UUID);
        // Turns hex text into raw bytes; for example, "c0ffee" becomes three bytes.
        notify.setValue(HexCodec.fromHex(hex));
        // Calls the app's GATT callback directly, as a device notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    protected String written(BluetoothGatt gatt) {
        // Lower-case hex of the last bytes the app wrote, so it can be compared with the hex
        // strings in the tests.
        return HexCodec.toHex(shadowOf(gatt).getLatestWrittenBytes());
    }
}
