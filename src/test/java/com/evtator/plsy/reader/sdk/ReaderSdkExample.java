/*
 * Runs the reader SDK end to end against a simulated reader that holds the card from a properties
 * file. The transport named by the "transport" system property picks the IReader implementation
 * and how its port is opened. The test then reads the SAM ID, finds and selects the ID card, reads
 * its base and appended-address messages, and searches for an A card to print its CID in hex.
 * Every SDK result passes through check, which throws on a negative code and otherwise returns the
 * value. The port is closed in finally, and the Bluetooth link is stopped there if one was
 * started.
 */
package com.evtator.plsy.reader.sdk;

import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_DIR_OUT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.ble.BleImpl;
import com.evtator.plsy.reader.sdk.bt.BTImpl;
import com.evtator.plsy.reader.sdk.ccid.CCIDImpl;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.intf.IReader;
import com.evtator.plsy.reader.sdk.serial.SerialImpl;
import com.evtator.plsy.reader.sdk.usb.USBImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.reader.SimulatedBleLink;
import stubs.reader.SimulatedBluetoothLink;
import stubs.reader.SimulatedReader;
import stubs.reader.SimulatedUsbDevice;

/**
 * Example: reads an ID card and an A card with the reader SDK over one transport, as an app does.
 * The reader is the simulated one, holding the given card.
 *
 *     mvn -B -q test -Dtest=ReaderSdkExample -Dtransport=serial|usb|bt|ble|ccid -Dcard=stubs/sample-card.properties
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSdkExample {

    @Test
    public void run() throws Exception {
        // With no -Dtransport the run uses Bluetooth, so a plain test run still needs no extra
        // properties.
        String transport = System.getProperty("transport", "bt");
        File cardFile = new File(System.getProperty("card", "stubs/sample-card.properties"));
        // attach makes this reader the current simulated one, and placeCard puts the card on it
        // before any read is tried.
        SimulatedReader device = SimulatedReader.attach(SimulatedReader.fromFile(cardFile));
        device.placeCard();
        System.out.println("transport: " + transport + ", card: " + cardFile);

        Context context = RuntimeEnvironment.getApplication();
        // The same BluetoothDevice serves both the bt and ble cases; the simulated link is started
        // on it before the SDK opens it.
        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // btLink stays null unless the bt case runs, so finally stops only a link this method
        // started.
        SimulatedBluetoothLink btLink = null;
        IReader reader;
        int ret;
        switch (transport) {
            case "serial":
                reader = new SerialImpl();
                ret = reader.SDT_OpenPort("/dev/ttyS4", 115200);
                break;
            case "usb":
                UsbManager usbManager = context.getSystemService(UsbManager.class);
                reader = new USBImpl();
                // The simulated device has a bulk IN and OUT endpoint pair; such a reader opens
                // with 1, which check accepts because only negative codes fail.
                ret = reader.SDT_OpenPort(usbManager, SimulatedUsbDevice.plugIn(usbManager,
                        SimulatedUsbDevice.USB_VID, SimulatedUsbDevice.USB_PID, USB_DIR_IN, USB_DIR_OUT));
                break;
            case "bt":
                // The link must be running before SDT_OpenPort, or the open has nothing to connect
                // to.
                btLink = SimulatedBluetoothLink.start(btDevice, device);
                reader = new BTImpl();
                ret = reader.SDT_OpenPort(btDevice);
                break;
            case "ble":
                SimulatedBleLink.start(btDevice, device);
                reader = new BleImpl(context);
                ret = reader.SDT_OpenPort(btDevice);
                break;
            case "ccid":
                reader = new CCIDImpl();
                ret = reader.SDT_OpenPort();
                break;
            default:
                throw new IllegalArgumentException("unknown transport " + transport);
        }
        try {
            // The open result is checked inside try, so a failed open still reaches SDT_ClosePort
            // in finally.
            check("open", ret);

            Info.SAMIDInfo sam = new Info.SAMIDInfo();
            check("SAM ID", reader.SDT_GetSAMIDToStr(sam));
            System.out.println("SAM ID: " + sam.SAMID);

            // These 4- and 8-byte buffers only receive output; their contents are never printed.
            check("find", reader.SDT_FindIDCard(new byte[4]));
            check("select", reader.SDT_SelectIDCard(new byte[8]));
            Info.IDCardInfo card = new Info.IDCardInfo();
            check("base message", reader.RTN_ReadBaseMsg(card));
            System.out.println("name: " + card.name + ", gender: " + card.gender + ", nation: " + card.nation
                    + ", birthday: " + card.birthday);
            System.out.println("address: " + card.address);
            System.out.println("id: " + card.id);
            Info.MoreAddrInfo more = new Info.MoreAddrInfo();
            check("appended address", reader.RTN_ReadNewAppMsg(more));
            System.out.println("appended address: " + more.address);

            check("A card search", reader.RTN_TypeASearch());
            byte[] cid = new byte[16];
            // check returns the byte count from RTN_TypeAReadCID, so only cid[0..len-1] is
            // printed; a 4-byte CID gives 8 hex digits, and the rest of the 16-byte buffer is
            // ignored.
            int len = check("A card CID", reader.RTN_TypeAReadCID(cid));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < len; i++) {
                hex.append(String.format("%02X", cid[i]));
            }
            System.out.println("A card CID: " + hex);
        } finally {
            // The close result is printed rather than checked, so a close error cannot replace an
            // exception thrown in try.
            System.out.println("close: " + reader.SDT_ClosePort());
            if (btLink != null) {
                btLink.stop();
            }
        }
    }

    /**
     * Turns any negative SDK return code into an AssertionError naming the step, and passes zero
     * or a positive length through unchanged.
     */
    private static int check(String step, int ret) {
        if (ret < 0) {
            throw new AssertionError(step + " failed: " + ret);
        }
        return ret;
    }
}
