/*
 * Adapts the platform GATT callback to GattEvents, turning characteristic values into hex strings
 * and keeping the last connection state for log lines. On connect it requests a larger MTU, and
 * the MTU result starts service discovery. When each step succeeds, the listener therefore sees
 * connected, then MTU changed, then services discovered. On disconnect the handle is closed before
 * the listener is told.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import util.HexCodec;

public class GattEventDispatcher extends BluetoothGattCallback {
    private static final String TAG = GattEventDispatcher.class.getSimpleName();
    private final int MAX_MTU = 256;
    private final GattEvents listener;
    /**
     * Stays -1 until the first state change and is used only in log output.
     */
    private int connectionState = -1;


    public GattEventDispatcher(GattEvents eventsListener) {
        super();
        listener = eventsListener;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String data = HexCodec.toHex(characteristic.getValue());
        Log.d(TAG, "write returned  - connection state: "
                + connectionState
                + status
                + ". Data is "
                + data);
        listener.onCharacteristicRead(data, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String data = HexCodec.toHex(characteristic.getValue());
        Log.d(TAG, "write returned " +
                status
                + " - connection state: "
                + connectionState
                + ". Data is "
                + data);
        listener.onCharacteristicWritten(data, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String data = HexCodec.toHex(characteristic.getValue());
        Log.d(TAG, "characteristic changed " + data);
        listener.onCharacteristicChanged(data);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "connection state changed to " + newState + " with status:" + status);
        connectionState = newState;
        // Any other state value only updates connectionState.
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                // Listeners must not use this handle after onGattDisconnected, since it is already
                // closed.
                gatt.close();
                listener.onGattDisconnected(status);
                break;

            case BluetoothProfile.STATE_CONNECTED:
                // The peer may grant less than 256; the granted value arrives in onMtuChanged.
                gatt.requestMtu(MAX_MTU);
                listener.onGattConnected(status);
                break;

            case BluetoothProfile.STATE_CONNECTING:
                listener.onGattConnecting(status);
                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                listener.onGattDisconnecting(status);
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "info: onDescriptorWrite - with status: " + status + " - connection state: " +  connectionState);
        listener.onDescriptorWritten(descriptor.getUuid(), status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Log.d(TAG, "mtu changed");
        // Caps the value at 240. For example, a granted 256 becomes 240 and 185 stays 185. The
        // uncapped value goes in the first argument.
        int negotiatedMtu = Math.min(mtu, 240);
        listener.onMtuChanged(mtu, negotiatedMtu, status);
        // Discovery starts only after the MTU exchange, whatever its status, so the two do not
        // overlap.
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "info: onServicesDiscovered -with status:"  + status + " - connection state: " + connectionState);
        listener.onServicesDiscovered(status);
    }
}
