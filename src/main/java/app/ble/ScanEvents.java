/*
 * Listener for scan outcomes: matching advertisements, a one-shot device match, a timeout and
 * platform failure codes.
 */
package app.ble;

public interface ScanEvents {
    void onScanResult(byte[] bytes, String deviceName, String deviceAddress, boolean bleConnectable);
    void onDeviceFound(boolean bleConnectable);

    void onScanTimeout();

    void onScanFailed(int errorCode);
}
