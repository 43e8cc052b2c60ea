/*
 * Bridges a WebView page, the BLE scanner and the KeylessInNative library. Calls from the page
 * start scans, connect or disconnect devices, send commands, exchange keys and start file
 * transfers. The native library drives Bluetooth reads and writes through nativeCallback, which
 * routes them to a per-address KeylessBleDevice, and reports transfer progress and task completion
 * to FileExchangeManager. Device events flow back through BluetoothConnectionCallbacks into the
 * native library, and scan results go to the page as JavaScript. connectedAddress holds the last
 * connected device's address, or is empty, and gates file transfers, the PIN exchange and the auth
 * check.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.ralbetra.x1.KeylessInNative;
import com.ralbetra.x1.bluetooth.KeylessInBluetoothNativeCallback;

import util.HexCodec;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class KeylessInManager implements ScanEvents {

    private static final String TAG = KeylessInManager.class.getSimpleName();
    private final BluetoothManager bluetoothManager;
    private final BleScanCallback scanner;
    /**
     * One KeylessBleDevice per address, created lazily by getConnection and never removed, so
     * shutdown can release every one ever used.
     */
    private final HashMap<String, KeylessBleDevice> connections = new HashMap<>();
    private final WebViewHost host;
    /**
     * Static, so every manager instance shares one native object; each constructor calls init on
     * it again with its own callback.
     */
    private final static KeylessInNative keylessNative = new KeylessInNative();

    private final Object connectionLock = new Object();
    /**
     * Empty means no device is connected; it is set and cleared under connectionLock by the
     * connect and disconnect callbacks.
     */
    private String connectedAddress = "";

    public KeylessInManager(WebViewHost host, AssetManager assetManager) {
        this.host = host;

        bluetoothManager = (BluetoothManager) host.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        // nativeCallback is a field initialiser, so it is already assigned by the time the
        // constructor body passes it here.
        keylessNative.init(nativeCallback, assetManager);
        scanner = new BleScanCallback(this);
        // The channel is created up front so the notifications posted by later file exchanges have
        // a channel to use.
        FileExchangeManager.getInstance().createNotificationChannel(host.getContext());
    }

    /**
     * Returns the device for an address, creating and caching it on first use, so native callbacks
     * and page calls share one object per address.
     */
    private KeylessBleDevice getConnection(String address) {
        if (!connections.containsKey(address)) {
            KeylessBleDevice dev = new KeylessBleDevice(address, new BluetoothConnectionCallbacks(nativeCallback) {
                @Override
                public int getConnectionState(BluetoothDevice device) {
                    return bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
                }

                @Override
                public void onConnected(String device, int mtu) {
                    synchronized (connectionLock) {
                        // The connected address is recorded before the native library is told, and
                        // both happen under the lock, so the read and write callbacks see a
                        // matching state.
                        connectedAddress = device;
                        keylessNative.onConnected(device, mtu);
                    }
                }

                @Override
                public void onDisconnected(String device) {
                    synchronized (connectionLock) {
                        connectedAddress = "";
                        // Reports the address this connection was created for, which is captured
                        // from the enclosing getConnection call.
                        keylessNative.onDisconnected(address);
                    }
                }

                @Override
                public void onCharacteristicRead(String device, String data) {
                    synchronized (connectionLock) {
                        // Data that arrives while no device is marked connected is dropped; only
                        // the check is made under the lock, and the native call runs after the
                        // lock is released.
                        if (connectedAddress.isEmpty())
                            return;
                    }
                    keylessNative.onCharacteristicRead(device, data);
                }

                @Override
                public void onCharacteristicWrite(String device, String data) {
                    synchronized (connectionLock) {
                        if (connectedAddress.isEmpty())
                            return;
                    }
                    keylessNative.onCharacteristicWrite(device, data);
                }

                @Override
                public Context getContext() {
                    return KeylessInManager.this.host.getContext();
                }

                @Override
                public void sendToApp(String msg, String userdata) {
                    KeylessInManager.this.host.evaluateJavascript(msg, userdata);
                }
            });
            connections.put(address, dev);
        }
        return connections.get(address);
    }


    /**
     * Entry points the native library calls back. Bluetooth reads and writes are forwarded to the
     * per-address device, and messages go to the page. Progress and finish events reach
     * FileExchangeManager only for message ids it holds a pending request for.
     */
    private final KeylessInBluetoothNativeCallback nativeCallback = new KeylessInBluetoothNativeCallback() {
        @Override
        public void readValue(String address) {
            getConnection(address).readValue();
        }


        @Override
        public void writeValue(String address, String data) {
            getConnection(address).writeValue(data);
        }

        @Override
        public void sendToApp(String msg, String userdata) {
            Log.d(TAG, msg);
            KeylessInManager.this.host.evaluateJavascript(msg, userdata);
        }

        @Override
        public void onUpdateProgress(int msgId, int status) {
            Log.d(TAG, "Task updateProgress: " + msgId);
            if (FileExchangeManager.getInstance().getWorkRequests().containsKey(msgId)) {
                FileExchangeManager.getInstance().updateProgress(status, msgId);
            }
        }


        @Override
        public void onTaskFinish(int msgId, KeylessInNative.TaskFinishStates state, String stateDescription) {
            Log.d(TAG, "Task Finish: " + msgId + ", State: " + state + ", State Desc: " + stateDescription);
            if (FileExchangeManager.getInstance().getWorkRequests().containsKey(msgId)) {
                // Any finish state other than success is recorded as a failure.
                FileExchangeManager.getInstance().onExchangeComplete(msgId, state == KeylessInNative.TaskFinishStates.success);
            }
        }

    };

    public static KeylessInNative getNativeApi() {
        return keylessNative;
    }

    private void notifyLocalFile(String base64file) {
        // The Base64 text is placed inside double quotes; the Base64 alphabet contains no quote or
        // backslash characters.
        host.evaluateJavascript("javascript:window.Gira.KeylessIn.NativeApi.onGetLocalFile("
                + "\"" + base64file + "\")", "");
    }

    public void stopScan() {
        scanner.stopScan();
    }


    public void connect(String address) {
        stopScan();
        getConnection(address).startScan();
    }

    public void shutdown() {
        stopScan();
        for (KeylessBleDevice dev : connections.values())
            dev.release();
        // Every device is released before the native library is shut down.
        keylessNative.shutdown();
    }

    public void disconnect(String address) {
        stopScan();
        getConnection(address).scheduleDisconnect();
    }

    public void downloadFile(String device, int msgId, String path, String remoteFolder) {

        if (device.equals(connectedAddress)) {
            // Downloads go into the app-specific external files directory, and the asset-folder
            // flag is always passed as true.
            File folder = host.getContext().getExternalFilesDir(null);
            String destinationFolder = folder.getAbsolutePath();

            // The mode is empty for plain file downloads.
            FileExchangeManager.getInstance().startFileExchange(device, msgId, true, path, destinationFolder, "", host.getContext(), TransferType.DOWNLOAD_FILE);
        }
    }

    public void downloadLog(String device, int msgId, String path, String uploadData) {

        if (device.equals(connectedAddress)) {
            File folder = host.getContext().getExternalFilesDir(null);
            String destinationFolder = folder.getAbsolutePath();

            // uploadData is passed through as the worker's UPLOAD_DATA value.
            FileExchangeManager.getInstance().startFileExchange(device, msgId, true, path, destinationFolder, uploadData, host.getContext(), TransferType.DOWNLOAD_LOG_FILE);
        }


    }

    /**
     * Reads a file relative to the app's external files directory and hands it to the page as
     * Base64; a missing file or a read error sends an empty string instead.
     */
    public void readLocalFile(String path) {
        File file_path = host.getContext().getExternalFilesDir(null);
        String file_path_str = file_path.getAbsolutePath();
        File file = new File(file_path_str, path);

        String localFile = "";
        // read file in folder if exist
        if (file.exists()) {
            try {
                // read file
                int size = (int) file.length();
                // A single read call fills the buffer, and only the count it reports is encoded,
                // so a zero-length file yields an empty string.
                try (FileInputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[size];
                    int actually_read = input.read(buffer);

                    // convert byte[] to Base64 string
                    localFile = Base64.encodeToString(buffer, 0, actually_read, Base64.NO_WRAP);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyLocalFile(localFile);
    }


    public void exchangePin(int msgId, String address, String newPin) {
        if (address.equals(connectedAddress)) {
            // The new PIN arrives as hex text and is converted to bytes with HexCodec before the
            // native call.
            keylessNative.executeAction(address, KeylessInNative.NativeActions.exchangePinForKey, msgId, HexCodec.fromHex(newPin));
        }
    }

    /**
     * Unlike the transfer and auth entry points, this one is not checked against connectedAddress;
     * the two branches differ only in the command direction.
     */
    public void sendCommand(String address, int msgId, boolean isReadRequest, String payload, String identifier, boolean encrypt) {
        if (isReadRequest) {
            keylessNative.sendCommand(address, msgId, KeylessInNative.CommandDirections.read, HexCodec.fromHex(payload), HexCodec.fromHex(identifier), encrypt);
        } else {
            keylessNative.sendCommand(address, msgId, KeylessInNative.CommandDirections.write, HexCodec.fromHex(payload), HexCodec.fromHex(identifier), encrypt);
        }
    }

    public void checkAuth(String address) {
        if (address.equals(connectedAddress)) {
            // Uses the fixed message id 1 and passes no payload.
            keylessNative.executeAction(address, KeylessInNative.NativeActions.checkAuth, 1, null);
        }
    }

    public void setMasterKey(String address, String mkey, byte mkeyType) {
        // Not checked against connectedAddress; the key arrives as hex text and is converted with
        // HexCodec.
        keylessNative.setMasterKey(address, HexCodec.fromHex(mkey), mkeyType);
    }

    public void startScan() {
        scanner.startScan();
    }

    public void uploadFile(String device,
                           int msgId,
                           boolean useAssetFolder,
                           String srcFilePath,
                           String destinationFile,
                           String mode) {

        if (device.equals(connectedAddress)) {
            String path = srcFilePath;

            // Asset paths pass through unchanged, while other paths are resolved against the
            // external files directory, e.g. "fw/a.bin" becomes that directory's absolute path
            // followed by /fw/a.bin.
            if (!useAssetFolder) {
                File file_path = host.getContext().getExternalFilesDir(null);
                String file_path_str = file_path.getAbsolutePath();
                File file = new File(file_path_str, srcFilePath);
                path = file.getPath();
            }

            FileExchangeManager.getInstance().startFileExchange(device, msgId, useAssetFolder, path, destinationFile, mode, host.getContext(), TransferType.UPLOAD_FILE);
        }
    }

    @Override
    public void onDeviceFound(boolean bleConnectable) {
    }

    @Override
    public void onScanTimeout() {

    }

    @Override
    public void onScanResult(byte[] scanRecord, String name, String device, boolean connectable) {
        // Builds three single-quoted JavaScript string arguments: the address, the name and the
        // scan record as hex. Address and name are escaped so their contents cannot close the
        // quotes.
        StringBuilder buf = new StringBuilder();

        buf.append("'").append(escapeJsString(device)).append("', ");
        buf.append("'").append(escapeJsString(name)).append("', ");
        buf.append("'").append(HexCodec.toHex(scanRecord)).append("'");

        host.evaluateJavascript("javascript:window.Gira.KeylessIn.NativeApi.addScannedDevice(" + buf + ")", "");
    }

    @Override
    public void onScanFailed(int errorCode) {
        // A failed scan is stopped, and the error code is not passed on to the page.
        stopScan();
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }



}
