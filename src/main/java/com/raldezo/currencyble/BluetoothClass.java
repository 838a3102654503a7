/*
 * Bridges a Unity game to a BLE peripheral by exposing plain methods that Unity calls on a lazily
 * created singleton and by reporting results back through UnitySendMessage. initServicie must run
 * first: it creates the main-thread Handler, fetches the adapter and binds BluetoothLEService,
 * whose instance arrives asynchronously in mServiceConnection. startScan hands mLeScanCallback to
 * that service, and the first device whose name contains BLENAME is connected and kept in
 * mPeripheral, whose callback turns connection events into state strings and notifications into
 * hex messages. updateOTA, when it runs, decides when notifications on FEATURES_NOTIFY are
 * switched on. A progress dialog and audio focus helpers sit alongside these.
 */
package com.raldezo.currencyble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.raldezo.currencyble.ble.BluetoothLEService;
import com.raldezo.currencyble.ble.OTAClient;
import com.raldezo.currencyble.ble.OTAUpdate;
import com.raldezo.currencyble.ble.Peripheral;
import com.raldezo.currencyble.ble.PeripheralCallback;
import com.raldezo.currencyble.permissions.PermissionsActivity;
import com.raldezo.currencyble.permissions.PermissionsChecker;
import com.raldezo.currencyble.permissions.PermissionsConfig;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class BluetoothClass {

    public static BluetoothClass getInstance() {
        return BluetoothHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates instance only when getInstance first touches this class, so
     * creation is lazy and happens once.
     */
    private static class BluetoothHolder {
        public static BluetoothClass instance = new BluetoothClass();
    }

    /**
     * Captured when the singleton is built, so it is whatever Unity activity is current at the
     * first getInstance call.
     */
    Activity activity = UnityPlayer.currentActivity;
    private static final String TAG = "BluetoothClass";

    /**
     * bluetooth device name to match while scanning
     **/
    static String BLENAME = "ROBOT BLUETOOTH";

    // service, write and notify characteristic UUIDs
    static UUID FEATURES_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805F9B34FB");
    static UUID FEATURES_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805F9B34FB");
    static UUID FEATURES_NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805F9B34FB");

    /**
     * The bluetooth adapter
     **/
    BluetoothAdapter blueadapter;
    // BluetoothService
    BluetoothLEService mBluetoothLEService;
    // BluetoothDevice
    Peripheral mPeripheral;
    /**
     * Created in initServicie on the main looper; startScan's timeout and stopScan both use it.
     */
    Handler mHandler;
    //audio focus
    AudioManager am;
    AudioManager.OnAudioFocusChangeListener listener;

    //just show and close the dialog
    MyDialog dialog;
    // OTAUpdate
    OTAUpdate mOTAUpdate;
     /* external method*/



    public boolean isPermissions() {
        // Returns whatever lacksPermissions reports for the configured permission set.
        return PermissionsChecker.getInstance(activity).lacksPermissions(PermissionsConfig.PERMISSIONS);
    }

    public void startPermissions() {
        // Request code 200 identifies this request in the activity's result callback.
        PermissionsActivity.startActivityForResult(activity, 200, PermissionsConfig.PERMISSIONS);
    }

    public void initServicie() {
        mHandler = new Handler(activity.getMainLooper());

        blueadapter = BluetoothAdapter.getDefaultAdapter();
        // The service is both started and bound: a started service keeps running after unbinding,
        // while the binding supplies the local instance.
        activity.startService(new Intent(activity, BluetoothLEService.class));
        // Binding completes later in mServiceConnection, so mBluetoothLEService stays null until
        // then and startScan, stopScan and breakBle do nothing before that.
        activity.bindService(new Intent(activity, BluetoothLEService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    public boolean openBle() {
        // enable() only begins turning the adapter on; the result says whether that began, not
        // that it is on yet.
        return blueadapter == null ? false : blueadapter.enable();
    }

    public boolean isEnabled() {
        return blueadapter == null ? false : blueadapter.isEnabled();
    }

    public void setReadAndWriteUUID(String sendServiceUUID, String sendWriteUUID, String readUUID) {

        // UUID.fromString throws on a malformed string. These static fields are read on each write
        // and each notify setup, so new values apply from the next call.
        FEATURES_SERVICE = UUID.fromString(sendServiceUUID);
        FEATURES_WRITE = UUID.fromString(sendWriteUUID);
        FEATURES_NOTIFY = UUID.fromString(readUUID);
    }

    public void setBleName(String bleName) {

        BLENAME = bleName;
    }


    public void updateOTA() {
        // Overloads chain down to the varargs form, e.g. updateOTA() ends as updateOTA("default",
        // "default", "default"); "default" has 7 characters and is not "false", so it changes
        // nothing.
        updateOTA("default");
    }

    public void updateOTA(String appId) {
        updateOTA(appId, "default");
    }

    public void updateOTA(String appId, String isOpen) {
        updateOTA(appId, isOpen, "default");
    }


    // long arguments are taken as the app id, "false" disables the update
    public void updateOTA(String... args) {

        String appId = "YOUR_OTA_APP_ID";
        boolean update = true;
        for (String s: args) {
            // Any argument of 16 or more characters replaces appId, so the last such one wins;
            // shorter strings other than "false" are ignored.
            if (s.length() >= 16){
                appId = s;
            }
            else if (s.equals("false")){
                update = false;
            }
        }

        // With update false, mOTAUpdate stays as it was; if it is still null, onServicesDiscovered
        // enables notifications directly instead.
        if (update) {
            mOTAUpdate = OTAUpdate.getInstance(activity);
            mOTAUpdate.setAppID(appId);
            mOTAUpdate.updateOnlineConfig();
            mOTAUpdate.setSuccessMessage("Please Restart Device.");
            OTAClient.setUpdateInterval(30);
            mOTAUpdate.setOTAUpdateListener(new OTAUpdate.OTAUpdateListener() {
                @Override
                public void onCheckOTAUpdateFinished(boolean isNewFirmware) {
                    // Runs once the OTA check ends, whether or not new firmware was found; before
                    // a device is connected there is nothing to enable.
                    if (mPeripheral != null) {
                        // Notifications on FEATURES_NOTIFY are switched on after the OTA check.
                        mPeripheral.setNotify(FEATURES_SERVICE, FEATURES_NOTIFY, true);
                    }
                }

                @Override
                public void onReadyStartOTA() {

                    Log.e(TAG, "==========onReadyStartOTA");
                }

                @Override
                public void onCancelStartOTA() {
                    Log.e(TAG, "==========onCancelStartOTA");
                }
            });
        }

    }

    // Start scanning for the device.
    public void startScan() {
        // Without a bound service no scan starts and no timeout is posted.
        if (mBluetoothLEService != null) {
            mBluetoothLEService.startScan(mLeScanCallback);

            // 120 * 1000 = 120000 ms, after which the scan stops itself even if no device matched.
            mHandler.postDelayed(new Runnable() {  //stop scanning after 120s
                @Override
                public void run() {
                    Log.e(TAG, "bytes is stopScan");
                    stopScan();
                }
            }, 120 * 1000);

        }
    }

    // stop scan and the delayed stop handler
    public void stopScan() {
        if (mHandler != null) {
            // Passing null removes every pending callback on this Handler, which cancels the
            // 120-second timeout along with anything else posted to it.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mBluetoothLEService != null) {
            mBluetoothLEService.stopScan(mLeScanCallback);
        }
    }

    // disconnect device
    public void breakBle() {

        if (mBluetoothLEService != null) {
            mBluetoothLEService.disconnectAllPeripheral();
        }
    }

    public void reconnection() {

        // Reconnects only an existing peripheral in state 2; Unity gets "1" before connect is
        // called.
        if (mPeripheral != null && mPeripheral.getState() == 2) {
            returnUnityState("1");
            mPeripheral.connect();
        }

    }

    // write data
    public void writeData(byte[] bytes) {

        if (mPeripheral != null) {
            Log.e(TAG, "bytes is Have data");
            // Uses the current static service and write UUIDs; the final true is passed straight
            // to Peripheral.write.
            mPeripheral.write(FEATURES_SERVICE, FEATURES_WRITE, bytes, true);
        }
    }

    /**
     * Name of the Unity GameObject that receives OnBluetoothState and OnBluetoothMessage.
     */
    static String SCRIPT = "BluetoothEventObj";


    public void setReturnScript(String script) {

        SCRIPT = script;
    }

    public void returnUnityState(String state) {

        UnityPlayer.UnitySendMessage(SCRIPT, "OnBluetoothState", state);
    }

    public void returnUnityMessage(String message) {

        UnityPlayer.UnitySendMessage(SCRIPT, "OnBluetoothMessage", message);
    }

    //show the dialog
    public void showDiaLog() {

        // Dismisses any earlier dialog first so repeated calls do not stack them.
        closeDiaLog();
        dialog = new MyDialog.Builder(activity)
                .view(R.layout.dialog_item_layout)
                .style(R.style.DialogStyleCitys)
                .addViewOnclick(R.id.iv_fork, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The close icon only sends "4" to Unity and does not dismiss; with
                        // setCancelable(false) below, the dialog goes away only through
                        // closeDiaLog.
                        returnUnityState("4");
                    }
                }).build();
        // The view lookup follows build(), after the layout has been attached to the dialog.
        CircularView circularView = (CircularView) MyDialog.getView(R.id.circular_view);
        circularView.setDuration(9000);
        circularView.setInitialRadius(10);
        circularView.setSpeed(800);
        circularView.setMaxRadius(800);
        circularView.setColor(activity.getResources().getColor(R.color.order06));
        circularView.start();

        dialog.setCancelable(false);
        dialog.show();
    }

    public void closeDiaLog() {

        if (dialog != null) {

            dialog.dismiss();
        }
    }

    public boolean getAudioFocus() {

        // AudioManager and a no-op listener are created on first use and reused, so abandonFocus
        // can release the same listener.
        if (am == null || listener == null) {
            am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            listener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }

        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                am.requestAudioFocus(listener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }

    public boolean abandonFocus() {
        // Returns false when getAudioFocus was never called, since no listener exists to release.
        return listener != null ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.abandonAudioFocus(listener) : false;
    }


    public String bytes2hex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for(byte b:bytes) {
            // The mask is needed because b is sign-extended: for 0xA0 (-96) b>>4 is -6, and -6 &
            // 0x0F gives 10, 'A'. So {0x1F, 0xA0} becomes "1FA0".
            int h = (b>>4)&0x0F;
            sb.append((char) getHex(h));
            h = (b & 0x0F);
            sb.append((char) getHex(h));
        }

        return sb.toString();
    }

    // upper-case hex digit
    public int getHex(int value) {
        // Only 0..15 gives a hex digit, and bytes2hex passes nothing else.
        if(value >= 10) {
            // For 11: 'A' (65) - 10 + 11 = 66, which is 'B'.
            return 'A' - 10 + value;
        } else {
            return '0' + value;
        }
    }

    /**
     * internal method
     **/


    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The scan callback may come on a binder thread; the matching and connecting below run
            // on the UI thread so they share mPeripheral and the Handler with the other UI-thread
            // code.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Devices that report no name are skipped, since they cannot be matched
                    // against BLENAME.
                    if (device != null && device.getName() != null) {
                        // Matching is by substring, so any name that contains BLENAME qualifies.
                        if (device.getName().contains(BLENAME) && (mPeripheral == null || mPeripheral.getState() == 2)) {
                            // Stopping the scan first also cancels the pending timeout.
                            stopScan();
                            // mPeripheral is replaced only once the previous one is disconnected.
                            mPeripheral = mBluetoothLEService.connect(device.getAddress());
                            mPeripheral.setCallback(new PeripheralCallback() {
                                @Override
                                public void onConnected(Peripheral peripheral) {
                                    super.onConnected(peripheral);

                                    // Unity state codes sent from here: "1" while connecting, "2"
                                    // when connected and "3" when disconnected.
                                    returnUnityState("2");
                                }

                                @Override
                                public void onDisconnected(Peripheral peripheral) {
                                    super.onDisconnected(peripheral);

                                    returnUnityState("3");
                                }

                                @Override
                                public void onConnecting(Peripheral peripheral) {
                                    super.onConnecting(peripheral);

                                    returnUnityState("1");
                                }

                                @Override
                                public void onServicesDiscovered(Peripheral peripheral, int status) {
                                    super.onServicesDiscovered(peripheral, status);
                                    if (mOTAUpdate == null) {
                                        // Without an OTA updater, notifications are enabled right
                                        // away; otherwise onCheckOTAUpdateFinished enables them.
                                        peripheral.setNotify(FEATURES_SERVICE, FEATURES_NOTIFY, true);
                                    }
                                    // Service discovery and characteristic reads are passed on to
                                    // the OTA singleton on each connection, whether or not
                                    // updateOTA ran.
                                    OTAUpdate.getInstance(activity).onServicesDiscovered(peripheral, status);

                                }

                                @Override
                                public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
                                    super.onCharacteristicRead(peripheral, characteristic, status);
                                    OTAUpdate.getInstance(activity).onCharacteristicRead(peripheral, characteristic, status);
                                }

                                @Override
                                public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
                                    super.onCharacteristicChanged(peripheral, characteristic);

                                    byte[] data = characteristic.getValue();
                                    if (data != null) {
                                        // Fields are joined with "~", e.g. "Address=<local adapter
                                        // address>~uuid=<characteristic uuid>~data=1FA0"; the
                                        // address is the phone's adapter address, not the
                                        // peripheral's.
                                        String text = "Address="+blueadapter.getAddress()+"~uuid="+ characteristic.getUuid()+"~data="+bytes2hex(data);
                                        returnUnityMessage(text);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    };


    ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast assumes the binder is the service's in-process LocalBinder, which holds
            // because the service is bound from the same app.
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) rawBinder).getService();
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Runs only if the service process dies unexpectedly; the null makes the other methods
            // skip their service calls until the service is bound again.
            mBluetoothLEService = null;
        }
    };

}
