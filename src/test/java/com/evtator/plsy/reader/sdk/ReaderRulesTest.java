/*
 * Checks the return codes of opening under each AuthWay and of SAM power, smart lock, program code
 * and the USB extras, against SimulatedReader and a simulated USB device. setUp attaches a reader
 * built from the sample card file and plugs in a known USB device with one IN and one OUT
 * endpoint. tearDown restores Common.authWay, because the static would otherwise carry one test's
 * rule into the next.
 */
package com.evtator.plsy.reader.sdk;

import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_DIR_OUT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.serial.SerialImpl;
import com.evtator.plsy.reader.sdk.transfer.usb.ReaderType;
import com.evtator.plsy.reader.sdk.usb.USBImpl;
import com.evtator.plsy.reader.sdk.usb.USBReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import stubs.reader.SimulatedReader;
import stubs.reader.SimulatedUsbDevice;

/** Authorisation at open, SAM power, smart lock, program code and the USB extras. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    private UsbManager mManager;
    private UsbDevice mUsb;

    @Before
    public void setUp() throws Exception {
        // The attached reader answers the ports opened afterwards; attach(null) later removes it.
        SimulatedReader.attach(SimulatedReader.fromFile(new File("stubs/sample-card.properties")));
        mManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Known vendor and product ids with two endpoints.
        mUsb = SimulatedUsbDevice.plugIn(mManager, SimulatedUsbDevice.USB_VID, SimulatedUsbDevice.USB_PID,
                USB_DIR_IN, USB_DIR_OUT);
    }

    @After
    public void tearDown() {
        // Restores the default rule for the next test.
        Common.authWay = AuthWay.BY_MCUVERSION;
    }

    @Test
    public void openRefusals() {
        // Robolectric's Build.MODEL is no known terminal
        Common.authWay = AuthWay.BY_DEVMODEL;
        // The model rule refuses both serial and USB opens with -103.
        assertEquals(-103, new SerialImpl().SDT_OpenPort("/dev/ttyS4", 115200));
        assertEquals(-103, new USBImpl().SDT_OpenPort(mManager, mUsb));
        // the sample card's SAM ID is not in SAMIDList
        Common.authWay = AuthWay.BY_SAMID;
        assertEquals(-105, new SerialImpl().SDT_OpenPort("/dev/ttyS4", 115200));
        Common.authWay = AuthWay.BY_MCUVERSION;
        // Unknown ids 0x1234 and 0x5678 give -201 even under the MCU version rule.
        assertEquals(-201, new USBImpl().SDT_OpenPort(mManager,
                SimulatedUsbDevice.plugIn(mManager, 0x1234, 0x5678, USB_DIR_IN, USB_DIR_OUT)));
        // a reader that does not answer its MCU version; a bulk USB reader is not asked
        SimulatedReader.attach(new SimulatedReader(new Properties()));
        assertEquals(-104, new SerialImpl().SDT_OpenPort("/dev/ttyS4", 115200));
        // The same silent reader opens over bulk USB with 1, since the MCU version is not asked
        // there.
        assertEquals(1, new USBImpl().SDT_OpenPort(mManager, mUsb));
        // no reader on the port: the port's failure passes through
        SimulatedReader.attach(null);
        // With nothing attached the serial port's own -1 is returned.
        assertEquals(-1, new SerialImpl().SDT_OpenPort("/dev/ttyS4", 115200));
    }

    @Test
    public void samPower() {
        SerialImpl reader = new SerialImpl();
        assertEquals(0, reader.SDT_OpenPort("/dev/ttyS4", 115200));
        // Power 0 makes the SAM status -7, power 1 restores 0, and value 2 is refused with -10.
        assertEquals(0, reader.RTN_SetSAMPower(0));
        assertEquals(-7, reader.SDT_GetSAMStatus());
        assertEquals(0, reader.RTN_SetSAMPower(1));
        assertEquals(0, reader.SDT_GetSAMStatus());
        assertEquals(-10, reader.RTN_SetSAMPower(2));
        reader.SDT_ClosePort();
    }

    @Test
    public void smartLock() {
        USBImpl reader = new USBImpl();
        assertEquals(1, reader.SDT_OpenPort(mManager, mUsb));
        // Same lock bytes, different first argument: 1001 gives 0 and 1002 gives -400.
        assertEquals(0, reader.smartLockOpen(1001, (byte) 1, (byte) 5));
        assertEquals(-400, reader.smartLockOpen(1002, (byte) 1, (byte) 5));
        byte[] imei = new byte[15];
        // The IMEI fills all 15 bytes as ASCII digits.
        assertEquals(0, reader.smartLockGetIMEI(imei));
        assertEquals("861234567890123", new String(imei, StandardCharsets.US_ASCII));
        reader.SDT_ClosePort();
    }

    @Test
    public void programCode() {
        USBReader reader = new USBReader();
        assertEquals(1, reader.openDevice(mManager, mUsb));
        // A check with the code just set gives 0; any other code gives -108.
        assertEquals(0, reader.typeASetProgramCode("12345678".getBytes()));
        assertEquals(0, reader.typeACheckProgramCode("12345678".getBytes()));
        assertEquals(-108, reader.typeACheckProgramCode("87654321".getBytes()));
        reader.closeDevice();
    }

    @Test
    public void usbExtras() {
        USBReader reader = new USBReader();
        assertEquals(1, reader.openDevice(mManager, mUsb));
        byte[] sv = new byte[2];
        // The two bytes come back as 1 and 2.
        assertEquals(0, reader.typeAReadSV(sv));
        assertArrayEquals(new byte[] {1, 2}, sv);
        assertEquals("1.2.3", reader.readVersion());
        assertTrue(reader.isConnected());
        // the switch command goes over control transfers; the probe answers over HID_INT
        assertEquals(2, reader.typeASwitchUSBHID(ReaderType.HID_CTRL));
        assertEquals(0, reader.typeABSwitchUSBHID());
        SimulatedReader.attach(null);
        // isConnected turns false once the simulated reader is gone, though the device is still
        // open.
        assertFalse(reader.isConnected());
        reader.closeDevice();
    }
}
