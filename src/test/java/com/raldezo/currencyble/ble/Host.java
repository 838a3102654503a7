/*
 * Stands in for Unity, Android and the robot around the plug-in. unity resets the singletons and
 * wires the service binding, and plugin builds a bound plug-in on top of it. firmwareServer serves
 * images over HTTP. robotFound answers the scan and completes the connection, discovery and
 * firmware read, and robotNotifies delivers one notification. Events reach the plug-in through the
 * main looper, so each step ends with idle, which runs posted work such as Peripheral's callbacks.
 */
package com.raldezo.currencyble.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import com.raldezo.currencyble.BluetoothClass;
import com.raldezo.currencyble.permissions.PermissionsChecker;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import firmwareserver.FirmwareServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// Plays Unity, Android and the robot around the plug-in, through Robolectric's shadows.
public class Host {

    public static final UUID FEATURES = uuid("ae00"), WRITE = uuid("ae01"), NOTIFY = uuid("ae02"),
            INFO = uuid("180a"), FIRMWARE = uuid("2a26");

    /**
     * Places a 16-bit id into the Bluetooth base UUID: "ae00" gives
     * 0000ae00-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    // Unity's activity and the service binding that Android makes; the process's singletons anew.
    public static void unity() throws Exception {
        // Clears the static instances of OTAUpdate and PermissionsChecker by reflection, so no
        // listener, context or state from an earlier test survives.
        for (Field f : new Field[]{OTAUpdate.class.getDeclaredField("sInstance"),
                PermissionsChecker.class.getDeclaredField("mPermissionsChecker")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Bind requests for BluetoothLEService now get the binder of a service built here, so
        // getService returns that service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BluetoothLEService.class),
                Robolectric.setupService(BluetoothLEService.class).onBind(null));
    }

    // The plug-in looking for "ROBOT", its service bound.
    public static BluetoothClass plugin() throws Exception {
        unity();
        BluetoothClass plugin = new BluetoothClass();
        plugin.setBleName("ROBOT");
        plugin.initServicie();
        // Runs the queued binding callback, so the service is ready when plugin returns.
        idle();
        return plugin;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Starts the firmware server stand-in with the app id's versions and images.
    public static HttpServer firmwareServer(String appId, Object... versionsAndImages) throws IOException {
        // The layout is root/appId/version.bin, and the server is given the root. The arguments
        // alternate a version and its image bytes.
        File folder = Files.createTempDirectory("firmware").resolve(appId).toFile();
        folder.mkdir();
        for (int i = 0; i < versionsAndImages.length; i += 2) {
            Files.write(new File(folder, versionsAndImages[i] + ".bin").toPath(), (byte[]) versionsAndImages[i + 1]);
        }
        // Port 0 lets the system pick a free port, which is then written into the property
        // OTAUpdate reads.
        HttpServer server = FirmwareServer.start(folder.getParentFile(), 0);
        System.setProperty("currencyble.ota.server", "http://localhost:" + server.getAddress().getPort() + "/");
        return server;
    }

    // Waits for the firmware server's answer.
    public static void awaitServer() throws InterruptedException {
        // Must follow updateOTA, which is what starts mConfigThread.
        OTAUpdate.getInstance(UnityPlayer.currentActivity).mConfigThread.join();
    }

    // The texts that Unity received.
    public static List<String> unityGot() {
        List<String> got = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Keeps everything after the first two space-separated words of each Unity log line.
            got.add(item.msg.split(" ", 3)[2]);
        }
        return got;
    }

    // The robot answers the scan; returns the connected gatt that the plug-in opened, or null.
    public static BluetoothGatt robotFound(String name, String firmware) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // Iterates over a copy, because a callback can stop the scan and change the adapter's list
        // mid-iteration.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -40, new byte[0]);
        }
        idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // No GATT means the plug-in did not connect for this name.
        if (gatts.isEmpty()) {
            return null;
        }
        // Takes the last GATT in the list, the most recently opened one.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        for (UUID[] s : new UUID[][]{{FEATURES, WRITE, NOTIFY}, {INFO, FIRMWARE}, {OTAClient.OTA_SERVICE, OTAClient.OTA_WRITE}}) {
            BluetoothGattService service = new BluetoothGattService(s[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID c : Arrays.copyOfRange(s, 1, s.length)) {
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c, 0x1A, 0x11);
                // Every characteristic gets a client configuration descriptor, so setNotify can
                // find one.
                ch.addDescriptor(new BluetoothGattDescriptor(Peripheral.CLIENT_CONFIG, 0x11));
                service.addCharacteristic(ch);
                shadowOf(gatt).allowCharacteristicNotification(ch);
            }
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Reports the connection, which makes Peripheral start service discovery; idle then
        // delivers both posted events.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        BluetoothGattCharacteristic version = gatt.getService(INFO).getCharacteristic(FIRMWARE);
        version.setValue(firmware);
        // Delivers the firmware read that OTAUpdate compares with the server version.
        shadowOf(gatt).readIncomingCharacteristic(version);
        idle();
        return gatt;
    }

    // The robot notifies on NOTIFY when its client configuration is on; true if it was.
    public static boolean robotNotifies(BluetoothGatt gatt, byte[] data) {
        BluetoothGattCharacteristic ch = gatt.getService(FEATURES).getCharacteristic(NOTIFY);
        // The descriptor holds the enable value only if the plug-in wrote it through setNotify.
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ch.getDescriptor(Peripheral.CLIENT_CONFIG).getValue())) {
            return false;
        }
        ch.setValue(data);
        // Calls the GATT callback directly, the way the robot's notification would arrive; idle
        // then runs the re-posted event.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
        return true;
    }
}
