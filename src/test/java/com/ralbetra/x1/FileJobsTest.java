/*
 * Drives the page's file calls against a simulated Bluetooth device and WorkManager, then checks
 * what reached the device, the stored files, the progress notification and the page's callbacks.
 * Each job is found as work by its task number, and await idles the main looper and polls that
 * work until it ends or the device has been written an expected value. The upload test wraps the
 * app's GATT callback to record each piece, and the download helper plays the device's answers
 * only after the remote path was written.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.FileExchangeManager;
import util.HexCodec;

public class FileJobsTest extends AppTestBase {
    private File file(String name) {
        // Every file the tests make or read lives in the activity's external files directory,
        // where the page's file calls look them up by name.
        return new File(activity.getExternalFilesDir(null), name);
    }

    private File file(String name, byte[] content) throws Exception {
        return Files.write(file(name).toPath(), content).toFile();
    }

    /**
     * Throws if the page started no work under that task number, so call it only after the page
     * call that should queue the job.
     */
    private UUID workOf(int task) {
        return FileExchangeManager.getInstance().getWorkRequests().get(task).getId();
    }

    /** Idles the main looper until the device got the expected write or the work ended. */
    private WorkInfo.State await(UUID work, BluetoothGatt gatt, String expectedWrite) throws Exception {
        // At most 300 rounds of idling plus a 20 ms sleep, which gives the background work roughly
        // six seconds of wall time.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = WorkManager.getInstance(activity).getWorkInfoById(work).get();
            // A null expected write waits only for the work to end; otherwise the loop also stops
            // once the device's written value equals it, while the work is still running.
            if (info.getState().isFinished() || expectedWrite != null && expectedWrite.equals(written(gatt))) {
                return info.getState();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private int progress() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Reads the first posted notification, so it throws if none is showing at that moment.
        return shadowOf(manager).getAllNotifications().get(0).extras.getInt(NotificationCompat.EXTRA_PROGRESS);
    }

    @Test
    public void uploadWritesTheFileInPiecesWithProgress() throws Exception {
        byte[] content = new byte[600];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        file("up.bin", content);
        BluetoothGatt gatt = connect();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<Integer> progress = new ArrayList<>();
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The wrapper records each piece and the progress shown at that moment before handing the
        // write on to the app, so every value is the one left by the previous confirmation.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received.writeBytes(c.getValue());
                progress.add(progress());
                app.onCharacteristicWrite(g, c, status);
            }
        });

        page.uploadFile(ADDRESS, 21, false, "up.bin", "/remote/up.bin", "");
        assertEquals(WorkInfo.State.SUCCEEDED, await(workOf(21), gatt, null));
        assertArrayEquals(content, received.toByteArray());
        // Three writes mean three pieces; pieces of 237 bytes give 0 before any confirmation, then
        // 237*100/600 = 39 and 474*100/600 = 79 in integer division.
        assertEquals(List.of(0, 39, 79), progress);
        // Once the last piece is confirmed the job ends and its notification is removed.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    private void download(Runnable call, int task, File target) throws Exception {
        BluetoothGatt gatt = connect();
        call.run();
        UUID work = workOf(task);
        // The device is first written the hex of the remote path, and the answers below must only
        // come after that.
        await(work, gatt, HexCodec.toHex("/logs/data.bin".getBytes(StandardCharsets.UTF_8)));
        answer(gatt, "0102");
        answer(gatt, "0304");
        // An empty answer ends the download; the two pieces before it are stored in order as bytes
        // 1 to 4.
        answer(gatt, "");
        assertEquals(WorkInfo.State.SUCCEEDED, await(work, gatt, null));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadStoresTheDevicesAnswer() throws Exception {
        download(() -> page.downloadFile(ADDRESS, 22, "/logs/data.bin", "unused"), 22, file("data.bin"));
    }

    @Test
    public void downloadLogFileStoresTheDevicesAnswer() throws Exception {
        download(() -> page.downloadLogFile(ADDRESS, 23, "/logs/data.bin", "00"), 23, file("data.bin"));
    }

    @Test
    public void fileCallsForAnAddressNotConnectedStartNothing() {
        connect();
        // This address differs from the connected device, so none of the three calls may queue
        // work.
        page.uploadFile("00:11:22:33:44:55", 24, false, "up.bin", "/remote/up.bin", "");
        page.downloadFile("00:11:22:33:44:55", 25, "/logs/data.bin", "");
        page.downloadLogFile("00:11:22:33:44:55", 26, "/logs/data.bin", "");
        assertTrue(FileExchangeManager.getInstance().getWorkRequests().isEmpty());
    }

    @Test
    public void getLocalFileAnswersBase64OrNothing() throws Exception {
        file("local.txt", "hello".getBytes(StandardCharsets.UTF_8));
        page.getLocalFile("local.txt");
        // "aGVsbG8=" is the Base64 of "hello"; a missing file answers with an empty string
        // instead.
        assertLoaded(API + "onGetLocalFile(\"aGVsbG8=\")");
        page.getLocalFile("missing.txt");
        assertLoaded(API + "onGetLocalFile(\"\")");
    }

    private Uri sharedUri() {
        // Takes the next started activity, so each call consumes one share and a second call sees
        // the following one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("gira.kli.fileprovider", uri.getAuthority());
        return uri;
    }

    @Test
    public void shareDataExportsTheLogAndImportsTheBackup() throws Exception {
        file("log_event_filter.csv", "a;b".getBytes(StandardCharsets.UTF_8));
        page.shareData(false, "ignored");
        assertTrue(sharedUri().getPath().endsWith("/log_event_filter.csv"));

        file("backup.bin", new byte[]{7, 8});
        // With true, backup.bin is copied under the given name and that copy is the one shared.
        page.shareData(true, "restore.girakli");
        assertTrue(sharedUri().getPath().endsWith("/restore.girakli"));
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(file("restore.girakli").toPath()));
    }

    @Test
    public void shareDataReportsAMissingSourceOrAnOutsideName() throws Exception {
        page.shareData(true, "restore.girakli");
        assertLoaded(API + "onImport(1)");
        // Cleared so that the next onImport(1) check sees only what the outside name produced.
        loaded().clear();
        file("backup.bin", new byte[]{7});
        page.shareData(true, "../outside.girakli");
        assertLoaded(API + "onImport(1)");
        // The name with ../ must be refused before any file is written next to the files
        // directory.
        assertTrue(!file("../outside.girakli").exists());
    }
}
