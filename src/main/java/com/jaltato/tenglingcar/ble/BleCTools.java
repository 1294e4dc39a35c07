/*
 * Owns a single GATT link per application context and pushes a byte array through it as a chain of
 * writes. isConnected asks the system while no link is held, initialize opens one, and the
 * discovery callback keeps the first writable characteristic. startOta then writes one packet of
 * up to 20 bytes, and each acknowledged write in onCharacteristicWrite sends the next. Every
 * callback is reposted to the main thread and dropped if it comes from a gatt no longer held, and
 * listeners keyed by tag hear each change through notifyState.
 */
package com.jaltato.tenglingcar.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one BLE link to the vehicle, and the OTA upload over it. The GATT callbacks are
 * handled on the main thread, so the listeners may touch views.
 */
@SuppressLint("MissingPermission")
public class BleCTools {

    /** onBleState: the services are found and a writable characteristic is kept. */
    public static final int STATE_SERVICES_DISCOVERED = 10;
    /** onBleState: an OTA packet was acknowledged, or the upload stopped. */
    public static final int STATE_OTA = 11;
    /**
     * Bytes per write: one write fits in the default ATT MTU of 23 bytes, less its 3-byte header.
     */
    private static final int PACKET_SIZE = 20;

    private static BleCTools instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by tag, so a second registration under the same tag replaces the first listener;
     * insertion order sets the order of notification.
     */
    private final Map<String, BleListener> listeners = new LinkedHashMap<>();

    public BluetoothDevice connectedDevice;
    /** One of BluetoothProfile.STATE_*. */
    public int connectState = BluetoothProfile.STATE_DISCONNECTED;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private byte[] otaData;
    private int otaSent;
    /** Percent of the upload acknowledged, 100 once it has ended; -1 when none runs. */
    private int otaProgress = -1;

    private BleCTools(Context context) {
        this.context = context;
    }

    /** One instance for the application. */
    public static synchronized BleCTools getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so a different application context gets a fresh
        // instance with no link and no upload.
        if (instance == null || instance.context != appContext) {
            instance = new BleCTools(appContext);
        }
        return instance;
    }

    /**
     * True while the vehicle is connected. While the app holds no GATT link of its own, the device
     * that the system lists as connected for GATT is taken as connectedDevice.
     */
    public boolean isConnected() {
        // While the app holds its own link, connectState comes from the callbacks and the system
        // is not asked.
        if (gatt == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
            // Only the first GATT device the system reports is taken; with several connected, the
            // system's order decides.
            connectedDevice = devices.isEmpty() ? null : devices.get(0);
            connectState = connectedDevice == null ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED;
        }
        return connectState == BluetoothProfile.STATE_CONNECTED;
    }

    /** Opens the GATT link to connectedDevice; a call while a link is open or being set up does nothing. */
    public void initialize(boolean autoConnect) {
        // connectedDevice has to be set, normally by isConnected, before anything is opened here.
        if (gatt == null && connectedDevice != null) {
            // The gatt is stored at once, so a second call before any callback sees it non-null
            // and does nothing; the callbacks compare against this object.
            gatt = connectedDevice.connectGatt(context, autoConnect, gattCallback);
        }
    }

    /** True from the moment a writable characteristic is found until the link drops. */
    public boolean isInitialized() {
        return writeCharacteristic != null;
    }

    public void registerListener(BleListener listener, String tag) {
        listeners.put(tag, listener);
    }

    public void unregisterListener(BleListener listener, String tag) {
        // The two-argument remove drops the entry only while the tag still maps to this listener,
        // so a newer listener under that tag stays.
        listeners.remove(tag, listener);
    }

    /** Sends data to the vehicle in packets of 20 bytes, each after the previous one is acknowledged. */
    public void startOta(byte[] data) {
        // Needs isInitialized, since writeNextPacket uses gatt and writeCharacteristic directly.
        // With an empty array, one empty packet is written and its ack takes progress straight to
        // 100.
        otaData = data;
        otaSent = 0;
        otaProgress = 0;
        writeNextPacket();
    }

    /** See otaProgress. */
    public int getOtaProgress() {
        return otaProgress;
    }

    private void writeNextPacket() {
        // Takes bytes otaSent up to otaSent+20, capped at the end: for 310 bytes the sixteenth
        // packet is bytes 300 to 310, only 10 long.
        writeCharacteristic.setValue(Arrays.copyOfRange(otaData, otaSent, Math.min(otaSent + PACKET_SIZE, otaData.length)));
        // A write the stack refuses brings no callback, so the upload ends here and is reported as
        // GATT_FAILURE.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            stopOta(BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Ends an upload early: progress returns to -1 so screens show the link state again, and
     * listeners get STATE_OTA with the failing status.
     */
    private void stopOta(int status) {
        otaData = null;
        otaProgress = -1;
        notifyState(STATE_OTA, status);
    }

    private void notifyState(int state, int status) {
        // Iterates a copy, so a listener may register or unregister inside its own callback
        // without a ConcurrentModificationException.
        for (BleListener listener : new ArrayList<>(listeners.values())) {
            listener.onBleState(state, status);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The binder thread only posts; all reads and writes of the fields happen on the main
            // looper.
            mainHandler.post(() -> {
                // Drops events from a gatt that was already closed or replaced, so a late callback
                // cannot change the current link's state.
                if (g != gatt) {
                    return;
                }
                // Takes the callback's value as is, so STATE_CONNECTING and STATE_DISCONNECTING
                // are stored too.
                connectState = newState;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // On disconnect the link is closed and all upload state is cleared, so the
                    // next isConnected asks the system again and the next initialize opens a new
                    // link.
                    gatt.close();
                    gatt = null;
                    writeCharacteristic = null;
                    otaData = null;
                    otaProgress = -1;
                }
                // Listeners get the BluetoothProfile state itself, whose values 0 to 3 never clash
                // with STATE_SERVICES_DISCOVERED or STATE_OTA.
                notifyState(newState, status);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> {
                if (g != gatt) {
                    return;
                }
                int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // Keeps the first characteristic with either write property, across all
                        // services in their listed order; a later discovery keeps that pick until
                        // a disconnect clears it.
                        if (writeCharacteristic == null && (characteristic.getProperties() & writable) != 0) {
                            writeCharacteristic = characteristic;
                        }
                    }
                }
                // Sent even when discovery failed or found nothing writable; isInitialized tells
                // the listener which.
                notifyState(STATE_SERVICES_DISCOVERED, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> {
                // Acks for writes outside a running upload are ignored.
                if (g != gatt || otaData == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    stopOta(status);
                    return;
                }
                // Worked: for 310 bytes the 15th ack makes otaSent 300 and progress 300*100/310 =
                // 96 after truncation; the 16th makes it 310, so the upload ends at 100.
                otaSent = Math.min(otaSent + PACKET_SIZE, otaData.length);
                if (otaSent < otaData.length) {
                    otaProgress = otaSent * 100 / otaData.length;
                    writeNextPacket();
                } else {
                    otaData = null;
                    otaProgress = 100;
                }
                notifyState(STATE_OTA, status);
            });
        }
    };

    /** Told of each change of the link and each OTA step. */
    public interface BleListener {
        /**
         * state is a BluetoothProfile state or one of the STATE_ constants above; status is the
         * GATT status that came with it.
         */
        void onBleState(int state, int status);

        void getdate(byte[] values, int vaLength);

        void onBleHealderMsg();

        void onBleCommonMsg(int type);

        void onBleMsg(int type, String msg);
    }
}
