/*
 * Tests BTImpl over a simulated Bluetooth link. Each test first calls open with an A card type
 * ("S50", "UL" or "CPU"). open loads the sample card into mCard, overrides aCardType, attaches and
 * places the card, starts the link and opens the port. tearDown closes the port, stops the link
 * and detaches the reader. The same Properties object backs the reader, so idCardPhotoAndCid can
 * change a property after the port is open and the next read sees the new value.
 */
package com.evtator.plsy.reader.sdk.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import com.evtator.plsy.reader.sdk.common.Info;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import stubs.reader.SimulatedBluetoothLink;
import stubs.reader.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class BTImplTest {
    /**
     * Six 0xFF bytes: -1 as a byte is 0xFF.
     */
    private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
    private final BTImpl mBt = new BTImpl();
    private final Properties mCard = new Properties();
    private SimulatedReader mReader;
    private SimulatedBluetoothLink mLink;

    /** Opens BTImpl on the sample card with the given A card type placed on the reader. */
    private void open(String aCardType) throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream("stubs/sample-card.properties"), StandardCharsets.UTF_8)) {
            mCard.load(in);
        }
        // Only the A card type changes; every other field keeps the sample card's value.
        mCard.setProperty("aCardType", aCardType);
        mReader = SimulatedReader.attach(new SimulatedReader(mCard));
        mReader.placeCard();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        mLink = SimulatedBluetoothLink.start(device, mReader);
        assertEquals(0, mBt.SDT_OpenPort(device));
    }

    @After
    public void tearDown() throws Exception {
        // The port is closed before the link is stopped, and attach(null) leaves no reader for the
        // next test.
        mBt.SDT_ClosePort();
        mLink.stop();
        SimulatedReader.attach(null);
    }

    @Test
    public void mifareBlocks() throws Exception {
        open("S50");
        byte[] data = "sector 1 block 2".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[16];
        // (sector, block in sector, key A, key)
        assertEquals(0, mBt.RTN_TypeAWriteBlockEncy((byte) 1, (byte) 2, (byte) 0x60, KEY, data));
        assertEquals(16, mBt.RTN_TypeAReadBlockEncy((byte) 1, (byte) 2, (byte) 0x60, KEY, out));
        assertArrayEquals(data, out);
        // An all-zero key fails authentication with -26.
        assertEquals(-26, mBt.RTN_TypeAReadBlockEncy((byte) 1, (byte) 2, (byte) 0x60, new byte[6], out));
        // Sector 16 is outside sectors 0–15 and gives -100.
        assertEquals(-100, mBt.RTN_TypeAReadBlockEncy((byte) 16, (byte) 0, (byte) 0x60, KEY, out));
        // Block 4 is outside blocks 0–3 of a sector and gives -101.
        assertEquals(-101, mBt.RTN_TypeAReadBlockEncy((byte) 1, (byte) 4, (byte) 0x60, KEY, out));
        // Key type 0x62 is neither 0x60 nor 0x61 and gives -102.
        assertEquals(-102, mBt.RTN_TypeAWriteBlockEncy((byte) 1, (byte) 2, (byte) 0x62, KEY, data));
    }

    @Test
    public void ultralightPages() throws Exception {
        open("UL");
        byte[] out = new byte[16];
        assertEquals(0, mBt.RTN_TypeAWriteUltraLightCard((byte) 4, new byte[] {1, 2, 3, 4}));
        // A read returns 16 bytes starting at page 4, so only the first 4 are compared with the
        // written page.
        assertEquals(16, mBt.RTN_TypeAReadUltraLightCard((byte) 4, out));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(out, 4));
    }

    @Test
    public void cpuCard() throws Exception {
        open("CPU");
        byte[] out = new byte[64];
        // A search reports 2 for the CPU card, where the S50 card reports 1.
        assertEquals(2, mBt.RTN_TypeASearch());
        assertEquals(0, mBt.RTN_TypeACpuActive());
        // GET CHALLENGE: 8 bytes and 90 00
        assertEquals(10, mBt.RTN_TypeACpuAPDU(new byte[] {0, (byte) 0x84, 0, 0, 8}, out));
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, Arrays.copyOfRange(out, 8, 10));
        // SELECT with 125 data bytes (a length byte above 0x7F), then with 250 (sent in chunks)
        assertEquals(2, mBt.RTN_TypeACpuAPDU(Arrays.copyOf(new byte[] {0, (byte) 0xA4, 4, 0, 125}, 130), out));
        assertEquals(2, mBt.RTN_TypeACpuAPDU(Arrays.copyOf(new byte[] {0, (byte) 0xA4, 4, 0, (byte) 250}, 255), out));
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, Arrays.copyOf(out, 2));
        // A 262-byte command is refused with -11 before anything is sent.
        assertEquals(-11, mBt.RTN_TypeACpuAPDU(new byte[262], out));
        assertEquals(0, mBt.RTN_TypeACpuDeactive());
        // After deactivation an APDU fails with -7 until the card is activated again.
        assertEquals(-7, mBt.RTN_TypeACpuAPDU(new byte[] {0, (byte) 0x84, 0, 0, 8}, out));
    }

    @Test
    public void psam() throws Exception {
        open("S50");
        byte[] out = new byte[32];
        // the status byte the reader sends after the ATR is left out
        assertEquals(12, mBt.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, out));
        assertEquals("3B6900FF4A434F5032313037", hex(out, 12));
        assertEquals(10, mBt.RTN_PSAMCard_SendCmd(new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, out, 32));
        assertEquals("9000", hex(Arrays.copyOfRange(out, 8, 10), 2));
        assertEquals(0, mBt.RTN_PSAMCard_PowerOff());
        // A second power-off on an already powered-off PSAM gives -9.
        assertEquals(-9, mBt.RTN_PSAMCard_PowerOff());
    }

    /**
     * Formats the first len bytes as uppercase two-digit hex with no separators.
     */
    private static String hex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    @Test
    public void readerControls() throws Exception {
        open("S50");
        byte[] out = new byte[16];
        // 85 is the battery level the simulated reader reports.
        assertEquals(85, mBt.RTN_GetBatteryLevel());
        assertEquals(3, mBt.RTN_TypeAGetMcuVersion(out));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(out, 3));
        // with the field off the card is not seen; a search turns it on again
        assertEquals(0, mBt.RTN_TypeACloseFieldStrength());
        assertEquals(-9, mBt.RTN_TypeAReadCID(out));
        assertEquals(1, mBt.RTN_TypeASearch());
        assertEquals(4, mBt.RTN_TypeAReadCID(out));
        assertEquals("04A1B2C3", hex(out, 4));
        assertEquals(0, mBt.RTN_TypeABeepLed(3, 0, 0));
        // The reader's beep/LED state records the first argument, 3.
        assertEquals(3, mReader.beepLedState());
        // on, then off after the given time
        assertEquals(0, mBt.SDT_TypeBBeepLed(5, 6, 10));
        assertEquals(6, mReader.beepLedState());
        // Over Bluetooth, a plain block read and MCU sleep both return -15.
        assertEquals(-15, mBt.RTN_TypeAReadBlock((byte) 0, (byte) 1, out));
        assertEquals(-15, mBt.RTN_TypeASetMcuSleep());
    }

    @Test
    public void idCardPhotoAndCid() throws Exception {
        open("S50");
        byte[] base = new byte[1300];
        // A 1300-byte buffer holds the 4 length bytes, the 256-byte text and the 1024-byte photo
        // (1284 bytes) with room to spare.
        assertEquals(0, mBt.SDT_ReadBaseMsg(base));
        assertEquals("11010119900307001X", mBt.DecodeBaseMsg(base).id);
        // the WLT photo follows the 4 length bytes and the 256-byte text
        Bitmap photo = mBt.RTN_DecodeWlt(Arrays.copyOfRange(base, 260, 1284));
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        // An empty input decodes to null instead of throwing.
        assertNull(mBt.RTN_DecodeWlt(new byte[0]));
        // the ID card's CID through the A frame 0x36
        byte[] cid = new byte[8];
        // The call returns the CID length, 8, and the bytes must match the simulated reader's CID.
        assertEquals(8, mBt.RTN_TypeAReadBCardCID(cid));
        assertArrayEquals(mReader.cid(), cid);
        // an appended address of 64+ chars has a length low byte >= 0x80
        String longAddress = "北京市西城区西长安街".repeat(7);
        // The property is changed after the port is open, and the reader picks it up through the
        // shared mCard.
        mCard.setProperty("appendedAddress", longAddress);
        Info.MoreAddrInfo more = new Info.MoreAddrInfo();
        assertEquals(0, mBt.RTN_ReadNewAppMsg(more));
        assertEquals(longAddress, more.address);
    }
}
