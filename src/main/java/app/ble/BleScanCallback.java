/*
 * Runs an unfiltered low-latency Bluetooth LE scan and passes on only advertisements that carry
 * manufacturer data for one fixed identifier. onScanResult extracts that data and hands it to
 * handleScanRecord, which subclasses override. The base version forwards only connectable devices
 * with one exact advertised name. The scanning flag makes repeated startScan or stopScan calls do
 * nothing, and the prepare, started and stopped hooks run around the platform calls.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleScanCallback extends ScanCallback {
    private static final String TAG = BleScanCallback.class.getSimpleName();
    private final ScanEvents listener;
    /**
     * Stays false when no scanner was available, so a later startScan can try again.
     */
    private Boolean scanning = false;

    protected ScanEvents getListener() { return listener; }

    protected void onScanStarted() {
    }

    protected void onScanPrepare() {
    }

    protected void onScanStopped() {
    }

    protected void handleScanRecord(byte[] bytes, ScanRecord record, BluetoothDevice device) {
        // advertising flag bit 1 (LE general discoverable)
        boolean connectable = (record.getAdvertiseFlags() & 2) == 2;
        String deviceName = device.getName();
        String deviceAddress = device.getAddress();
        Log.d(TAG, "onScanResult: " + deviceName + ", " + deviceAddress);
        // The name comparison is exact and case-sensitive. If either condition fails, the
        // advertisement is only logged.
        if (deviceName != null && deviceName.equals("GIRA") && connectable) {
            Log.d(TAG, "onScanResult: KeylessIn Device " + deviceName + ", " + deviceAddress);
            listener.onScanResult(bytes, deviceName,  deviceAddress, connectable);
        }
    }


    public BleScanCallback(final ScanEvents eventsListener) {
        super();
        listener = eventsListener;
    }

    public void startScan() {
        if (scanning) {
            return;
        }

        // The scanner is null when Bluetooth is off or absent; then nothing starts and no hook
        // runs.
        final BluetoothLeScanner scanner = BleUtils.getLeScanner();
        if (scanner != null) {
            scanning = true;
            // An empty filter list delivers every advertisement, so all filtering happens in
            // onScanResult and handleScanRecord.
            final List<ScanFilter> filters = new ArrayList<>();
            final ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // onScanPrepare runs before the platform scan so subclass state is reset before the
            // first result can arrive.
            onScanPrepare();
            scanner.startScan(filters, settings, this);
            onScanStarted();
        }
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        // The flag is cleared and the hook runs even if the scanner has since become unavailable,
        // so the object can be started again.
        scanning = false;
        onScanStopped();
        final BluetoothLeScanner scanner = BleUtils.getLeScanner();
        if (scanner != null) {
            scanner.stopScan(this);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.d(TAG, "onScanFailed: " + errorCode);
        listener.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        super.onScanResult(callbackType, result);
        final ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord !=  null) {
            int ManufacturerId = 1412;
            // Null when the advertisement has no data for this identifier; such results never
            // reach handleScanRecord.
            byte[] manufacturerData = scanRecord.getManufacturerSpecificData(ManufacturerId);
            if (manufacturerData == null) return;
            handleScanRecord(manufacturerData, scanRecord, result.getDevice());
        }
    }
}
