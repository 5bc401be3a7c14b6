/*
 * Tests CCIDImpl against the simulated reader, covering ID card and SAM reads, refused readers,
 * MIFARE Classic blocks, values and trailers, Ultralight pages, the CPU card and RF field, SAM
 * power and the PSAM. setUp loads the sample card into mCard and attaches a reader with the card
 * placed. open edits or removes one property, attaches a new reader built from mCard, places the
 * card and reopens the port, returning the open code. Edits to mCard persist across open calls
 * within one test.
 */
package com.evtator.plsy.reader.sdk.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evtator.plsy.reader.sdk.common.Info;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import stubs.reader.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class CCIDImplTest {
	/**
	 * Six 0xFF bytes, used as the default sector key.
	 */
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
	/**
	 * GET CHALLENGE for 8 bytes; the reply is 8 random bytes plus 90 00, 10 bytes in all.
	 */
	private static final byte[] CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
	private final CCIDImpl mImpl = new CCIDImpl();
	private final Properties mCard = new Properties();

	@Before
	public void setUp() throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get("stubs/sample-card.properties"))) {
			mCard.load(in);
		}
		SimulatedReader.attach(new SimulatedReader(mCard)).placeCard();
	}

	/**
	 * A null value removes the key, which tests how the implementation behaves when a reader
	 * setting is absent.
	 */
	private int open(String key, String value) {
		if (value == null) {
			mCard.remove(key);
		} else {
			mCard.setProperty(key, value);
		}
		SimulatedReader.attach(new SimulatedReader(mCard)).placeCard();
		return mImpl.SDT_OpenPort();
	}

	@Test
	public void readsIdCard() {
		assertEquals(0, mImpl.SDT_OpenPort());
		Info.SAMIDInfo sam = new Info.SAMIDInfo();
		assertEquals(0, mImpl.SDT_GetSAMStatus());
		assertEquals(0, mImpl.SDT_GetSAMIDToStr(sam));
		assertEquals("05.03-20240101-0000001234-0012345678", sam.SAMID);
		assertEquals(0, mImpl.RTN_Authenticate());
		Info.IDCardInfo info = new Info.IDCardInfo();
		assertEquals(0, mImpl.RTN_ReadBaseMsg(info));
		assertEquals("张三丰 男 汉 19900307 北京市东城区景山前街4号 11010119900307001X", String.join(" ",
				info.name, info.gender, info.nation, info.birthday, info.address, info.id));
		info = new Info.IDCardInfo();
		assertEquals(0, mImpl.RTN_ReadBaseFPMsg(info));
		assertEquals("11010119900307001X", info.id);
		Info.MoreAddrInfo more = new Info.MoreAddrInfo();
		assertEquals(0, mImpl.RTN_ReadNewAppMsg(more));
		assertEquals("北京市西城区西长安街7号", more.address);
		assertEquals(8, mImpl.SDT_ReadIINSNDN(new byte[8]));
		assertEquals(0, mImpl.SDT_ClosePort());
		// After close, card calls fail with -7.
		assertEquals(-7, mImpl.SDT_FindIDCard(new byte[4]));

		// no card: find fails; an appended address of 64+ chars has a length byte >= 0x80
		SimulatedReader.current().removeCard();
		assertEquals(0, mImpl.SDT_OpenPort());
		// With the card removed the port still opens, but authentication fails with -19.
		assertEquals(-19, mImpl.RTN_Authenticate());
		String longAddress = "北京市西城区西长安街".repeat(7);
		// open attaches a new reader with the card placed again, so the read that follows
		// succeeds.
		assertEquals(0, open("appendedAddress", longAddress));
		assertEquals(0, mImpl.RTN_ReadNewAppMsg(more));
		assertEquals(longAddress, more.address);
		// With no appendedAddress the read still returns 0, and the address is an empty string.
		assertEquals(0, open("appendedAddress", null));
		assertEquals(0, mImpl.RTN_ReadNewAppMsg(more));
		assertEquals("", more.address);
	}

	@Test
	public void refusesReader() {
		// A reader without mcuVersion is refused at open with -104.
		assertEquals(-104, open("mcuVersion", null));
		// A reader name the implementation does not accept gives -304 at open and again from
		// RTN_OpenSAM.
		assertEquals(-304, open("ccidReaders", "Other Reader 00 00"));
		assertEquals(-304, mImpl.RTN_OpenSAM());
	}

	@Test
	public void mifareOnCcid() {
		assertEquals(0, mImpl.SDT_OpenPort());
		assertEquals(1, mImpl.RTN_TypeASearch());
		byte[] uid = new byte[4];
		assertEquals(4, mImpl.RTN_TypeAReadCID(uid));
		assertArrayEquals(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, uid);
		byte[] data = "0123456789abcdef".getBytes();
		byte[] out = new byte[16];
		// Key type 0x61 with the default key writes and then reads back 16 bytes.
		assertEquals(0, mImpl.RTN_TypeAWriteBlockEncy((byte) 5, (byte) 1, (byte) 0x61, KEY, data));
		assertEquals(16, mImpl.RTN_TypeAReadBlockEncy((byte) 5, (byte) 1, (byte) 0x61, KEY, out));
		assertArrayEquals(data, out);
		// Once RTN_TypeAAuth succeeds, the plain RTN_TypeAWriteBlock and RTN_TypeAReadBlock calls
		// that follow need no key.
		assertEquals(0, mImpl.RTN_TypeAAuth((byte) 4, (byte) 0, (byte) 0x60, KEY));
		assertEquals(0, mImpl.RTN_TypeAWriteBlock((byte) 6, (byte) 0, data));
		assertEquals(16, mImpl.RTN_TypeAReadBlock((byte) 6, (byte) 0, out));
		assertArrayEquals(data, out);
		// A failed authentication leaves the plain read that follows failing with -7 as well.
		assertEquals(-7, mImpl.RTN_TypeAAuth((byte) 4, (byte) 2, (byte) 0x60, new byte[6]));
		assertEquals(-7, mImpl.RTN_TypeAReadBlock((byte) 4, (byte) 2, out));
		assertEquals(-102, mImpl.RTN_TypeAAuth((byte) 4, (byte) 0, (byte) 0x62, KEY));

		// value block: a change goes to the transfer register until it is transferred
		byte[] value = new byte[4];
		// The value is 4 bytes, low byte first: 100.
		assertEquals(0, mImpl.RTN_TypeAWriteValue((byte) 8, (byte) 0, new byte[] {100, 0, 0, 0}));
		assertEquals(0, mImpl.RTN_TypeAChangeValue((byte) 8, (byte) 0, (byte) 0xC1, new byte[] {5, 0, 0, 0}));
		// Before transfer the stored value is still 100.
		assertEquals(4, mImpl.RTN_TypeAReadValue((byte) 8, (byte) 0, value));
		assertEquals(100, value[0]);
		assertEquals(0, mImpl.RTN_TypeATransferResume((byte) 8, (byte) 0, (byte) 0xC1));
		assertEquals(0, mImpl.RTN_TypeAChangeValue((byte) 8, (byte) 0, (byte) 0xC0, new byte[] {20, 0, 0, 0}));
		assertEquals(0, mImpl.RTN_TypeATransferResume((byte) 8, (byte) 0, (byte) 0xC0));
		assertEquals(4, mImpl.RTN_TypeAReadValue((byte) 8, (byte) 0, value));
		// The first transfer stores 100 + 5 = 105, and the second change and transfer give 105 −
		// 20 = 85.
		assertEquals(85, value[0]);
		// Block 6 holds plain data written earlier, not a value block, so a value read fails with
		// -7.
		assertEquals(-7, mImpl.RTN_TypeAReadValue((byte) 6, (byte) 0, value));
		assertEquals(-101, mImpl.RTN_TypeAReadValue((byte) 0x10, (byte) 0, value));

		// trailer in IReader's order (key A, access bits, key B): the new key A opens the sector
		byte[] keyA = {1, 2, 3, 4, 5, 6};
		byte[] access = {(byte) 0xFF, 0x07, (byte) 0x80, 0x69};
		// After this trailer write the old all-0xFF key A no longer authenticates, the new keyA
		// does, and key B still works with KEY.
		assertEquals(0, mImpl.RTN_TypeAWriteControl((byte) 7, (byte) 0, keyA, access, KEY));
		assertEquals(-7, mImpl.RTN_TypeAAuth((byte) 4, (byte) 0, (byte) 0x60, KEY));
		assertEquals(0, mImpl.RTN_TypeAAuth((byte) 4, (byte) 0, (byte) 0x60, keyA));
		assertEquals(0, mImpl.RTN_TypeAAuth((byte) 4, (byte) 1, (byte) 0x61, KEY));
	}

	@Test
	public void ultralightOnCcid() {
		assertEquals(0, open("aCardType", "UL"));
		// An Ultralight search reports 4.
		assertEquals(4, mImpl.RTN_TypeASearch());
		assertEquals(0, mImpl.RTN_TypeAWriteUltraLightCard((byte) 4, new byte[] {1, 2, 3, 4}));
		byte[] out = new byte[16];
		// On CCID the page read returns 0, where BTImpl returns 16.
		assertEquals(0, mImpl.RTN_TypeAReadUltraLightCard((byte) 4, out));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(out, 4));
		// Page 2 cannot be written and gives -9.
		assertEquals(-9, mImpl.RTN_TypeAWriteUltraLightCard((byte) 2, new byte[4]));
	}

	@Test
	public void cpuCardAndReaderControls() {
		assertEquals(0, open("aCardType", "CPU"));
		byte[] version = new byte[3];
		assertEquals(3, mImpl.RTN_TypeAGetMcuVersion(version));
		assertArrayEquals(new byte[] {1, 2, 3}, version);
		// A CPU card search reports 2, and activation is then allowed.
		assertEquals(2, mImpl.RTN_TypeASearch());
		assertEquals(0, mImpl.RTN_TypeACpuActive());
		byte[] resp = new byte[10];
		assertEquals(10, mImpl.RTN_TypeACpuAPDU(CHALLENGE, resp));
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(resp, 8, 10));
		assertEquals(0, mImpl.RTN_TypeACpuDeactive());
		// After deactivation an APDU fails with -7.
		assertEquals(-7, mImpl.RTN_TypeACpuAPDU(CHALLENGE, resp));

		// the field stays off after closing it or MCU sleep until the next search
		assertEquals(0, mImpl.RTN_TypeACloseFieldStrength());
		// With the field closed, activation fails until RTN_TypeASearch turns the field on again.
		assertEquals(-7, mImpl.RTN_TypeACpuActive());
		assertEquals(2, mImpl.RTN_TypeASearch());
		assertEquals(0, mImpl.RTN_TypeASetMcuSleep());
		// After MCU sleep a CID read fails with -7.
		assertEquals(-7, mImpl.RTN_TypeAReadCID(new byte[4]));
	}

	@Test
	public void samAndPsam() {
		assertEquals(0, mImpl.SDT_OpenPort());
		// Power 0 turns the SAM off, so the status and SAM ID calls return -7; 2 is not a valid
		// setting and also returns -7.
		assertEquals(0, mImpl.RTN_SetSAMPower(0));
		assertEquals(-7, mImpl.SDT_GetSAMStatus());
		assertEquals(-7, mImpl.SDT_GetSAMIDToStr(new Info.SAMIDInfo()));
		assertEquals(-7, mImpl.RTN_SetSAMPower(2));
		assertEquals(0, mImpl.RTN_SetSAMPower(1));
		assertEquals(0, mImpl.SDT_GetSAMStatus());

		// On CCID the ATR call returns 0, not the ATR length.
		assertEquals(0, mImpl.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, new byte[32]));
		byte[] resp = new byte[10];
		assertEquals(0, mImpl.RTN_PSAMCard_SendCmd(CHALLENGE, CHALLENGE.length, resp, resp.length));
		// The status bytes follow the 8 challenge bytes, so 0x90 is at index 8.
		assertEquals((byte) 0x90, resp[8]);
		assertEquals(0, mImpl.RTN_PSAMCard_PowerOff());
		assertEquals(-7, mImpl.RTN_PSAMCard_SendCmd(CHALLENGE, CHALLENGE.length, resp, resp.length));
		assertEquals(0, open("psamAtr", null));
		// A reader with no psamAtr makes the reset fail with -303.
		assertEquals(-303, mImpl.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, new byte[32]));
	}
}
