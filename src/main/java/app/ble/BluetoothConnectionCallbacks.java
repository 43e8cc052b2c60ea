/*
 * Abstract set of callbacks that a Bluetooth connection uses to report connect, disconnect, read
 * and write events by device address, to query a device's connection state, and to reach the
 * Android context and the page's script.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralbetra.x1.bluetooth.KeylessInBluetoothNativeCallback;

public abstract class BluetoothConnectionCallbacks {

    BluetoothConnectionCallbacks(KeylessInBluetoothNativeCallback nativeCallback) {
    }
    public abstract void onConnected(String device, int mtu);

    public abstract void onDisconnected(String device);

    public abstract void onCharacteristicRead(String device, String data);

    public abstract void onCharacteristicWrite(String device, String data);

    public abstract int getConnectionState(BluetoothDevice device);

    public abstract Context getContext();

    public abstract void sendToApp(String msg, String userdata);

}
