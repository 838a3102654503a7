/*
 * Runs the plug-in through a whole session in the order Unity makes its calls, with a real HTTP
 * firmware server and a played robot. Instead of asserting, it prints what the robot received and
 * every text logged for Unity.
 */
package com.raldezo.currencyble;

import static com.raldezo.currencyble.ble.Host.idle;

import android.bluetooth.BluetoothGatt;

import com.raldezo.currencyble.ble.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The plug-in started as Unity starts it, the robot and firmware server played. README: Start.
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    @Test
    public void start() throws Exception {
        // The server offers version 1.0 and the robot reports 1.0, so compareVersions returns 0
        // and no update dialog appears.
        Host.firmwareServer("0123456789abcdef", "1.0", new byte[]{1, 2, 3});
        Host.unity();

        BluetoothClass plugin = BluetoothClass.getInstance();
        plugin.setReturnScript("BluetoothEventObj");
        plugin.setBleName("ROBOT");
        plugin.initServicie();
        // Lets the service binding complete before openBle.
        idle();
        plugin.openBle();
        plugin.updateOTA("0123456789abcdef");
        // Joining the fetch thread makes the server version known before the robot's firmware is
        // read.
        Host.awaitServer();
        plugin.showDiaLog();
        plugin.startScan();
        BluetoothGatt gatt = Host.robotFound("MY ROBOT 1", "1.0");
        plugin.closeDiaLog();
        plugin.writeData(new byte[]{0x10, 0x20});
        System.out.println("robot received: " + plugin.bytes2hex(gatt.getService(Host.FEATURES).getCharacteristic(Host.WRITE).getValue()));
        Host.robotNotifies(gatt, new byte[]{(byte) 0xCA, (byte) 0xFE, 0x01});
        plugin.breakBle();
        idle();
        plugin.reconnection();
        idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity got: " + item.msg);
        }
    }
}
