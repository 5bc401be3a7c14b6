/*
 * Decodes reader answers into Info objects: a 16-byte SAM ID into a dotted number string, a base
 * message into ID card text fields, and an appended-address block into a trimmed string. Each
 * parser checks lengths first and returns an ErrorCode value with its output untouched, or fills
 * the output and returns 0. The Decode wrappers turn that result into an object or null.
 */
package com.evtator.plsy.reader.sdk.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Settings and decoders shared by every reader. A base message starts with the big-endian lengths
 * of its parts (text and photo, and with fingerprint also the fingerprint), followed by the parts.
 * The 256-byte text is UTF-16LE with space-padded fields.
 */
public class Common {
	/**
	 * A mutable static, so one assignment changes the rule for every reader opened afterwards in
	 * the process.
	 */
	public static AuthWay authWay = AuthWay.BY_MCUVERSION;

	/**
	 * The first header length must equal this, so the text is 128 UTF-16 characters; the fields
	 * read end at character 79.
	 */
	private static final int TEXT_LEN = 256;
	/**
	 * 2 + 2 + 4 + 4 + 4 bytes; any bytes past 16 are ignored.
	 */
	private static final int SAMID_LEN = 16;

	// GB 3304, codes 01 to 56
	private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
			"朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜",
			"水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬",
			"锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京",
			"塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

	/**
	 * SAM ID: two little-endian shorts and three little-endian unsigned ints.
	 */
	public static int parseSAMID(Info.SAMIDInfo info, byte[] samid) {
		if (samid == null || samid.length < SAMID_LEN) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		ByteBuffer buf = ByteBuffer.wrap(samid).order(ByteOrder.LITTLE_ENDIAN);
		// Each int is masked to unsigned, so 0xFFFFFFFF prints as 4294967295 rather than -1; %08d
		// and %010d pad with zeros but do not cut longer values.
		info.SAMID = String.format("%02d.%02d-%08d-%010d-%010d", buf.getShort(), buf.getShort(),
				buf.getInt() & 0xFFFFFFFFL, buf.getInt() & 0xFFFFFFFFL, buf.getInt() & 0xFFFFFFFFL);
		return 0;
	}

	public static int ParseBaseData(byte[] baseData, Info.IDCardInfo info) {
		return parseParts(baseData, 2, info);
	}

	public static int ParseBaseFPData(byte[] baseData, Info.IDCardInfo info) {
		return parseParts(baseData, 3, info);
	}

	/**
	 * Example with two parts: a header of 0x0100 and 0x0400 gives 4 + 256 + 1024 = 1284, so data
	 * needs at least 1284 bytes and the text starts at offset 4.
	 */
	private static int parseParts(byte[] data, int parts, Info.IDCardInfo info) {
		// Makes sure every header short can be read before the loop.
		if (data == null || data.length < parts * 2) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		int total = parts * 2;
		for (int i = 0; i < parts; i++) {
			total += buf.getShort() & 0xFFFF;
		}
		// getShort(0) reads the first length without moving the buffer; trailing bytes beyond the
		// total are accepted.
		if ((buf.getShort(0) & 0xFFFF) != TEXT_LEN || total > data.length) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		String text = new String(data, parts * 2, TEXT_LEN, StandardCharsets.UTF_16LE);
		// Offsets and lengths count characters, not bytes: name 15, gender 1, nation 2, birthday
		// 8, address 35, id 18.
		info.name = field(text, 0, 15);
		info.gender = gender(field(text, 15, 1));
		info.nation = nation(field(text, 16, 2));
		info.birthday = field(text, 18, 8);
		info.address = field(text, 26, 35);
		info.id = field(text, 61, 18);
		return 0;
	}

	private static String field(String text, int start, int len) {
		// The trim drops the space padding; every range stays inside the 128 characters.
		return text.substring(start, start + len).trim();
	}

	// GB/T 2261.1
	private static String gender(String code) {
		// The field is trimmed, so a blank gender arrives as "" and is returned unchanged.
		switch (code) {
			case "0":
				return "未知";
			case "1":
				return "男";
			case "2":
				return "女";
			case "9":
				return "未说明";
			default:
				return code;
		}
	}

	private static String nation(String code) {
		try {
			// parseInt accepts leading zeros, so "01" gives 1 and NATIONS[0]; "57" or "99" fall
			// through and come back as the code, and "" throws and is returned as "".
			int n = Integer.parseInt(code);
			if (n >= 1 && n <= NATIONS.length) {
				return NATIONS[n - 1];
			} else if (n == 97) {
				return "其他";
			} else if (n == 98) {
				return "外国血统中国籍人士";
			}
		} catch (NumberFormatException e) {
			// not a code: shown as it is
		}
		return code;
	}

	/**
	 * data holds a 2-byte length, then len bytes of UTF-16LE address text.
	 */
	public static int parseMoreAddrInfo(Info.MoreAddrInfo info, byte[] data, int len) {
		// The 2-byte prefix is not read: the caller's len sets how much is decoded, e.g. len 70
		// needs at least 72 bytes.
		if (data == null || len < 0 || len + 2 > data.length) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		info.address = new String(data, 2, len, StandardCharsets.UTF_16LE).trim();
		return 0;
	}

	public static void RTN_DecodeBaseMsg(byte[] baseMsg, Info.IDCardInfo info) {
		// The result code is dropped; on a bad message info keeps what it held, since parseParts
		// writes nothing before its checks pass.
		ParseBaseData(baseMsg, info);
	}

	public static Info.IDCardInfo DecodeBaseMsg(byte[] baseMsg) {
		Info.IDCardInfo info = new Info.IDCardInfo();
		return ParseBaseData(baseMsg, info) == 0 ? info : null;
	}

	public static Info.IDCardInfo DecodeBaseFPMsg(byte[] baseFpMsg) {
		Info.IDCardInfo info = new Info.IDCardInfo();
		return ParseBaseFPData(baseFpMsg, info) == 0 ? info : null;
	}
}
