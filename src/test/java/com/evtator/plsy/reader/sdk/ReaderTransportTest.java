/*
 * Opens each transport implementation against the simulated reader and checks the same reads
 * through it. setUp attaches a fresh reader holding the sample card before every test. The shared
 * helpers are psamApduOfGivenLength, which checks a PSAM reset and APDU, and readCardAndClose,
 * which checks the SAM ID and the ID card fields. readCardAndClose ends by closing the port, so
 * each test calls it last.
 */
package com.evtator.plsy.reader.sdk;

import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_DIR_OUT;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.ble.BleImpl;
import com.evtator.plsy.reader.sdk.bt.BTImpl;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.intf.IReader;
import com.evtator.plsy.reader.sdk.serial.SerialImpl;
import com.evtator.plsy.reader.sdk.usb.USBImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import stubs.reader.SimulatedBleLink;
import stubs.reader.SimulatedBluetoothLink;
import stubs.reader.SimulatedReader;
import stubs.reader.SimulatedUsbDevice;

/** Open a reader, read the ID card and close, over each transport and through CommonSerialPort. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTransportTest {
    private SimulatedReader mReader;

    @Before
    public void setUp() throws Exception {
        // A new reader is attached for every test, so a card or link state left by one test does
        // not reach the next.
        mReader = SimulatedReader.attach(SimulatedReader.fromFile(new File("stubs/sample-card.properties")));
        mReader.placeCard();
    }

    /** Reads the SAM ID and the ID card through an open reader, then closes it. */
    static void readCardAndClose(IReader reader) {
        Info.SAMIDInfo sam = new Info.SAMIDInfo();
        assertEquals(0, reader.SDT_GetSAMIDToStr(sam));
        // The expected SAM ID and the card fields below come from stubs/sample-card.properties.
        assertEquals("05.03-20240101-0000001234-0012345678", sam.SAMID);
        assertEquals(0, reader.SDT_FindIDCard(new byte[4]));
        assertEquals(0, reader.SDT_SelectIDCard(new byte[8]));
        Info.IDCardInfo card = new Info.IDCardInfo();
        assertEquals(0, reader.RTN_ReadBaseMsg(card));
        // The six fields are joined with single spaces so that one comparison covers all of them.
        assertEquals("张三丰 男 汉 19900307 北京市东城区景山前街4号 11010119900307001X", card.name + " " + card.gender + " "
                + card.nation + " " + card.birthday + " " + card.address + " " + card.id);
        // Closing here means nothing may use the reader after this helper returns.
        assertEquals(0, reader.SDT_ClosePort());
    }

    /** Resets the PSAM card and sends it an APDU held in a larger buffer: only its length is sent. */
    static void psamApduOfGivenLength(IReader reader) {
        byte[] out = new byte[32];
        // The reset fills the 32-byte buffer and returns the ATR length, 12.
        assertEquals(12, reader.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, out));
        // The 5-byte GET CHALLENGE command is padded with zeros to 32 bytes, but length 5 is
        // passed; the reply is 10 bytes, the 8 challenge bytes plus the two status bytes.
        assertEquals(10, reader.RTN_PSAMCard_SendCmd(Arrays.copyOf(new byte[] {0, (byte) 0x84, 0, 0, 8}, 32), 5,
                out, 32));
    }

    @Test
    public void serialThroughCommonSerialPort() {
        SerialImpl reader = new SerialImpl();
        // The serial path opens on a device path and a baud rate and returns 0 on success.
        assertEquals(0, reader.SDT_OpenPort("/dev/ttyS4", 115200));
        psamApduOfGivenLength(reader);
        readCardAndClose(reader);
    }

    @Test
    public void usbBulkAndHidControl() {
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        USBImpl reader = new USBImpl();
        // a bulk USB reader opens with 1 (its version is not asked), a HID reader with 0
        assertEquals(1, reader.SDT_OpenPort(manager, SimulatedUsbDevice.plugIn(manager,
                SimulatedUsbDevice.USB_VID, SimulatedUsbDevice.USB_PID, USB_DIR_IN, USB_DIR_OUT)));
        readCardAndClose(reader);
        // A new USBImpl is used for the HID device, which has only an IN endpoint.
        reader = new USBImpl();
        assertEquals(0, reader.SDT_OpenPort(manager, SimulatedUsbDevice.plugIn(manager,
                SimulatedUsbDevice.HID_VID, SimulatedUsbDevice.HID_PID, USB_DIR_IN)));
        readCardAndClose(reader);
    }

    @Test
    public void bluetooth() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The link starts before the open and is stopped in finally, even when an assertion fails.
        SimulatedBluetoothLink link = SimulatedBluetoothLink.start(device, mReader);
        try {
            BTImpl reader = new BTImpl();
            assertEquals(0, reader.SDT_OpenPort(device));
            psamApduOfGivenLength(reader);
            readCardAndClose(reader);
        } finally {
            link.stop();
        }
    }

    @Test
    public void ble() {
        // The BLE test uses a different address from the Bluetooth test.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        SimulatedBleLink.start(device, mReader);
        BleImpl reader = new BleImpl(RuntimeEnvironment.getApplication());
        assertEquals(0, reader.SDT_OpenPort(device));
        psamApduOfGivenLength(reader);
        readCardAndClose(reader);
    }
}
