/*
 * Singleton that runs file uploads and downloads as one-time WorkManager jobs executed by
 * KliExchangeFileWorker, and shows an ongoing progress notification for each. Each exchange is
 * keyed by its message id. startFileExchange stores the work request and the notification builder
 * under that id and posts the notification with the same id. updateProgress rewrites that
 * notification, and onExchangeComplete records the result state, drops the request and cancels the
 * notification. createNotificationChannel must run first on Android 8 and later. startFileExchange
 * must also run before the other two calls, because it is what assigns notificationManagerCompat.
 */
package app.ble;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.ralbetra.x1.bluetooth.KliExchangeFileWorker;

import gira.keylessIn.R;

import java.util.HashMap;

public class FileExchangeManager {
    private static final FileExchangeManager INSTANCE = new FileExchangeManager();

    private final String channelId = "KLI_NOTIFICATION_CHANNEL";
    private final String logTag = "KliFileExchangeManager";
    NotificationManagerCompat notificationManagerCompat;
    /**
     * Pending work requests keyed by message id; an entry exists from startFileExchange until
     * onExchangeComplete runs for the same id.
     */
    HashMap<Integer, WorkRequest> workRequests = new HashMap<>();
    /**
     * Notification builders keyed by message id, reused by updateProgress so the icon and flags
     * set at start carry over into each progress update.
     */
    HashMap<Integer, NotificationCompat.Builder> notificationBuilders = new HashMap<>();

    private FileExchangeManager() {
        System.out.println("Objekt gebildet...");
    }

    /**
     * Packs the exchange parameters into the worker's input with every value stored as a string,
     * so the flag, id and type travel as text, e.g. useAssetFolder true becomes "true" and msgId 7
     * becomes "7".
     */
    private Data buildInputData(
            boolean useAssetFolder,
            String srcFilePath,
            String destinationFile,
            String mode,
            int msgId,
            TransferType exchangeType,
            String deviceAddress) {

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("USE_ASSET_FOLDER", String.valueOf(useAssetFolder));
        dataBuilder.putString("FILE_PATH", srcFilePath);
        dataBuilder.putString("TARGET_PATH", destinationFile);
        dataBuilder.putString("UPLOAD_DATA", mode);
        dataBuilder.putString("MESSAGE_ID", Integer.toString(msgId));
        dataBuilder.putString("EXCHANGE_TYPE", exchangeType.toString());
        dataBuilder.putString("DEVICE_ADDRESS", deviceAddress);
        return dataBuilder.build();
    }

    public static FileExchangeManager getInstance() {
        return INSTANCE;
    }

    public void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26 on; older versions post notifications
        // without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = "description";
            final NotificationChannel channel = new NotificationChannel(channelId, "kliChannel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void startFileExchange(String device,
                                  int msgId,
                                  boolean useAssetFolder,
                                  String srcFilePath,
                                  String destinationFile,
                                  String mode,
                                  Context context,
                                  TransferType exchangeType) {
        // The status lives in the worker class and is shared by all exchanges, so starting a new
        // exchange overwrites whatever result the previous one left there.
        KliExchangeFileWorker.setUploadStatus(ExchangeState.WAITING_UPLOAD);
        final OneTimeWorkRequest exchangeFileRequest = new OneTimeWorkRequest.Builder(KliExchangeFileWorker.class)
                .setInputData(buildInputData(useAssetFolder, srcFilePath, destinationFile, mode, msgId, exchangeType, device))
                .build();
        // Reusing a message id replaces the earlier request stored under it.
        workRequests.put(msgId, exchangeFileRequest);

        WorkManager.getInstance(context)
                .enqueue(exchangeFileRequest);

        String state = "";
        // Any type other than UPLOAD_FILE, including both download types, is labelled as a
        // download.
        if (exchangeType.equals(TransferType.UPLOAD_FILE)) {
            state = "Upload ";
        } else {
            state = "Download ";
        }

        // A progress maximum of 100 makes the later status values percentages; ongoing keeps the
        // notification from being swiped away until it is cancelled.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(exchangeType.equals(TransferType.UPLOAD_FILE) ? "File upload" : "Download File")
                .setContentText(state + "Prozess läuft")
                .setOngoing(true)
                .setProgress(100, 0, false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationBuilders.put(msgId, builder);

        // Kept in a field because updateProgress and onExchangeComplete reuse it and have no
        // context of their own.
        notificationManagerCompat = NotificationManagerCompat.from(context);
        // The notification id is the message id, so later progress updates and the final cancel
        // reach this same notification.
        notificationManagerCompat.notify(msgId, builder.build());
    }

    public HashMap<Integer, WorkRequest> getWorkRequests() {
        return workRequests;
    }

    public void onExchangeComplete(int msgId, boolean success) {
        // Ids that were never started here, or that have already completed, are ignored.
        if (workRequests.containsKey(msgId)) {
            KliExchangeFileWorker.setUploadStatus(success ? ExchangeState.UPLOAD_SUCCESS : ExchangeState.UPLOAD_FAILURE);
            workRequests.remove(msgId);
            notificationManagerCompat.cancel(msgId);
        }
    }

    public void updateProgress(int status, int msgId) {
        if (notificationBuilders.containsKey(msgId)) {
            Log.d(logTag, "status:" + status);
            NotificationCompat.Builder builder = notificationBuilders.get(msgId);
            // Example: status 40 gives the title "Exchange File: 40%" and a bar filled 40 of 100.
            builder.setContentTitle("Exchange File: " + status + "%")
                    .setProgress(100, status, false);
            notificationManagerCompat.notify(msgId, builder.build());
        }
    }
}
