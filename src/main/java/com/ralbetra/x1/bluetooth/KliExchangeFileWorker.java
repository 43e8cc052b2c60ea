/*
 * A WorkManager worker that runs one file exchange with a device through the native API. It reads
 * its settings from string input keys and chooses an upload, a log download or a file download by
 * EXCHANGE_TYPE. It then polls the static uploadStatus once a second while it is WAITING_UPLOAD.
 * Other code sets that status through setUploadStatus, and every worker shares it. The worker
 * succeeds only if the status ends as UPLOAD_SUCCESS. Any exception, including one from missing
 * input, gives a failure.
 */
package com.ralbetra.x1.bluetooth;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralbetra.x1.KeylessInNative;

import app.ble.ExchangeState;
import app.ble.KeylessInManager;
import app.ble.TransferType;
import util.HexCodec;

import java.util.concurrent.TimeUnit;

public class KliExchangeFileWorker extends Worker {
    private final String logTag = "KliUploadFileWorker";
    /**
     * Static, so one status is shared by every worker instance. Each exchange depends on it being
     * set at the right time.
     */
    private static ExchangeState uploadStatus = ExchangeState.UPLOAD_NOT_RUN;

    public KliExchangeFileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void setUploadStatus(ExchangeState status) {
        uploadStatus = status;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String device = getInputData().getString("DEVICE_ADDRESS");
            // A missing or non-numeric id throws NumberFormatException, which the catch turns into
            // failure.
            int task = Integer.parseInt(getInputData().getString("MESSAGE_ID"));
            String data = getInputData().getString("UPLOAD_DATA");
            String path = getInputData().getString("FILE_PATH");
            String destination = getInputData().getString("TARGET_PATH");
            // parseBoolean gives false for null, so without the flag the app storage folder is
            // used.
            boolean fromAssets = Boolean.parseBoolean(getInputData().getString("USE_ASSET_FOLDER"));
            KeylessInNative.FileUploadStorageTypes folder = KeylessInNative.FileUploadStorageTypes.appStorage;
            if (fromAssets) {
                folder = KeylessInNative.FileUploadStorageTypes.assets;
            }

            // A missing EXCHANGE_TYPE makes equals throw, and the worker returns failure. Any
            // unrecognised type falls through to a plain download.
            if (getInputData().getString("EXCHANGE_TYPE").equals(TransferType.UPLOAD_FILE.toString())) {
                KeylessInManager.getNativeApi().uploadFile(device, task, folder, path, destination, HexCodec.fromHex(data));
            } else if (getInputData().getString("EXCHANGE_TYPE").equals(TransferType.DOWNLOAD_LOG_FILE.toString())) {
                // A log download passes data as text. The other two branches decode it from hex
                // first.
                KeylessInManager.getNativeApi().downloadLogFile(device, task, destination, path, data);
            } else {
                KeylessInManager.getNativeApi().downloadFile(device, task, destination, path, HexCodec.fromHex(data));
            }
            // Blocks this worker thread only while the status is WAITING_UPLOAD. Any other value,
            // including the initial UPLOAD_NOT_RUN, skips the wait.
            while (uploadStatus == ExchangeState.WAITING_UPLOAD) {
                TimeUnit.SECONDS.sleep(1);
            }
            // Every final state other than UPLOAD_SUCCESS falls through to failure.
            if (uploadStatus == ExchangeState.UPLOAD_SUCCESS) {
                return Result.success();
            }
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage(), ex);
        }
        return Result.failure();
    }
}
