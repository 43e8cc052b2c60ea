/*
 * States of a file exchange that the exchange manager records when an exchange starts and when it
 * completes.
 */
package app.ble;

public enum ExchangeState {
    WAITING_UPLOAD,
    UPLOAD_FAILURE,
    UPLOAD_SUCCESS,
    UPLOAD_NOT_RUN
}
