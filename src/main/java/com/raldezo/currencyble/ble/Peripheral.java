/*
 * Wraps one Bluetooth LE device and its GATT connection. connect opens or reopens the link. The
 * GATT callbacks update the state and are re-posted to the main looper for the PeripheralCallback.
 * write, read and setNotify reach characteristics by service and characteristic UUID. Service
 * discovery starts automatically after each connection, and the lookups only find characteristics
 * after it, so those calls return false until then.
 */
package com.raldezo.currencyble.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

// One Bluetooth LE device and its GATT connection; its events reach the callback on the main thread.
public class Peripheral extends BluetoothGattCallback {

    public static final int STATE_CONNECTING = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 2;

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    /**
     * The default instance's methods do nothing, so events that arrive before setCallback are
     * dropped rather than failing.
     */
    private PeripheralCallback mCallback = new PeripheralCallback();
    /**
     * Volatile because the GATT callbacks write it off the main thread, while callers read it from
     * elsewhere.
     */
    private volatile int mState = STATE_DISCONNECTED;

    public Peripheral(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void setCallback(PeripheralCallback callback) {
        mCallback = callback;
    }

    public int getState() {
        return mState;
    }

    public void connect() {
        mState = STATE_CONNECTING;
        // The first connection creates the GATT object with autoConnect false. Later calls reuse
        // it, since disconnect never closes it.
        if (mGatt == null) {
            // Only the first connection is announced here: a reconnection is announced by its caller.
            mHandler.post(() -> mCallback.onConnecting(this));
            mGatt = mDevice.connectGatt(mContext, false, this);
        } else {
            mGatt.connect();
        }
    }

    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    public boolean write(UUID service, UUID characteristic, byte[] data, boolean withResponse) {
        BluetoothGattCharacteristic ch = find(service, characteristic);
        if (ch == null) {
            return false;
        }
        ch.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        ch.setValue(data);
        // Returns whether the write was started; this class reports no write outcome to the
        // callback.
        return mGatt.writeCharacteristic(ch);
    }

    public boolean read(UUID service, UUID characteristic) {
        BluetoothGattCharacteristic ch = find(service, characteristic);
        // False when the characteristic is unknown or the read could not start; otherwise the
        // value arrives later through onCharacteristicRead.
        return ch != null && mGatt.readCharacteristic(ch);
    }

    public boolean setNotify(UUID service, UUID characteristic, boolean enable) {
        BluetoothGattCharacteristic ch = find(service, characteristic);
        BluetoothGattDescriptor config = ch == null ? null : ch.getDescriptor(CLIENT_CONFIG);
        // Notifications need both the local flag and the client configuration descriptor written
        // on the device, so a characteristic without that descriptor is refused.
        if (config == null || !mGatt.setCharacteristicNotification(ch, enable)) {
            return false;
        }
        config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mGatt.writeDescriptor(config);
    }

    BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        // Null before the first connect, and for any service the last discovery did not find.
        BluetoothGattService s = mGatt == null ? null : mGatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mState = STATE_CONNECTED;
            // The posted lambdas read mCallback when they run, so a callback set just before that
            // still receives the event.
            mHandler.post(() -> mCallback.onConnected(this));
            // Discovery starts on every connection, reconnections included, so
            // onServicesDiscovered follows each onConnected.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mState = STATE_DISCONNECTED;
            mHandler.post(() -> mCallback.onDisconnected(this));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mHandler.post(() -> mCallback.onServicesDiscovered(this, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mHandler.post(() -> mCallback.onCharacteristicRead(this, characteristic, status));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mHandler.post(() -> mCallback.onCharacteristicChanged(this, characteristic));
    }
}
