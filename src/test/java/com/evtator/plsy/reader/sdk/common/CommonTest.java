/*
 * Tests Common's parsers on hand-built byte buffers. message builds an ID card base message: a
 * 2-byte big-endian text length of 256, one 2-byte length per extra part, then 256 bytes of
 * UTF-16LE text, with zeroed room for each part. The tests decode the text fields, gender and
 * nation codes, reject bad lengths, parse an appended address and format a little-endian SAM ID as
 * text.
 */
package com.evtator.plsy.reader.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    /**
     * Pads with spaces to the given width; a longer value makes the count negative, and
     * String.repeat throws.
     */
    private static String pad(String value, int chars) {
        return value + " ".repeat(chars - value.length());
    }

    /** Lengths (BE), the 256-byte text and the other parts of an ID card's base message. */
    private static byte[] message(String gender, String nation, int... parts) {
        // The widths 15+1+2+8+35+18+15+8+8+18 add up to 128 characters, which is 256 bytes in
        // UTF-16LE, matching the declared text length.
        String text = pad("李四", 15) + gender + nation + "19851120" + pad("上海市黄浦区中山东一路1号", 35)
                + "310101198511200027" + pad("上海市公安局黄浦分局", 15) + "20150101" + "20350101" + pad("", 18);
        // 1024 bytes are reserved per part whatever length is declared; with one part the buffer
        // is 2+2+256+1024 = 1284 bytes.
        ByteBuffer buf = ByteBuffer.allocate(2 + 2 * parts.length + 256 + 1024 * parts.length);
        buf.putShort((short) 256);
        for (int len : parts) {
            buf.putShort((short) len);
        }
        // ByteBuffer is big-endian by default, so the lengths are big-endian while the text is
        // little-endian, and the part bytes stay zero.
        return buf.put(text.getBytes(StandardCharsets.UTF_16LE)).array();
    }

    @Test
    public void decodesBaseMessage() {
        // Gender code "2" maps to 女 and nation "02" to 蒙古; in the FP case "9" maps to 未说明 and "97"
        // to 其他.
        Info.IDCardInfo info = Common.DecodeBaseMsg(message("2", "02", 1024));
        assertEquals("李四", info.name);
        assertEquals("女", info.gender);
        assertEquals("蒙古", info.nation);
        assertEquals("19851120", info.birthday);
        assertEquals("上海市黄浦区中山东一路1号", info.address);
        assertEquals("310101198511200027", info.id);
        info = Common.DecodeBaseFPMsg(message("9", "97", 1024, 1024));
        assertEquals("310101198511200027", info.id);
        assertEquals("未说明", info.gender);
        assertEquals("其他", info.nation);
    }

    @Test
    public void badLengths() {
        Info.IDCardInfo info = new Info.IDCardInfo();
        assertEquals(ErrorCode.ErrCodeCommon_E_DataLen, Common.ParseBaseData(null, info));
        byte[] msg = message("1", "01", 1024);
        // Setting the high byte of the big-endian length to 2 makes it 0x0200.
        msg[0] = 2; // text length 512
        assertEquals(ErrorCode.ErrCodeCommon_E_DataLen, Common.ParseBaseData(msg, info));
        // photo length past the data
        assertNull(Common.DecodeBaseMsg(message("1", "01", 2048)));
        // The FP decode needs a second part, so a message with one part gives null.
        assertNull(Common.DecodeBaseFPMsg(message("1", "01", 1024)));
    }

    @Test
    public void appendedAddress() {
        byte[] address = "广州市天河区体育西路2号".getBytes(StandardCharsets.UTF_16LE);
        // The address is 12 characters, 24 UTF-16LE bytes, after a 2-byte big-endian length in a
        // 280-byte buffer.
        byte[] data = ByteBuffer.allocate(280).putShort((short) address.length).put(address).array();
        Info.MoreAddrInfo info = new Info.MoreAddrInfo();
        assertEquals(0, Common.parseMoreAddrInfo(info, data, address.length));
        assertEquals("广州市天河区体育西路2号", info.address);
        // A length of 279 and a length of -1 are both rejected as data-length errors.
        assertEquals(ErrorCode.ErrCodeCommon_E_DataLen, Common.parseMoreAddrInfo(info, data, 279));
        assertEquals(ErrorCode.ErrCodeCommon_E_DataLen, Common.parseMoreAddrInfo(info, data, -1));
    }

    @Test
    public void samIdAsText() {
        // 4252940832 is above 2^31: read unsigned
        byte[] samId = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 5)
                .putShort((short) 3).putInt(20150131).putInt(2895332).putInt((int) 4252940832L).array();
        Info.SAMIDInfo info = new Info.SAMIDInfo();
        assertEquals(0, Common.parseSAMID(info, samId));
        assertEquals("05.03-20150131-0002895332-4252940832", info.SAMID);
        assertTrue(SAMIDList.getSamidList().contains(info.SAMID));
        // The SAM ID list holds 17 entries, including this ID.
        assertEquals(17, SAMIDList.getSamidList().size());
        // Fewer than 16 bytes is rejected.
        assertEquals(ErrorCode.ErrCodeCommon_E_DataLen, Common.parseSAMID(info, new byte[15]));
    }
}
