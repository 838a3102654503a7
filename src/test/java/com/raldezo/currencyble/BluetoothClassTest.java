/*
 * Robolectric tests that drive the plug-in through its public calls while Host plays Unity, the
 * system and the robot. Each test gets a fresh plug-in from Host.plugin, which also resets the
 * shared singletons. Results are checked through shadows: started activities and services, scan
 * callbacks, GATT characteristic values, toasts and the texts logged for Unity.
 */
package com.raldezo.currencyble;

import static com.raldezo.currencyble.ble.Host.idle;
import static com.raldezo.currencyble.ble.Host.robotFound;
import static com.raldezo.currencyble.ble.Host.unityGot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.raldezo.currencyble.ble.BluetoothLEService;
import com.raldezo.currencyble.ble.Host;
import com.raldezo.currencyble.permissions.PermissionsActivity;
import com.raldezo.currencyble.permissions.PermissionsConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassTest {

    Activity activity;
    BluetoothClass plugin;

    @Before
    public void setUp() throws Exception {
        plugin = Host.plugin();
        activity = UnityPlayer.currentActivity;
    }

    // Asks for location and answers as the user would; returns the result handed back.
    private int askPermissions(int second) {
        assertTrue(plugin.isPermissions());
        plugin.startPermissions();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 200 is the request code the plug-in is expected to use when starting the permission
        // screen.
        assertEquals(200, started.requestCode);
        PermissionsActivity asking = Robolectric.buildActivity(PermissionsActivity.class, started.intent).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        // Nothing has been granted yet, so every configured permission is requested.
        assertArrayEquals(PermissionsConfig.PERMISSIONS, asked);
        if (second == 0) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        }
        asking.onRequestPermissionsResult(PermissionsConfig.REQUEST_CODE, asked, new int[]{0, second});
        assertTrue(asking.isFinishing());
        return shadowOf(asking).getResultCode();
    }

    @Test
    public void locationPermissionGranted() {
        assertEquals(PermissionsActivity.RESULT_GRANTED, askPermissions(0));
        // Once granted, the plug-in reports that no permission request is needed any more.
        assertFalse(plugin.isPermissions());
    }

    @Test
    public void locationPermissionDenied() {
        assertEquals(PermissionsActivity.RESULT_DENIED, askPermissions(-1));
        assertEquals(activity.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothStarts() {
        // The initServicie call inside Host.plugin is expected to have started the service before
        // this test runs.
        assertEquals(BluetoothLEService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(plugin.openBle());
        assertTrue(plugin.isEnabled());
    }

    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void scanConnectsTheRobotByName() {
        plugin.startScan();
        // A name that contains the filter name, here "MY ROBOT 7" with "ROBOT", is enough to
        // connect.
        assertNotNull(robotFound("MY ROBOT 7", "1.0"));
        assertEquals(Arrays.asList("1", "2"), unityGot());
        // Scanning has stopped once the robot is connected.
        assertFalse(scanning());
    }

    @Test
    public void scanConnectsNothingElseAndStopsItself() {
        plugin.startScan();
        assertNull(robotFound("SPEAKER", "1.0"));
        assertNull(robotFound(null, "1.0"));
        assertTrue(unityGot().isEmpty());
        // With no match, the scan is still running after 119 seconds and stops itself by 120.
        idle(119000);
        assertTrue(scanning());
        idle(1000);
        assertFalse(scanning());
    }

    @Test
    public void disconnectAndReconnect() {
        plugin.startScan();
        robotFound("ROBOT", "1.0");
        // Reconnecting while already connected adds nothing to what Unity got. Breaking the link
        // adds "3", and the next reconnection repeats "1" and "2".
        plugin.reconnection();
        idle();
        plugin.breakBle();
        idle();
        plugin.reconnection();
        idle();
        assertEquals(Arrays.asList("1", "2", "3", "1", "2"), unityGot());
    }

    @Test
    public void sendWritesToTheWriteCharacteristic() {
        // Writing before any connection must not fail; the null value checked after connecting
        // shows that nothing was sent.
        plugin.writeData(new byte[]{1});
        plugin.startScan();
        BluetoothGatt gatt = robotFound("ROBOT", "1.0");
        BluetoothGattCharacteristic write = gatt.getService(Host.FEATURES).getCharacteristic(Host.WRITE);
        assertNull(write.getValue());
        plugin.writeData(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, write.getValue());
        // Switching the target to INFO/FIRMWARE sends the next write there. The default target is
        // restored before the check.
        plugin.setReadAndWriteUUID(Host.INFO.toString(), Host.FIRMWARE.toString(), Host.NOTIFY.toString());
        plugin.writeData(new byte[]{4});
        plugin.setReadAndWriteUUID(Host.FEATURES.toString(), Host.WRITE.toString(), Host.NOTIFY.toString());
        assertArrayEquals(new byte[]{4}, gatt.getService(Host.INFO).getCharacteristic(Host.FIRMWARE).getValue());
    }

    @Test
    public void notificationsReachUnityAfterTheFirmwareCheck() {
        // Nothing listens on port 1, so the firmware fetch fails and the check finds nothing
        // newer.
        System.setProperty("currencyble.ota.server", "http://localhost:1/");
        plugin.updateOTA("0123456789abcdef", "default");
        plugin.startScan();
        BluetoothGatt gatt = robotFound("ROBOT", "1.0");
        assertTrue(Host.robotNotifies(gatt, new byte[]{0x01, (byte) 0xA5, 0x3C}));
        // The address is the adapter's own, set by Host.unity, not the robot's. The bytes arrive
        // as upper-case hex: 0x01, 0xA5, 0x3C gives 01A53C.
        assertEquals("Address=AA:BB:CC:DD:EE:FF~uuid=" + Host.NOTIFY + "~data=01A53C", unityGot().get(2));
    }

    @Test
    public void searchingDialog() {
        plugin.showDiaLog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CircularView ripple = dialog.findViewById(R.id.circular_view);
        idle(1000);
        Canvas canvas = new Canvas();
        ripple.draw(canvas);
        // Two rings are expected in the ripple after one second of animation.
        assertEquals(2, shadowOf(canvas).getCirclePaintHistoryCount());
        // Only the RGB part is compared, because each ring's alpha fades with its age.
        assertEquals(activity.getColor(R.color.order06) & 0xFFFFFF, shadowOf(canvas).getDrawnCircle(0).paint.getColor() & 0xFFFFFF);
        dialog.findViewById(R.id.iv_fork).performClick();
        // Clicking the close icon sends "4" to Unity.
        assertEquals(Arrays.asList("4"), unityGot());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // The back key must not dismiss the dialog; only closeDiaLog closes it.
        assertTrue(dialog.isShowing());
        plugin.closeDiaLog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void audioFocus() {
        assertTrue(plugin.getAudioFocus());
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested for the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(am).getLastAudioFocusRequest().streamType);
        assertTrue(plugin.abandonFocus());
    }
}
