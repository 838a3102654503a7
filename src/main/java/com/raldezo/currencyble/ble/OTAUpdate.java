package com.raldezo.currencyble.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.raldezo.currencyble.R;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Checks the robot's firmware against the server's newest for the app id and offers to send it.
 * The server (system property currencyble.ota.server) answers GET {address}{app id} with the image,
 * its version in the header Firmware-Version.
 */
public class OTAUpdate {

    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public interface OTAUpdateListener {
        void onCheckOTAUpdateFinished(boolean isNewFirmware);

        void onReadyStartOTA();

        void onCancelStartOTA();
    }

    private static OTAUpdate sInstance;

    private Context mContext;
    private String mAppID;
    private String mSuccessMessage;
    private OTAUpdateListener mListener;
    // what the server answered, null until it has
    private volatile String mServerVersion;
    private volatile byte[] mImage;
    Thread mConfigThread;

    // One per process; it shows its question on the context it was last given.
    public static synchronized OTAUpdate getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OTAUpdate();
        }
        sInstance.mContext = context;
        return sInstance;
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public void setSuccessMessage(String successMessage) {
        mSuccessMessage = successMessage;
    }

    public void setOTAUpdateListener(OTAUpdateListener listener) {
        mListener = listener;
    }

    // Asks the server, off the main thread, for the app id's newest firmware.
    public void updateOnlineConfig() {
        final String address = System.getProperty("currencyble.ota.server", "http://localhost:8765/") + mAppID;
        mConfigThread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] image = new byte[connection.getContentLength()];
                    try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                        in.readFully(image);
                    }
                    mImage = image;
                    mServerVersion = connection.getHeaderField("Firmware-Version");
                }
            } catch (Exception e) {
                // no server: the check finds nothing newer
            }
        });
        mConfigThread.start();
    }

    // A connection's services are known: read the robot's firmware version.
    public void onServicesDiscovered(Peripheral peripheral, int status) {
        if (mListener != null && !peripheral.read(DEVICE_INFORMATION, FIRMWARE_REVISION)) {
            mListener.onCheckOTAUpdateFinished(false);
        }
    }

    public void onCharacteristicRead(final Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        if (mListener == null || !FIRMWARE_REVISION.equals(characteristic.getUuid())) {
            return;
        }
        String current = status == BluetoothGatt.GATT_SUCCESS ? characteristic.getStringValue(0) : null;
        final String newest = mServerVersion;
        boolean isNew = current != null && newest != null && compareVersions(newest, current) > 0;
        mListener.onCheckOTAUpdateFinished(isNew);
        if (!isNew) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.ota_has_udpate)
                .setMessage(mContext.getString(R.string.ota_current_version, current) + "\n"
                        + mContext.getString(R.string.ota_new_version, newest))
                .setCancelable(false)
                .setPositiveButton(R.string.ota_update, (dialog, which) -> {
                    mListener.onReadyStartOTA();
                    new OTAClient(mContext, peripheral, mImage, mSuccessMessage).start();
                })
                .setNegativeButton(R.string.ota_later, (dialog, which) -> mListener.onCancelStartOTA())
                .show();
    }

    // Compares two versions part by part as numbers: 1.10 is newer than 1.9.
    public static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
