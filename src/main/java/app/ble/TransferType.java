/*
 * Four transfer kinds. toString returns a fixed label that matches each constant's name.
 */
package app.ble;

public enum TransferType {
    UPLOAD_FILE("UPLOAD_FILE"),
    DOWNLOAD_FILE("DOWNLOAD_FILE"),
    DOWNLOAD_LOG_FILE("DOWNLOAD_LOG_FILE"),
    Exchange_USER("Exchange_USER");

    private final String string;

    TransferType(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }
}
