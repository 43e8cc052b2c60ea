/*
 * Static helpers that fetch the Bluetooth adapter through the application context and hand out the
 * adapter, its LE scanner or a remote device only while the adapter is enabled. When the adapter
 * is missing or disabled, each method gives null or false.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import com.ralbetra.x1.ApplicationLoader;

public class BleUtils {
    public static BluetoothLeScanner getLeScanner() {
        final BluetoothAdapter adapter = getEnabledAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    public static boolean isBluetoothOn() {
        final BluetoothAdapter adapter = getEnabledAdapter();
        return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    public static BluetoothAdapter getEnabledAdapter() {
        final BluetoothManager manager = (BluetoothManager) ApplicationLoader.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        return (adapter != null && adapter.isEnabled()) ? adapter : null;
    }

    public static BluetoothDevice getRemoteDevice(String deviceAddress) {
        BluetoothAdapter bluetoothAdapter = getEnabledAdapter();
        // The platform's getRemoteDevice throws IllegalArgumentException for a malformed address.
        return bluetoothAdapter != null ? bluetoothAdapter.getRemoteDevice(deviceAddress) : null;
    }
}
