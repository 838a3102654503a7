/*
 * Tests the over-the-air firmware update that the plugin runs when it finds a robot. Each test
 * starts a local firmware server through Host, calls updateOTA, scans, and simulates a robot
 * reporting a firmware version. It then checks whether a dialog appears, which bytes are written
 * to the robot, and which toast is shown. The server is stopped after every test, so each test can
 * start its own.
 */
package com.raldezo.currencyble.ble;

import static com.raldezo.currencyble.ble.Host.idle;
import static com.raldezo.currencyble.ble.Host.robotFound;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;

import com.raldezo.currencyble.BluetoothClass;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateTest {

    static final String APP_ID = "0123456789abcdef";
    HttpServer server;
    BluetoothClass plugin;
    /**
     * The whole array is compared with the concatenated characteristic writes, so only its full
     * content and order matter.
     */
    byte[] image = "a firmware image of fifty bytes, sent in 3 packets".getBytes();

    @Before
    public void setUp() throws Exception {
        // The server offers "1.9" and "1.10". The test expects "1.10" in the dialog, so versions
        // must compare numerically: as strings, "1.10" would sort below "1.9".
        server = Host.firmwareServer(APP_ID, "1.9", new byte[]{9}, "1.10", image);
        plugin = Host.plugin();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Waits for the server before scanning, then returns the gatt of a simulated robot that
     * reports the given firmware.
     */
    private BluetoothGatt connect(String firmware) throws InterruptedException {
        Host.awaitServer();
        plugin.startScan();
        return robotFound("ROBOT", firmware);
    }

    @Test
    public void newerFirmwareIsSentToTheRobot() throws Exception {
        plugin.updateOTA(APP_ID);
        BluetoothGatt gatt = connect("1.9");
        assertTrue(Host.robotNotifies(gatt, new byte[]{1}));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().contains("1.10"));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Collects every characteristic write in order, so the image must arrive complete and
        // unreordered.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                sent.write(ch.getValue(), 0, ch.getValue().length);
            }
        });
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertArrayEquals(image, sent.toByteArray());
        assertEquals("Please Restart Device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterSendsNothing() throws Exception {
        plugin.updateOTA(APP_ID, "default", "short");
        BluetoothGatt gatt = connect("1.2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1000);
        // Declining must leave the OTA write characteristic untouched, so its value stays null.
        assertNull(gatt.getService(OTAClient.OTA_SERVICE).getCharacteristic(OTAClient.OTA_WRITE).getValue());
    }

    @Test
    public void upToDateRobotIsNotAsked() throws Exception {
        server.stop(0);
        server = Host.firmwareServer("YOUR_OTA_APP_ID", "1.9", image);
        plugin.updateOTA();
        // The robot reports "1.9.0" against the server's "1.9", and no prompt is expected.
        BluetoothGatt gatt = connect("1.9.0");
        assertTrue(Host.robotNotifies(gatt, new byte[]{1}));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void falseTurnsTheUpdateOff() {
        // With "false" the update is off, so no server wait is needed and no dialog may appear.
        plugin.updateOTA(APP_ID, "false");
        plugin.startScan();
        BluetoothGatt gatt = robotFound("ROBOT", "1.2");
        assertTrue(Host.robotNotifies(gatt, new byte[]{1}));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
