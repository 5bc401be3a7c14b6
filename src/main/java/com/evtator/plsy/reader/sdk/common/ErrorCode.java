/*
 * Integer result codes for the reader SDK: 0 is success and every failure is negative, built by
 * subtracting an offset from a group base. Common errors take -1 to -28 and -100 to -108, USB
 * errors -200 and -201, CCID errors -300 to -307, and smart-lock errors -400 to -402.
 * SUCCESS_TYPE_BB is the only positive code. CCIDReader and CommonImpl return these values
 * directly, for example -7 for an unexpected status byte and -15 for an unsupported operation.
 */
package com.evtator.plsy.reader.sdk.common;

public class ErrorCode {
	public static final int SUCCESS = 0;
	public static final int SUCCESS_TYPE_BB = 1;
	
	/**
	 * Every error code is derived from this base, while SUCCESS is the literal 0, so changing the
	 * base would shift all failures but leave success unchanged.
	 */
	private static final int ErrCodeCommonBase = 0;
	
	/**
	 * Group bases are 100 apart and each group counts down from its base:
	 * ErrCodeSmartLock_E_UNAUTH is 0 - 400 - 2 = -402.
	 */
	private static final int ErrCodeSmartLock_E_BASE = ErrCodeCommonBase-400;
	public static final int ErrCodeSmartLock_E_NOT_IN_WHITELIST = ErrCodeSmartLock_E_BASE;
	public static final int ErrCodeSmartLock_E_EXPIRE = ErrCodeSmartLock_E_BASE-1;
	public static final int ErrCodeSmartLock_E_UNAUTH = ErrCodeSmartLock_E_BASE-2;
	
	private static final int ErrCodeUSB_E_BASE = ErrCodeCommonBase-200;
	public static final int ErrCodeUSB_E_UNWANTED_INTERFACE_COUNT = ErrCodeUSB_E_BASE;
	public static final int ErrCodeUSB_E_VID_PID_NOT_MATCH = ErrCodeUSB_E_BASE-1;
	
	/**
	 * Declared after the USB group but based lower; values come from the offsets, not from
	 * declaration order, for example ErrCodeCCID_E_SCARD_TRANSMIT is 0 - 300 - 7 = -307.
	 */
	private static final int ErrCodeCCID_E_BASE = ErrCodeCommonBase-300;
	public static final int ErrCodeCCID_E_INIT_FAIL = ErrCodeCCID_E_BASE;
	public static final int ErrCodeCCID_E_SCARD_ESTABLISH_CONTEXT = ErrCodeCCID_E_BASE-1;
	public static final int ErrCodeCCID_E_SCARD_LIST_READERS = ErrCodeCCID_E_BASE-2;
	public static final int ErrCodeCCID_E_SCARD_CONNECT = ErrCodeCCID_E_BASE-3;
	public static final int ErrCodeCCID_E_NAME_NOT_MATCH = ErrCodeCCID_E_BASE-4;
	public static final int ErrCodeCCID_E_SCARD_DISCONNECT = ErrCodeCCID_E_BASE-5;
	public static final int ErrCodeCCID_E_SCARD_RELEASE_CONTEXT = ErrCodeCCID_E_BASE-6;
	public static final int ErrCodeCCID_E_SCARD_TRANSMIT = ErrCodeCCID_E_BASE-7;
	
	/**
	 * The first common run stops at -28 here, so a new common code added after it has room down to
	 * -99 before reaching ErrCodeCommon_E_SectorNoErr.
	 */
	public static final int ErrCodeCommon_E_ObjIsNull = ErrCodeCommonBase-1;
	public static final int ErrCodeCommon_E_WriteDataFail = ErrCodeCommonBase-2;
	public static final int ErrCodeCommon_E_WaitResponseTimeOut = ErrCodeCommonBase-3;
	public static final int ErrCodeCommon_E_CheckHeaderFail = ErrCodeCommonBase-4;
	public static final int ErrCodeCommon_E_ReadMoreDataFail = ErrCodeCommonBase-5;
	public static final int ErrCodeCommon_E_ChecksumErr = ErrCodeCommonBase-6;
	public static final int ErrCodeCommon_E_ResponseStateWordErr = ErrCodeCommonBase-7;
	public static final int ErrCodeCommon_E_NotFindCard = ErrCodeCommonBase-8;
	public static final int ErrCodeCommon_E_TypeAResponseAbnormal = ErrCodeCommonBase-9;
	public static final int ErrCodeCommon_E_SetSAMPowerParamErr = ErrCodeCommonBase-10;
	public static final int ErrCodeCommon_E_APDULengthTooLong = ErrCodeCommonBase-11;
	public static final int ErrCodeCommon_E_InBufferTooShort = ErrCodeCommonBase-12;
	public static final int ErrCodeCommon_E_UnwantedRemainLen = ErrCodeCommonBase-13;
	public static final int ErrCodeCommon_E_DataLen = ErrCodeCommonBase-14;
	/**
	 * Returned for operations that a transport does not provide.
	 */
	public static final int ErrCodeCommon_E_NotSupported = ErrCodeCommonBase-15;
	public static final int ErrCodeCommon_E_AUTH_DEVICE_FAIL = ErrCodeCommonBase-16; 
	public static final int ErrCodeCommon_E_InvalidParam = ErrCodeCommonBase-17;
	public static final int ErrCodeCommon_E_ReadHeaderFail = ErrCodeCommonBase-18;
	public static final int ErrCodeCommon_E_FindBCardFail = ErrCodeCommonBase-19;
	public static final int ErrCodeCommon_E_SelectBCardFail = ErrCodeCommonBase-20;
	public static final int ErrCodeCommon_E_ReadBCardFail = ErrCodeCommonBase-21;
	public static final int ErrCodeCommon_E_BCardAuthSAM_AFail = ErrCodeCommonBase-22;
	public static final int ErrCodeCommon_E_SAM_AAuthBCardFail = ErrCodeCommonBase-23;
	public static final int ErrCodeCommon_E_InBufferTooLong = ErrCodeCommonBase-24;
	public static final int ErrCodeCommon_E_ReadDataFail = ErrCodeCommonBase-25;
	public static final int ErrCodeCommon_E_ReadASectorFail = ErrCodeCommonBase-26;
	public static final int ErrCodeCommon_E_SetProgramCodeFail = ErrCodeCommonBase-27;
	public static final int ErrCodeCommon_E_GetProgramCodeFail = ErrCodeCommonBase-28;
	/**
	 * These start at -100 directly rather than from a named base and stop at -108, so -109 to -199
	 * are unused in this class before the USB group.
	 */
	public static final int ErrCodeCommon_E_SectorNoErr = ErrCodeCommonBase-100;
	public static final int ErrCodeCommon_E_BlockNoErr = ErrCodeCommonBase-101;
	public static final int ErrCodeCommon_E_EncyTypeErr = ErrCodeCommonBase-102;
	public static final int ErrCodeCommon_E_UnauthBymodel= ErrCodeCommonBase-103;
	public static final int ErrCodeCommon_E_UnauthByMcuversion = ErrCodeCommonBase-104;
	public static final int ErrCodeCommon_E_UnauthBySamid= ErrCodeCommonBase-105;
	public static final int ErrCodeCommon_E_OPEN_FAIL = ErrCodeCommonBase-106;
	public static final int ErrCodeCommon_E_NOT_FOUND_READER = ErrCodeCommonBase-107;
	public static final int ErrCodeCommon_E_WrongAuthCode = ErrCodeCommonBase-108;
}
