/*
 * Robolectric tests of the Bluetooth jobs the page starts through its interface. They cover
 * scanning and its filtering, connecting and the failures reported as disconnects, each
 * sendCommand overload, PIN and master-key commands, one command at a time, disconnecting, and the
 * adapter state and enable request. Each test plays the device through AppTestBase and checks both
 * the bytes written to the GATT connection and the script that reached the page.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.UUID;

public class BluetoothJobsTest extends AppTestBase {
    private static final String SCANNED = API + "addScannedDevice(";

    private long scannedCount() {
        // Counts scanned-device reports among all loaded URLs, so a repeated report for one device
        // would count twice.
        return loaded().stream().filter(url -> url.startsWith(SCANNED)).count();
    }

    @Test
    public void scanningReportsOnlyDiscoverableGiraDevices() {
        shadowOf(adapter()).setEnabled(true);
        page.startScanning();
        advertise(advertisement(ADDRESS, "GIRA", 0x06));
        // The report carries the address, the name and the hex of the advertisement's last two
        // bytes, '0102'.
        assertLoaded(SCANNED + "'" + ADDRESS + "', 'GIRA', '0102')");
        // A device with another name is not reported, and neither is one advertising flags 0x04.
        advertise(advertisement("00:11:22:33:AA:CC", "OTHER", 0x06));
        advertise(advertisement("00:11:22:33:AA:DD", "GIRA", 0x04));
        // Still one, so neither of the last two advertisements was reported.
        assertEquals(1, scannedCount());

        page.stopScanning();
        // Stopping the scan unregisters its callback.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectRunsTheHandshakeThenTellsThePage() {
        BluetoothGatt gatt = connect();
        assertTrue(shadowOf(gatt).isConnected());
    }

    /** The device got what the task carries, and its answer reaches the page under the task. */
    private void assertAnswered(BluetoothGatt gatt, String sent, int task) {
        // written reflects only the latest write, so this check must directly follow the send it
        // belongs to.
        assertEquals(sent, written(gatt));
        answer(gatt, "c0ffee");
        // The task number the page chose comes back with the address and the answer's hex.
        assertLoaded(API + "onResponse(" + task + ", \"" + ADDRESS + "\", \"c0ffee\")");
    }

    @Test
    public void sendCommandWritesEachOverloadAndTheAnswerReachesThePage() {
        BluetoothGatt gatt = connect();
        page.sendCommand(ADDRESS, 7, "a1");
        assertAnswered(gatt, "a1", 7);
        page.sendCommand(ADDRESS, 8, "a2", true);
        assertAnswered(gatt, "a2", 8);
        // This overload joins its two hex parts, so "a3" and "0f" are written as "a30f".
        page.sendCommand(ADDRESS, 9, true, "a3", "0f");
        assertAnswered(gatt, "a30f", 9);
        // An empty second part adds nothing, so only "a4" is written.
        page.sendCommand(ADDRESS, 10, false, "a4", "", false);
        assertAnswered(gatt, "a4", 10);
    }

    @Test
    public void aSecondCommandWaitsForTheFirstAnswer() {
        BluetoothGatt gatt = connect();
        page.sendCommand(ADDRESS, 45, "5151");
        // Sent before the first answer arrives, so it has to wait.
        page.sendCommand(ADDRESS, 46, "5252");
        // Only the first command has been written so far.
        assertEquals("5151", written(gatt));
        answer(gatt, "aa45");
        assertLoaded(API + "onResponse(45, \"" + ADDRESS + "\", \"aa45\")");
        // The answer to task 45 released the queue, so 5252 has now been written and is answered
        // as task 46.
        assertAnswered(gatt, "5252", 46);
    }

    @Test
    public void registerWithDeviceSendsThePin() {
        BluetoothGatt gatt = connect();
        page.registerWithDevice(4, ADDRESS, "123456");
        // The PIN text is written as given, and the answer comes back under task 4.
        assertAnswered(gatt, "123456", 4);
    }

    @Test
    public void checkAuthOnActiveConnectionRunsTheAction() {
        BluetoothGatt gatt = connect();
        page.checkAuthOnActiveConnection(ADDRESS);
        // The check writes empty data, and its answer comes back as task 1.
        assertAnswered(gatt, "", 1);
    }

    @Test
    public void setMasterKeySendsTheKey() {
        BluetoothGatt gatt = connect();
        page.setMasterKey(ADDRESS, "00112233", (byte) 1);
        // The key is written as given, and the answer comes back as task 0.
        assertAnswered(gatt, "00112233", 0);
    }

    @Test
    public void disconnectClosesTheConnection() {
        BluetoothGatt gatt = connect();
        page.disconnect(ADDRESS);
        // 300 ms of delayed work gives the close time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(gatt).isClosed());
        assertLoaded(API + "onDisconnected(\"" + ADDRESS + "\", \"app initiated disconnect\")");
    }

    @Test
    public void bluetoothStateAndEnableRequest() {
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request made at start
        // The adapter starts out disabled in this fixture.
        assertFalse(page.isBluetoothEnabled());
        page.askUserForEnableBt();
        // While the adapter is disabled, asking starts the system's enable-request activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter()).setEnabled(true);
        assertTrue(page.isBluetoothEnabled());
        page.askUserForEnableBt();
        // Once the adapter is enabled, no request is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void connectFailuresAreReportedAsDisconnects() {
        shadowOf(adapter()).setEnabled(true);
        page.connect(ADDRESS);
        // With no advertisement for 5 seconds, the connect attempt ends in a scan timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertLoaded(API + "onDisconnected(\"" + ADDRESS + "\", \"Scan Timeout!\")");

        page.connect(ADDRESS);
        // An advertisement with flags 0x04 is refused as not connectible.
        advertise(advertisement(ADDRESS, "GIRA", 0x04));
        assertLoaded(API + "onDisconnected(\"" + ADDRESS + "\", \"Device is not Connectible!!!\")");
    }

    @Test
    public void aDeviceWithoutTheServiceIsDisconnected() {
        // A service with a random UUID leaves the expected one missing, which is reported as a
        // disconnect and never as a connection.
        connect(UUID.randomUUID());
        assertLoaded(API + "onDisconnected(\"" + ADDRESS + "\", \"Gatt threw NullPointer\")");
        assertFalse(loaded().contains(API + "onConnected(\"" + ADDRESS + "\")"));
    }

    @Test
    public void aCommandSentBeforeConnectingFailsAndHoldsUpNoLaterTask() {
        // With no connection, the write is reported as not sent (false).
        page.sendCommand(ADDRESS, 44, "4444");
        assertLoaded(API + "onValueWriteSent(\"" + ADDRESS + "\", \"4444\", false)");
        BluetoothGatt gatt = connect();
        // The failed task does not block the queue: a command sent after connecting is written and
        // answered.
        page.sendCommand(ADDRESS, 45, "5151");
        assertAnswered(gatt, "5151", 45);
    }
}
