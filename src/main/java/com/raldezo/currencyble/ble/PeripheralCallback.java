package com.raldezo.currencyble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

// Hears a Peripheral's events on the main thread; each method does nothing until overridden.
public class PeripheralCallback {

    public void onConnecting(Peripheral peripheral) {
    }

    public void onConnected(Peripheral peripheral) {
    }

    public void onDisconnected(Peripheral peripheral) {
    }

    public void onServicesDiscovered(Peripheral peripheral, int status) {
    }

    public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
    }
}
