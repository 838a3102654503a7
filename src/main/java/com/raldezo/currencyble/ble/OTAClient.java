/*
 * Streams a firmware image to the OTA write characteristic in 20-byte chunks. The pace is set by a
 * timer on the main looper, not by write acknowledgements. start posts the first run; each run
 * writes one chunk at mOffset, advances it, and reposts itself until the image is done. A toast
 * reports success or failure.
 */
package com.raldezo.currencyble.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.raldezo.currencyble.R;

import java.util.Arrays;
import java.util.UUID;

// Sends a firmware image to the robot's OTA characteristic, one packet every update interval.
public class OTAClient implements Runnable {

    public static final UUID OTA_SERVICE = UUID.fromString("0000ae10-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_WRITE = UUID.fromString("0000ae11-0000-1000-8000-00805f9b34fb");
    static final int PACKET_SIZE = 20;

    /**
     * Static, so a change affects every transfer, including one already running, from its next
     * packet onward.
     */
    private static int sUpdateInterval = 30;

    private final Context mContext;
    private final Peripheral mPeripheral;
    private final byte[] mImage;
    private final String mSuccessMessage;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mOffset;

    // milliseconds between two packets
    public static void setUpdateInterval(int interval) {
        sUpdateInterval = interval;
    }

    OTAClient(Context context, Peripheral peripheral, byte[] image, String successMessage) {
        mContext = context;
        mPeripheral = peripheral;
        mImage = image;
        mSuccessMessage = successMessage;
    }

    void start() {
        mHandler.post(this);
    }

    @Override
    public void run() {
        // For a 45-byte image the chunks are 0–20, 20–40, then 40–45: three writes with two delays
        // between them.
        int end = Math.min(mOffset + PACKET_SIZE, mImage.length);
        if (!mPeripheral.write(OTA_SERVICE, OTA_WRITE, Arrays.copyOfRange(mImage, mOffset, end), true)) {
            Toast.makeText(mContext, R.string.ota_fail, Toast.LENGTH_LONG).show();
            // Nothing reposts this runnable after a failed write, so the transfer stops at this
            // offset.
            return;
        }
        mOffset = end;
        if (mOffset < mImage.length) {
            mHandler.postDelayed(this, sUpdateInterval);
        } else {
            Toast.makeText(mContext, mSuccessMessage, Toast.LENGTH_LONG).show();
        }
    }
}
