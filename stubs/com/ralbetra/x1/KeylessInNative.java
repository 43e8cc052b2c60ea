/*
 * Stand-in for the Java face of the native KeylessIn protocol library, which is not part of this
 * repository and can't be had. It encrypts and frames nothing; it does the plumbing for real through
 * the callback handed to init: what a task carries goes to the device as hex through writeValue, the
 * device's answer goes to the page and ends the task, and files go out and come in piece by piece.
 * Each address runs its tasks one at a time, in the order they came; a task whose address is not
 * connected when its turn comes is still handed to writeValue, then ends at once as failed.
 */
package com.ralbetra.x1;

import android.content.res.AssetManager;

import com.ralbetra.x1.bluetooth.KeylessInBluetoothNativeCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import util.HexCodec;

public class KeylessInNative {
    public enum TaskFinishStates { success, failed }

    public enum FileUploadStorageTypes { appStorage, assets }

    public enum NativeActions { exchangePinForKey, checkAuth }

    public enum CommandDirections { read, write }

    /** Bytes of each write taken by the ATT header, out of the connection's MTU. */
    private static final int ATT_HEADER = 3;
    private static final int DEFAULT_MTU = 23;
    /** The task id that a master key, which the page sends with none, runs under. */
    private static final int MASTER_KEY_TASK = 0;

    private KeylessInBluetoothNativeCallback callback;
    private AssetManager assets;
    /** The MTU of each connected address. */
    private final Map<String, Integer> mtus = new HashMap<>();
    /** Each device address's tasks in the order they came; the first one runs. */
    private final Map<String, Deque<Task>> tasks = new HashMap<>();

    private static class Task {
        final int id;
        String write;
        boolean started;
        byte[] upload;
        int sent;
        OutputStream download;

        Task(int id) {
            this.id = id;
        }
    }

    public synchronized void init(KeylessInBluetoothNativeCallback callback, AssetManager assets) {
        this.callback = callback;
        this.assets = assets;
    }

    public synchronized void shutdown() {
        for (String address : tasks.keySet().toArray(new String[0])) {
            finishAll(address);
        }
        mtus.clear();
    }

    public synchronized void onConnected(String address, int mtu) {
        mtus.put(address, mtu);
    }

    public synchronized void onDisconnected(String address) {
        mtus.remove(address);
        finishAll(address);
    }

    /** The device's answer: a command's answer goes to the page, a download's piece to its file; no data ends a download. */
    public synchronized void onCharacteristicRead(String address, String data) {
        Task task = running(address);
        if (task == null) {
            return;
        }
        if (task.download == null) {
            callback.sendToApp("javascript:window.Gira.KeylessIn.NativeApi.onResponse("
                    + task.id + ", \"" + address + "\", \"" + data + "\")", "");
            finish(address, TaskFinishStates.success);
        } else if (data.isEmpty()) {
            finish(address, TaskFinishStates.success);
        } else {
            try {
                task.download.write(HexCodec.fromHex(data));
            } catch (IOException e) {
                finish(address, TaskFinishStates.failed);
            }
        }
    }

    /** A confirmed write sends an upload's next piece. */
    public synchronized void onCharacteristicWrite(String address, String data) {
        Task task = running(address);
        if (task == null || task.upload == null) {
            return;
        }
        callback.onUpdateProgress(task.id, task.upload.length == 0 ? 100 : task.sent * 100 / task.upload.length);
        if (task.sent >= task.upload.length) {
            finish(address, TaskFinishStates.success);
        } else {
            sendNextPiece(address, task);
        }
    }

    public synchronized void sendCommand(String address, int task, CommandDirections direction, byte[] payload, byte[] identifier, boolean encrypt) {
        send(address, new Task(task), HexCodec.toHex(payload) + HexCodec.toHex(identifier));
    }

    public synchronized void executeAction(String address, NativeActions action, int task, byte[] data) {
        send(address, new Task(task), HexCodec.toHex(data));
    }

    public synchronized void setMasterKey(String address, byte[] key, byte updateMode) {
        send(address, new Task(MASTER_KEY_TASK), HexCodec.toHex(key));
    }

    public synchronized void uploadFile(String address, int task, FileUploadStorageTypes storage, String path, String destination, byte[] data) {
        Task upload = new Task(task);
        try (InputStream in = storage == FileUploadStorageTypes.assets ? assets.open(path) : new FileInputStream(path)) {
            upload.upload = in.readAllBytes();
        } catch (IOException e) {
            callback.onTaskFinish(task, TaskFinishStates.failed, address);
            return;
        }
        enqueue(address, upload);
    }

    public synchronized void downloadFile(String address, int task, String localFolder, String remotePath, byte[] data) {
        download(address, task, localFolder, remotePath);
    }

    public synchronized void downloadLogFile(String address, int task, String localFolder, String remotePath, String data) {
        download(address, task, localFolder, remotePath);
    }

    /** Asks the device for the remote path; its answers are stored in the local folder under the remote file's name. */
    private void download(String address, int task, String localFolder, String remotePath) {
        Task download = new Task(task);
        try {
            download.download = new FileOutputStream(new File(localFolder, new File(remotePath).getName()));
        } catch (IOException e) {
            callback.onTaskFinish(task, TaskFinishStates.failed, address);
            return;
        }
        send(address, download, HexCodec.toHex(remotePath.getBytes(StandardCharsets.UTF_8)));
    }

    private void send(String address, Task task, String hex) {
        task.write = hex;
        enqueue(address, task);
    }

    private void enqueue(String address, Task task) {
        tasks.computeIfAbsent(address, key -> new ArrayDeque<>()).add(task);
        startNext(address);
    }

    private Task running(String address) {
        Deque<Task> queue = tasks.get(address);
        return queue == null ? null : queue.peek();
    }

    /** Sends the first task's write, once the tasks before it have ended; with no connection it fails. */
    private void startNext(String address) {
        Task task = running(address);
        if (task == null || task.started) {
            return;
        }
        task.started = true;
        if (task.upload != null) {
            sendNextPiece(address, task);
        } else {
            callback.writeValue(address, task.write);
        }
        if (!mtus.containsKey(address)) {
            finish(address, TaskFinishStates.failed);
        }
    }

    private void sendNextPiece(String address, Task task) {
        int end = Math.min(task.upload.length, task.sent + mtus.getOrDefault(address, DEFAULT_MTU) - ATT_HEADER);
        byte[] piece = Arrays.copyOfRange(task.upload, task.sent, end);
        task.sent = end;
        callback.writeValue(address, HexCodec.toHex(piece));
    }

    private void finishAll(String address) {
        Deque<Task> queue = tasks.remove(address);
        while (queue != null && !queue.isEmpty()) {
            end(address, queue.poll(), TaskFinishStates.failed);
        }
    }

    private void finish(String address, TaskFinishStates state) {
        Task task = running(address);
        if (task == null) {
            return;
        }
        tasks.get(address).poll();
        end(address, task, state);
        startNext(address);
    }

    private void end(String address, Task task, TaskFinishStates state) {
        if (task.download != null) {
            try {
                task.download.close();
            } catch (IOException ignored) {
            }
        }
        callback.onTaskFinish(task.id, state, address);
    }
}
