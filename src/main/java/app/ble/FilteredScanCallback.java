/*
 * Narrows the base scan to one device address and makes each scan a one-shot search limited to
 * five seconds. The first matching advertisement after a start calls onDeviceFound once. If the
 * timeout task runs first, it stops the scan and calls onScanTimeout. The timeout runs on the
 * looper of the thread that built the object.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.os.Looper;

public class FilteredScanCallback extends BleScanCallback {
    String deviceAddress;
    boolean deviceFound = false;
    private final Handler handler;

    public FilteredScanCallback(String address, ScanEvents listener) {
        super(listener);
        deviceAddress = address;
        handler = new Handler(Looper.myLooper());
    }

    @Override
    public void onScanStarted() {
        // The delay is in milliseconds, so the timeout fires 5000 ms after the platform scan
        // starts.
        handler.postDelayed(scanTimeoutTask, 5000);
    }

    @Override
    protected void onScanPrepare() {
        resetDeviceFound();
    }

    @Override
    protected void onScanStopped() {
        handler.removeCallbacks(scanTimeoutTask);
    }

    @Override
    protected void handleScanRecord(byte[] bytes, ScanRecord record, BluetoothDevice device) {
        boolean connectable = (record.getAdvertiseFlags() & 2) == 2;
        String deviceAddress = device.getAddress();
        // Advertisements from any other address are dropped before the found flag is touched.
        if (!deviceAddress.equals(this.deviceAddress)) {
            return;
        }
        if (!deviceFound) {
            deviceFound = true;
            getListener().onDeviceFound(connectable);
        }
    }

    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
            getListener().onScanTimeout();
        }
    };

    public void resetDeviceFound() {
        deviceFound = false;
    }
}
