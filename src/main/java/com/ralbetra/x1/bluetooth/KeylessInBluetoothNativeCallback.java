package com.ralbetra.x1.bluetooth;

import com.ralbetra.x1.KeylessInNative;

/**
 * Defines the callback methods which are called by the native library.
 */
public abstract class KeylessInBluetoothNativeCallback {

    /**
     * Runs the readValue callback.
     *
     * @param address The device address.
     */
    public abstract void readValue(String address);

    /**
     * Runs the writeValue callback.
     *
     * @param address The device address.
     * @param data    The data.
     */
    public abstract void writeValue(String address, String data);

    /**
     * Sends data to the app.
     *
     * @param target The target.
     * @param data   The data.
     */
    public abstract void sendToApp(String target, String data);

    /**
     * Callback received when a bluetooth task is finished.
     *
     * @param task         The task id
     * @param finishState  The state.
     * @param connectionId Id of the connection that finished the task.
     */
    public abstract void onTaskFinish(int task, KeylessInNative.TaskFinishStates finishState, String connectionId);

    /**
     * Callback to report the task progress.
     *
     * @param task The task id.
     * @param step The progress step.
     */
    public abstract void onUpdateProgress(int task, int step);
}
