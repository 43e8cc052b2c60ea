/*
 * Manages one peripheral by address. It combines a filtered scan with a GATT session and reports
 * progress to a host callback object and, as JavaScript calls, to the hosted page. The usual path
 * is startScan, onDeviceFound, connect, a connect task delayed by 300 ms, then the dispatcher's
 * connected, MTU and discovery events. enableNotifications then writes the configuration
 * descriptor, and a successful write of it is what reports the device as connected. Reads, writes
 * and notifications carry hex strings, and scheduleDisconnect also cancels a pending connect.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import util.HexCodec;

public class KeylessBleDevice implements GattEvents, ScanEvents  {
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("9769C769-F77A-43AE-8C35-09F0C5245308");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("97696341-F77A-43AE-8C35-09F0C5245308");
    public static final UUID SERVICE_UUID = UUID.fromString("9769F147-F77A-43AE-8C35-09F0C5245308");
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final String TAG = KeylessBleDevice.class.getSimpleName();
    private final String deviceAddress;
    BluetoothConnectionCallbacks deviceHost;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private final GattEventDispatcher gattCallback;
    private final Handler handler;
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * 23 is the default ATT MTU. It holds until onMtuChanged stores the capped value, which
     * notifyConnected then hands to the host.
     */
    private int mtu = 23;
    private final FilteredScanCallback scanner;

    KeylessBleDevice(String address, BluetoothConnectionCallbacks host) {
        deviceAddress = address;
        deviceHost = host;
        gattCallback = new GattEventDispatcher(this);
        // Connect and disconnect tasks run on the looper of the constructing thread.
        handler = new Handler(Looper.myLooper());
        scanner = new FilteredScanCallback(deviceAddress, this);
    }

    public void notifyConnected() {
        // The quotes make the address a JavaScript string literal inside the call.
        String address = "\"" + this.deviceAddress + "\"";
        deviceHost.onConnected(deviceAddress, mtu);
        deviceHost.sendToApp("javascript:window.Gira.KeylessIn.NativeApi.onConnected("
                + address + ")", "");
    }

    public void notifyDisconnected(String errorMessage) {
        String address = "\"" + deviceAddress + "\"";
        String errorText = "\"" + errorMessage + "\"";
        deviceHost.onDisconnected(deviceAddress);
        deviceHost.sendToApp("javascript:window.Gira.KeylessIn.NativeApi.onDisconnected("
                + address + ", " + errorText + ")", "");
    }

    /**
     * Reports only whether the read request was queued. The value arrives later through
     * onCharacteristicRead. A NullPointerException from the call is caught and reported as false.
     */
    public void readValue() {
        boolean result = false;
        if (gatt != null) {
            try {
                result = gatt.readCharacteristic(notifyCharacteristic);
            } catch (NullPointerException exception) {
                Log.d(TAG, "info: Gatt threw NullPointer");
            }
        }
        String address = "\"" + this.deviceAddress + "\", ";
        deviceHost.sendToApp("javascript:window.Gira.KeylessIn.NativeApi.onValueReadSent("
                + address + result  + ")", "");
    }

    /**
     * data is hex, decoded by HexCodec. False is sent when there is no session or characteristic
     * yet, for example before discovery. True only means the platform accepted the request; the
     * outcome arrives in onCharacteristicWritten.
     */
    public void writeValue(String data) {
        boolean result = false;
        if (gatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(HexCodec.fromHex(data));
            result = gatt.writeCharacteristic(writeCharacteristic);
            Log.d(TAG, "write send returned " + result + ". Data is " + data);
        }
        String dataResult = result ? "true" : "false";
        String address = "\"" + deviceAddress + "\", ";
        String dataValue = "\"" + data + "\", ";
        deviceHost.sendToApp("javascript:window.Gira.KeylessIn.NativeApi.onValueWriteSent("
                + address + dataValue + dataResult + ")", "");
    }

    private void disconnectOnError(int status) {
        // Any status but GATT_SUCCESS tears the connection down.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnectGatt("app ini`tiated disconnect. Reason is invalid GATT state: " + status);
        }
    }

    /**
     * status is not used, so reads and notifications reach the host the same way.
     */
    private void forwardNotification(String data, int status) {
        deviceHost.onCharacteristicRead(deviceAddress, data);
    }

    /**
     * setCharacteristicNotification only enables local delivery. The descriptor write asks the
     * peripheral to send, and its callback completes the connection in onDescriptorWritten.
     */
    private void enableNotifications() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            notifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
            boolean success = gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            if (!success) {
                Log.d(TAG, "setting characteristic notification failed");
            }
        }
    }

    /**
     * If a handle exists and the host still reports the device connected, discovery is rerun on
     * that handle. Otherwise the old handle is closed and the characteristics are cleared so stale
     * ones are not used, and a fresh connection is tried after 300 ms. Removing connectRunnable
     * first leaves at most one pending attempt.
     */
    private void connectGatt() {
        handler.removeCallbacks(connectRunnable);
        device = BleUtils.getRemoteDevice(deviceAddress);
        if (device == null) {
            return;
        }
        int connectionState = deviceHost.getConnectionState(device);
        if (gatt != null && connectionState == BluetoothGatt.STATE_CONNECTED) {
            gatt.discoverServices();
        } else {
            if (gatt != null) {
                gatt.close();
                writeCharacteristic = null;
                notifyCharacteristic = null;
                gatt = null;
            }
            handler.postDelayed(connectRunnable, 300);
        }
    }

    public void connect() {
        connectGatt();
    }

    public void startScan() {
        scanner.startScan();
    }

    public void stopScan() {
        scanner.stopScan();
    }

    /**
     * Repeated calls restart the 300 ms delay, so only one disconnect runs.
     */
    public void scheduleDisconnect() {
        scanner.stopScan();
        handler.removeCallbacks(connectRunnable);
        handler.removeCallbacks(disconnectRunnable);
        handler.postDelayed(disconnectRunnable, 300);
    }

    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            device = BleUtils.getRemoteDevice(deviceAddress);
            if (device == null) {
                return;
            }
            // autoConnect false asks for a direct connection. The handle is stored right away,
            // before any state callback arrives.
            gatt = device.connectGatt(deviceHost.getContext(), false, gattCallback);
        }
    };

    private void disconnectGatt(String reason) {
        // A disconnect is reported only when a handle exists; the closed handle is dropped.
        BluetoothGatt closing = gatt;
        if (closing != null) {
            gatt = null;
            closing.disconnect();
            closing.close();
            notifyDisconnected(reason);
        }
    }

    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnectGatt("app initiated disconnect");
        }
    };

    /**
     * Closes the handle without calling disconnect and without telling the host or the page.
     */
    public void release() {
        scanner.stopScan();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public void onGattConnecting(int status) {
        Log.d(TAG, "notify gatt connecting. " + deviceAddress);
        connectionState = BluetoothGatt.STATE_CONNECTING;
    }

    @Override
    public void onGattConnected(int status) {
        Log.d(TAG, "notify gatt connected." + status);
        connectionState = BluetoothGatt.STATE_CONNECTED;
    }

    @Override
    public void onGattDisconnecting(int status) {
        Log.d(TAG, "notify gatt disconnecting. " + deviceAddress);
        connectionState = BluetoothGatt.STATE_DISCONNECTING;
    }

    @Override
    public void onGattDisconnected(int status) {
        Log.d(TAG, "notify gatt disconnect. " + deviceAddress);
        connectionState = BluetoothGatt.STATE_DISCONNECTED;
        // The dispatcher has closed the handle. Every disconnect event from the stack is reported
        // to the host and the page.
        gatt = null;
        notifyDisconnected("Device is not disconnected.");
    }

    @Override
    public void onServicesDiscovered(int status) {
        // enableNotifications throws NullPointerException when the expected service or
        // characteristics are absent; the connection is then closed and reported as a disconnect.
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableNotifications();
            }
            disconnectOnError(status);
            Log.d(TAG, "info: onServicesDiscovered-with status:" + status);
        } catch (NullPointerException exception) {
            Log.d(TAG, "info: Gatt threw NullPointer");
            disconnectGatt("Gatt threw NullPointer");
        }
    }

    @Override
    public void onDescriptorWritten(UUID characteristicUuid, int status) {
        if (characteristicUuid.equals(CLIENT_CONFIG_UUID) && status == BluetoothGatt.GATT_SUCCESS) {
            notifyConnected();
        }
        disconnectOnError(status);
    }

    @Override
    public void onCharacteristicRead(String data, int status) {
        forwardNotification(data, status);
    }

    @Override
    public void onCharacteristicWritten(String data, int status) {
        // The written value goes back to the host whatever the status.
        deviceHost.onCharacteristicWrite(deviceAddress, data);
    }

    @Override
    public void onCharacteristicChanged(String data) {
        forwardNotification(data, BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onMtuChanged(int requested, int negotiated, int status) {
        Log.d(TAG, "notify gatt mtu changed. " + requested + ", " + negotiated + ", " + status);
        // This is the capped value; for example, a granted 256 is stored as 240.
        mtu = negotiated;
    }

    /**
     * The filtered scanner's handleScanRecord never calls this.
     */
    @Override
    public void onScanResult(byte[] bytes, String deviceName, String deviceAddress, boolean bleConnectable) {

    }

    @Override
    public void onDeviceFound(boolean bleConnectable) {
        // Stopping the scan also cancels the scan timeout, so onScanTimeout cannot follow.
        scanner.stopScan();
        Log.d(TAG, "onDeviceFound: KeylessIn Device " + deviceAddress);
        if (bleConnectable) {
            connect();
        } else {
            notifyDisconnected("Device is not Connectible!!!");
        }
    }

    @Override
    public void onScanTimeout() {
        // The timeout task has already stopped the scan before this runs.
        notifyDisconnected("Scan Timeout!");
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Clears the scan state so startScan can run again; neither the host nor the page is told.
        scanner.stopScan();
    }
}
