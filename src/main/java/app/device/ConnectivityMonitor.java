/*
 * Reports Bluetooth on/off and network changes by sending its own broadcast with action
 * "networkChange" and two int extras, "type" (1 for Bluetooth, 2 for network) and "status". From
 * Lollipop on, a NetworkCallback feeds notifyNetworkChange, and a receiver handles only Bluetooth
 * adapter state. Older devices register one receiver for both connectivity and Bluetooth actions,
 * which onConnectivityEvent tells apart. start and stop must be paired; the registered flag stops
 * double registration and unregistering something that was never registered. The status meaning
 * depends on the path: the receiver path sends the active network kind, while the callback path
 * sends per-network availability.
 */
package app.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public class ConnectivityMonitor {
    private static final String LOG_TAG = ConnectivityMonitor.class.getSimpleName();
    private final Context context;
    /**
     * Forwards every action to the static onConnectivityEvent; this one instance is registered in
     * start and unregistered in stop.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityMonitor.onConnectivityEvent(context, intent);
        }
    };
    /**
     * Null below Lollipop; held as Object and cast back to ConnectivityManager.NetworkCallback
     * where it is registered and unregistered.
     */
    private Object networkCallback;
    /**
     * Set by start and cleared by stop, so unregisterReceiver only runs for a receiver that was
     * registered, which avoids the IllegalArgumentException Android throws otherwise.
     */
    private boolean registered = false;

    public ConnectivityMonitor(final Context context) {
        this.context = context;
        // Built once so that stop unregisters the very instance that start registered.
        this.networkCallback = createNetworkCallback();
    }

    /**
     * Prompts the user only while the adapter is off; request code 1 comes back to the activity's
     * onActivityResult.
     */
    public static void requestBluetoothEnable(final Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, 1);
        }
    }

    /**
     * Every path of this class reports through here; listeners registered for "networkChange" read
     * "type" and "status".
     */
    private static void sendStatusBroadcast(Context context, int type, int status) {
        Intent intent = new Intent("networkChange");
        intent.putExtra("type", type);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    /**
     * onAvailable and onLost both go to notifyNetworkChange and differ only in the availability
     * flag.
     */
    private Object createNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    notifyNetworkChange(context, network, true);
                }

                @Override
                public void onLost(Network network) {
                    notifyNetworkChange(context, network, false);
                }
            };
        }

        return null;
    }

    /**
     * Maps the adapter state to 1 for on and 0 for off. Intermediate states, a missing extra (the
     * Integer.MIN_VALUE default hits the default case) and any other action all give -1.
     * Exceptions are logged and also give -1.
     */
    private static int getBluetoothStatus(Intent intent) {
        int st = -1;
        String ac = intent.getAction();
        try {
            if ((ac != null) && ac.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                st = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (st) {
                    case BluetoothAdapter.STATE_ON:
                        st = 1;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        st = 0;
                        break;
                    default:
                        st = -1;
                        break;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getBluetoothStatus", ex);
            st = -1;
        }
        return st;
    }

    /**
     * Returns 0 for none or unknown, 1 for Wi-Fi and 2 for cellular. Wi-Fi is tested first, so a
     * network with both transports gives 1, and ethernet or Bluetooth gives 0.
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager == null) {
            return 0;
        }

        // getActiveNetwork exists only from API 23 (M), so older versions use NetworkInfo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getLegacyNetworkType(connManager);
        }

        Network network = connManager.getActiveNetwork();

        if (network == null) {
            return 0;
        }

        NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);

        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 1;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Same codes as getActiveNetworkType. A null NetworkInfo, meaning no active network, and any
     * type other than Wi-Fi or mobile both leave 0.
     */
    private static int getLegacyNetworkType(ConnectivityManager connManager) {
        int ret = 0;

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            ret = 1;
        } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            ret = 2;
        }

        return ret;
    }


    /**
     * Handles both the legacy receiver and the Lollipop-and-later Bluetooth receiver. For example,
     * a Bluetooth "turning on" intent maps to -1 and nothing is sent. Any action other than
     * Bluetooth state, such as CONNECTIVITY_ACTION, sends type 2 with status 0, 1 or 2 from
     * getActiveNetworkType.
     */
    private static void onConnectivityEvent(Context context, Intent intent) {
        int sendType;
        int sendStatus;
        String acc = intent.getAction();

        // bluetooth state changed or network connectivity changed?
        if ((acc != null) && acc.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            sendType = 1;
            sendStatus = getBluetoothStatus(intent);
            if (sendStatus == -1) {
                return;
            }

            sendStatusBroadcast(context, sendType, sendStatus);
            Log.e(LOG_TAG, "NETWORK_CHANGE BL");
        } else {
            sendType = 2;
            sendStatus = getActiveNetworkType(context);
            sendStatusBroadcast(context, sendType, sendStatus);
            Log.e(LOG_TAG, "NETWORK_CHANGE WIFI");
        }
    }

    /**
     * First matching transport wins. Bluetooth gives type 1 with 1 or 0. Wi-Fi gives type 2 with 1
     * or 0. Cellular gives type 2 status 2, but only when available. Anything else gives type 2
     * status 0, including a lost cellular network, other transports and null capabilities.
     */
    private static void notifyNetworkChange(Context context, Network network, boolean isAvailable) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);

        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                sendStatusBroadcast(context, 1, isAvailable ? 1 : 0);
                return;
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                sendStatusBroadcast(context, 2, isAvailable ? 1 : 0);
                return;
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && isAvailable) {
                sendStatusBroadcast(context, 2, 2);
                return;
            }
        }

        sendStatusBroadcast(context, 2, 0);
    }

    /**
     * Registers both actions on one receiver, so onConnectivityEvent has to handle both branches
     * on pre-Lollipop devices.
     */
    private void registerLegacyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(this.receiver, intentFilter);
    }

    /**
     * Idempotent: a second call returns without registering again until stop has run.
     */
    public void start() {
        if (registered == false) {
            registered = true;
        } else {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A request with several transport types matches networks that have any one of them.
            // Ethernet networks still reach notifyNetworkChange's final branch and report type 2,
            // status 0.
            connManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                            .build(),
                    (ConnectivityManager.NetworkCallback) networkCallback
            );

            // Only the Bluetooth action is needed here, because network changes now arrive through
            // the callback.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(this.receiver, intentFilter);
        } else {
            registerLegacyReceiver();
        }
    }

    /**
     * Does nothing when not started. Afterwards start can register again, reusing the same
     * callback and receiver.
     */
    public void stop() {
        if (registered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
            }

            context.unregisterReceiver(this.receiver);
            registered = false;
        }
    }
}
