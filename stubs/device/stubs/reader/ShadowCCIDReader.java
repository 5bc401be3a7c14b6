/*
 * Stand-in for the ccid-reader-jni native library behind CCIDReader: a Robolectric shadow of its
 * native static methods that talks to the simulated reader (SimulatedReader.current()) as the CCID
 * (PC/SC) readers "... 00 00" (ID card, A cards) and "... 00 01" (the PSAM slot). Status natives
 * return a status byte (0x90 ok; B card failures as in BCardResult, A card failures 0x63, the SW1
 * of 63 00); data natives return the data length or a negative ErrorCode. Natives called while the
 * reader is not open (or another reader has been attached since) fail with
 * ErrCodeCCID_E_SCARD_TRANSMIT. The reader keeps four key slots, loaded by the keyed calls and used
 * by the plain block and value calls, and a transfer register for value changes.
 */
package stubs.reader;

import com.evtator.plsy.reader.sdk.ccid.CCIDReader;
import com.evtator.plsy.reader.sdk.common.BCardResult;
import com.evtator.plsy.reader.sdk.common.ErrorCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@Implements(CCIDReader.class)
public class ShadowCCIDReader {
    private static final int OK = BCardResult.resultOk & 0xFF, A_FAIL = 0x63;
    private static final int NOT_OPEN = ErrorCode.ErrCodeCCID_E_SCARD_TRANSMIT;
    private static final int REFUSED = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
    private static final int PSAM_SLOT = 1;

    private static SimulatedReader sReader;
    private static SimulatedReader sSamReader;
    private static final byte[][] sKeys = new byte[4][];
    private static final int[] sKeyModes = new int[4];
    private static byte[] sTransfer;

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("ccid-reader-jni") has nothing to load here
    }

    /** The reader opened by FindAndOpenReader, or null when it is closed or no longer attached. */
    private static SimulatedReader reader() {
        SimulatedReader r = SimulatedReader.current();
        return r != null && r == sReader ? r : null;
    }

    private static int connect(String name) {
        SimulatedReader r = SimulatedReader.current();
        if (r == null) {
            return ErrorCode.ErrCodeCCID_E_SCARD_LIST_READERS;
        }
        return r.ccidReaderNames().contains(name) ? 0 : ErrorCode.ErrCodeCCID_E_NAME_NOT_MATCH;
    }

    @Implementation
    protected static int FindAndOpenReader(String nameOfReader) {
        int rc = connect(nameOfReader);
        if (rc == 0) {
            sReader = SimulatedReader.current();
            Arrays.fill(sKeys, null);
            sTransfer = null;
        }
        return rc;
    }

    @Implementation
    protected static int CloseReader() {
        if (reader() == null) {
            return ErrorCode.ErrCodeCCID_E_SCARD_DISCONNECT;
        }
        sReader = null;
        return 0;
    }

    @Implementation
    protected static int PureCloseReader() {
        return CloseReader();
    }

    /** Connecting to the SAM reader powers the PSAM; with no PSAM in the slot it fails. */
    @Implementation
    protected static int OpenSamReader(String nameOfSamReader) {
        int rc = connect(nameOfSamReader);
        if (rc == 0 && SimulatedReader.current().psamAtr(PSAM_SLOT) == null) {
            rc = ErrorCode.ErrCodeCCID_E_SCARD_CONNECT;
        }
        sSamReader = rc == 0 ? SimulatedReader.current() : null;
        return rc;
    }

    private static SimulatedReader samReader() {
        SimulatedReader r = SimulatedReader.current();
        return r != null && r == sSamReader ? r : null;
    }

    @Implementation
    protected static int CloseSAMReader() {
        SimulatedReader r = samReader();
        sSamReader = null;
        return r != null && r.psamPowerOff(PSAM_SLOT) ? 0 : ErrorCode.ErrCodeCCID_E_SCARD_DISCONNECT;
    }

    @Implementation
    protected static int ResetSAMReader() {
        SimulatedReader r = samReader();
        return r != null && r.psamAtr(PSAM_SLOT) != null ? 0 : ErrorCode.ErrCodeCCID_E_SCARD_CONNECT;
    }

    @Implementation
    protected static int SamTransmit(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength) {
        SimulatedReader r = samReader();
        byte[] out = r == null ? null : r.psamApdu(PSAM_SLOT, Arrays.copyOf(pCommand, nCommandLength));
        if (out == null) {
            return NOT_OPEN;
        }
        System.arraycopy(out, 0, pResponse, 0, out.length);
        return OK;
    }

    // ---- B card and SAM ----

    /** 0 powers the SAM down, 1 up; anything else is a wrong command. */
    @Implementation
    protected static int TypeBSetSAMPower(int isPowerUp) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        if (isPowerUp != 0 && isPowerUp != 1) {
            return BCardResult.resultWrongCmd;
        }
        r.setSamPowered(isPowerUp == 1);
        return OK;
    }

    @Implementation
    protected static int TypeBGetSAMStatus() {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : r.isSamPowered() ? OK : BCardResult.resultUnknownErr;
    }

    @Implementation
    protected static int TypeBGetSAMID(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(r.samId(), retBuf);
    }

    /** Copies data into buf and returns its length, or REFUSED when there is none. */
    private static int copy(byte[] data, byte[] buf) {
        if (data == null) {
            return REFUSED;
        }
        if (buf != null) {
            System.arraycopy(data, 0, buf, 0, data.length);
        }
        return data.length;
    }

    @Implementation
    protected static int TypeBFindCard(byte[] retBuf) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        return (r.isIDCardOn() ? BCardResult.resultFindBCardSuccess : BCardResult.resultFindBCardFail) & 0xFF;
    }

    @Implementation
    protected static int TypeBSelectCard(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(r.cid(), retBuf) > 0 ? OK : BCardResult.resultSelectBCardFail & 0xFF;
    }

    @Implementation
    protected static int TypeBReadCardNo(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(r.cid(), retBuf);
    }

    @Implementation
    protected static int TypeBReadBaseMsg(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(r.baseMessage(false), retBuf) > 0 ? OK : BCardResult.resultReadBCardFail;
    }

    @Implementation
    protected static int TypeBReadBaseFPMsg(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(r.baseMessage(true), retBuf) > 0 ? OK : BCardResult.resultReadBCardFail;
    }

    /** The length (2 bytes, little-endian) and up to 278 bytes of the UTF-16LE appended address. */
    @Implementation
    protected static int TypeBReadNewAppMsg(byte[] retBuf) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        if (!r.isIDCardOn()) {
            return BCardResult.resultReadBCardFail;
        }
        byte[] address = r.appendedAddress();
        if (address == null) {
            return BCardResult.resultNoInfo & 0xFF;
        }
        int len = Math.min(address.length, 278);
        retBuf[0] = (byte) len;
        retBuf[1] = (byte) (len >> 8);
        System.arraycopy(address, 0, retBuf, 2, len);
        return OK;
    }

    // ---- the reader and A cards ----

    @Implementation
    protected static int TypeAGetMcuVersion(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(r.mcuVersion(), retBuf);
    }

    @Implementation
    protected static int TypeAOffFieldStrength() {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        r.setField(false);
        return OK;
    }

    /** The MCU sleeps with the RF field off; the next search wakes it. */
    @Implementation
    protected static int TypeASetMcuSleep() {
        return TypeAOffFieldStrength();
    }

    /** Switches the field on and reports the SAK of the A card in it. */
    @Implementation
    protected static int TypeASearch(byte[] retBuf) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        r.setField(true);
        int sak = r.aCardSak();
        if (sak < 0) {
            return A_FAIL;
        }
        retBuf[0] = (byte) sak;
        return OK;
    }

    @Implementation
    protected static int TypeAReadCID(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(r.aCardUid(), retBuf);
    }

    @Implementation
    protected static int TypeACpuActive(byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : r.cpuActivate() ? OK : A_FAIL;
    }

    @Implementation
    protected static int TypeACpuDeactive() {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        r.cpuDeactivate();
        return OK;
    }

    @Implementation
    protected static int TypeACpuAPDU(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        return copy(r.cpuApdu(Arrays.copyOf(pCommand, nCommandLength)), pResponse);
    }

    /**
     * Reader commands FF 97 10 INS LEN data 00; the response (data, then status) is written to
     * pResponse and its length returned. 13: read 4 Ultralight pages from page (16 bytes, 90 00;
     * refused ED 00); 14: write one page (90 00; refused EC 00); others 6D 00.
     */
    @Implementation
    protected static int USBTransmit(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        byte[] ok = {(byte) OK, 0x00};
        byte[] out = {0x6D, 0x00};
        if (nCommandLength == 7 && pCommand[3] == 0x13) {
            byte[] data = r.ultralightRead(pCommand[5] & 0xFF);
            out = data == null ? new byte[] {(byte) 0xED, 0x00} : ByteBuffer.allocate(18).put(data).put(ok).array();
        } else if (nCommandLength == 11 && pCommand[3] == 0x14) {
            boolean written = r.ultralightWrite(pCommand[5] & 0xFF, Arrays.copyOfRange(pCommand, 6, 10));
            out = written ? ok : new byte[] {(byte) 0xEC, 0x00};
        }
        return copy(out, pResponse);
    }

    // ---- Mifare Classic: the arguments as CCIDImpl passes them (block 0 to 63, key slot 0 to 3) ----

    private static void loadKey(byte slot, byte keyMode, byte[] key) {
        sKeys[slot] = key.clone();
        sKeyModes[slot] = keyMode & 0xFF;
    }

    /** Reads the block with the key in the slot; null when the slot is empty or the key is wrong. */
    private static byte[] read(SimulatedReader r, byte block, byte slot) {
        return sKeys[slot] == null ? null : r.mifareRead(block, sKeyModes[slot], sKeys[slot]);
    }

    private static int write(SimulatedReader r, byte block, byte slot, byte[] data) {
        return sKeys[slot] != null && r.mifareWrite(block, sKeyModes[slot], sKeys[slot], data) ? OK : A_FAIL;
    }

    /** Loads the key (key A 0x60, key B 0x61) into the slot and authenticates the block's sector. */
    @Implementation
    protected static int TypeAAuth(byte block, byte slot, byte keyMode, byte[] key) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        loadKey(slot, keyMode, key);
        return r.mifareAuth(block, keyMode & 0xFF, key) ? OK : A_FAIL;
    }

    @Implementation
    protected static int TypeAReadBlockEncy(byte block, byte slot, byte keyMode, byte[] key, byte[] retBuf) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        loadKey(slot, keyMode, key);
        return copy(read(r, block, slot), retBuf);
    }

    @Implementation
    protected static int TypeAWriteBlockEncy(byte block, byte slot, byte keyMode, byte[] key, byte[] toWrite) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        loadKey(slot, keyMode, key);
        return write(r, block, slot, toWrite);
    }

    @Implementation
    protected static int TypeAReadBlock(byte block, byte slot, byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(read(r, block, slot), retBuf);
    }

    @Implementation
    protected static int TypeAWriteBlock(byte block, byte slot, byte[] toWrite) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : write(r, block, slot, toWrite);
    }

    /**
     * The value (4 bytes, little-endian as the card keeps it) of a block in Mifare value format:
     * value, ~value, value, then address, ~address, address, ~address; null if the block is not one.
     */
    private static byte[] value(byte[] data) {
        if (data == null) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            if (data[i] != (byte) ~data[4 + i] || data[i] != data[8 + i]) {
                return null;
            }
        }
        return Arrays.copyOf(data, 4);
    }

    private static int writeValue(SimulatedReader r, byte block, byte slot, byte[] value) {
        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            data[i] = data[8 + i] = value[i];
            data[4 + i] = (byte) ~value[i];
        }
        data[12] = data[14] = block;
        data[13] = data[15] = (byte) ~block;
        return write(r, block, slot, data);
    }

    @Implementation
    protected static int TypeAReadValue(byte block, byte slot, byte[] retBuf) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : copy(value(read(r, block, slot)), retBuf);
    }

    @Implementation
    protected static int TypeAWriteValue(byte block, byte slot, byte[] toWrite) {
        SimulatedReader r = reader();
        return r == null ? NOT_OPEN : writeValue(r, block, slot, toWrite);
    }

    /** C1 adds, C0 subtracts the operand; the result goes to the transfer register, not the block. */
    @Implementation
    protected static int TypeAChangeValue(byte block, byte slot, byte command, byte[] operand) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        byte[] value = value(read(r, block, slot));
        if (value == null) {
            return A_FAIL;
        }
        int v = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int d = ByteBuffer.wrap(operand).order(ByteOrder.LITTLE_ENDIAN).getInt();
        v = command == (byte) 0xC1 ? v + d : v - d;
        sTransfer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
        return OK;
    }

    /** Writes the transfer register to the block as a value block (the command is not used). */
    @Implementation
    protected static int TypeATransferResume(byte block, byte slot, byte command) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        if (sTransfer == null || writeValue(r, block, slot, sTransfer) != OK) {
            return A_FAIL;
        }
        sTransfer = null;
        return OK;
    }

    /**
     * params as CCIDImpl builds them: key A (6), key B (6), access bits (4); written to the trailer
     * of the block's sector in the card's order: key A, access bits, key B.
     */
    @Implementation
    protected static int TypeAWriteControl(byte block, byte slot, byte[] params) {
        SimulatedReader r = reader();
        if (r == null) {
            return NOT_OPEN;
        }
        byte[] trailer = new byte[16];
        System.arraycopy(params, 0, trailer, 0, 6);
        System.arraycopy(params, 12, trailer, 6, 4);
        System.arraycopy(params, 6, trailer, 10, 6);
        return write(r, (byte) (block / 4 * 4 + 3), slot, trailer);
    }
}
