/*
 * Status bytes that CCIDReader compares with the low byte of native return values; resultOk marks
 * success for most calls, and resultNoInfo is accepted alongside it for the new-app message read.
 */
package com.evtator.plsy.reader.sdk.common;

public class BCardResult {
	// B卡确认
	final public static byte resultFindBCardSuccess = (byte) 0x9F;
	// B卡无响应
	final public static byte resultFindBCardFail = (byte) 0x80;
	// B卡选卡失败
	final public static byte resultSelectBCardFail = (byte) 0x81;
	// 读身份证失败
	final public static byte resultReadBCardFail = 0x41;
	// SAM_A 模块认证失败
	final public static byte resultBCardAuthSAM_AFail = 0x31;
	// SAM_A 认证过程中要求读身份证失败
	final public static byte resultSAM_AAuthBCardFail = 0x32;
	// 执行错误
	final public static byte resultWrongCmd = 0x21;
	// 操作未执行
	final public static byte resultUnknownErr = 0x24;
	// 操作成功
	final public static byte resultOk = (byte) 0x90;
	// 无信息
	final public static byte resultNoInfo = (byte) 0x91;
}
