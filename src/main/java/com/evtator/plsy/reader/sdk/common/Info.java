package com.evtator.plsy.reader.sdk.common;

/**
 * Decoded card data.
 */
public class Info {
	/**
	 * Strings as Common decodes them; gender and nation are already names where the code is known.
	 */
	public static class IDCardInfo {
		public String name;
		public String gender;
		public String nation;
		public String birthday;
		public String address;
		public String id;
	}

	public static class SAMIDInfo {
		public String SAMID;
	}

	/** The address appended to an ID card after it was issued. */
	public static class MoreAddrInfo {
		public String address;
	}
}
