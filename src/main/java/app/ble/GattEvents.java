/*
 * Callbacks the GATT dispatcher reports to, with characteristic data already turned into hex
 * strings and status codes taken from the platform callbacks.
 */
package app.ble;

import java.util.UUID;

public interface GattEvents {
    void onCharacteristicRead(String data, int status);
    void onCharacteristicWritten(String data, int status);
    void onCharacteristicChanged(String data);
    void onDescriptorWritten(UUID characteristicUuid, int status);
    void onGattConnected(int status);
    void onGattConnecting(int status);
    void onGattDisconnecting(int status);
    void onGattDisconnected(int status);
    void onMtuChanged(int requested, int negotiated, int status);
    void onServicesDiscovered(int status);
}
