/*
 * Bound service that hands its own instance to local clients through LocalBinder. It scans with
 * the default adapter and creates and tracks one Peripheral per connect call. Clients bind, call
 * getService, then connect by address; disconnectAllPeripheral later disconnects every peripheral
 * made so far.
 */
package com.raldezo.currencyble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLEService extends Service {

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    // every peripheral this service made, for disconnectAllPeripheral
    private final List<Peripheral> mPeripherals = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The same callback object has to be passed to stopScan, because the adapter identifies the
     * scan by that callback.
     */
    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter.getDefaultAdapter().startLeScan(callback);
    }

    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(callback);
    }

    // Makes a peripheral for the device at this address and starts its connection.
    public Peripheral connect(String address) {
        // Connecting to the same address twice creates two peripherals, and both stay in the list.
        Peripheral peripheral = new Peripheral(this, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        mPeripherals.add(peripheral);
        peripheral.connect();
        return peripheral;
    }

    /**
     * This only disconnects: the peripherals stay in the list, so a later call disconnects them
     * again.
     */
    public void disconnectAllPeripheral() {
        for (Peripheral peripheral : mPeripherals) {
            peripheral.disconnect();
        }
    }
}
